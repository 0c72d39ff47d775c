package app.web2;

import app.db.DbConnector;
import app.error.Base64Util;
import app.error.ConnectionException;
import app.error.ExtendedProperties;
import app.error.StateException;
import app.session.SessionSettings;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import lombok.Lombok;
import lombok.SneakyThrows;
import org.json.JSONObject;
import org.json.XML;

import static app.web2.AppHelper.*;

/** Root of the helper chain: request, formatting and output helpers. */
public class WebUtils {


	// ---------------------------------------------------------------- text and lists

	public static String nullToEmptyAlt(String value) {
		return value == null ? "" : value;
	}

	/** A request flag such as "ch" or "save2": set when the parameter holds any text. */
	public static boolean isFlagSet(String value) {
		return hasText(value);
	}

	public static boolean isPresentValue(String value) {
		return hasText(value);
	}

	/** True when value is one of the items of the comma-separated list ("1,5,7" holds "5"). */
	public static boolean isInCsv(String csv, String value) {
		if (csv == null || value == null) {
			return false;
		}
		String v = value.trim();
		for (String item : csv.split(",")) {
			if (!v.isEmpty() && item.trim().equals(v)) {
				return true;
			}
		}
		return false;
	}

	/** True when any of the comma-separated values (e.g. the module ids of a MID) is in the list csv. */
	public static boolean anyInCsv(String values, String csv) {
		if (values == null) {
			return false;
		}
		for (String value : values.split(",")) {
			if (isInCsv(csv, value)) {
				return true;
			}
		}
		return false;
	}

	/** True when each of the comma-separated values is in the list csv (picked locations among the allowed ones). */
	public static boolean allInCsv(String values, String csv) {
		for (String value : values.split(",")) {
			if (!isInCsv(csv, value)) {
				return false;
			}
		}
		return true;
	}

	public static String CSVString(String value) {
		return escapeCsv(value);
	}

	/** The text without single and double quotes, e.g. for option captions. */
	public static String removeQuotes(String text) {
		return text == null ? "" : text.replace("'", "").replace("\"", "");
	}

	public static String replaceAllText(String search, String replacement, String text) {
		return replaceAllIn(search, replacement, text);
	}

	/** Every character that is not a letter or digit replaced, e.g. for a download's file name. */
	public static String replaceNonAlnum(String text, String replacement) {
		return text == null ? "" : text.replaceAll("[^A-Za-z0-9]", replacement);
	}

	/** The text from index start on; "" when start is past the end. */
	public static String substringAt(String text, int start) {
		if (text == null || start >= text.length()) {
			return "";
		}
		return text.substring(Math.max(0, start));
	}

	/** A typed user id as given, without surrounding blanks. */
	public static String normalizeId(String id) {
		return id == null ? "" : id.trim();
	}

	/** The posted (already hashed) password without surrounding blanks; null stays null. */
	public static String cleanPassword(String password) {
		return password == null ? null : password.trim();
	}

	/** A saved custom query: stored base64-encoded (CustomQuery column), returned as SQL text. */
	public static String resolveQuery(String storedQuery) {
		return decodeBase64(storedQuery);
	}

	// ---------------------------------------------------------------- files and urls

	/** The last part of a path or URI ("/app/Sales_View" gives "Sales_View"). */
	public static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** A form's action: the page's own name, relative to the current folder. */
	public static String formActionUrl(String requestPath) {
		return fileNameOf(requestPath);
	}

	public static String sanitizeFileName(String name) {
		return cleanFileName(name);
	}

	/** A folder name of the image store: letters, digits, "_" and "-" only, so no path can be given. */
	public static String sanitizeFolder(String name) {
		return name == null ? "" : name.replaceAll("[^A-Za-z0-9_\\-]", "");
	}

	public static String readParameter(HttpServletRequest request, String name) {
		return readParam(request, name);
	}

	// ---------------------------------------------------------------- dates, times and numbers

	/** A stored UTC time of day in the zone, as shown to the user ("hh:mm AM"). */
	public static String formatDisplayTime(String zone, String time) {
		return formatTimeTo12h(zone, time);
	}

	public static String formatTime(String zone, String time) {
		return formatTimeTo12h(zone, time);
	}

	/** A TIME column of a report; the time is shown as formatTime(zone, time) does. */
	public static String formatTime(String zone, String pattern, String time, String date) {
		return formatTimeTo12h(zone, time);
	}

	/** A stored UTC timestamp (e.g. a session's LastUpdated) as date and time in the zone. */
	public static String formatLastTime(String zone, String timestamp) {
		return formatDateTime(zone, timestamp);
	}

	/** A stored UTC date (and time) as the user's "yyyy-MM-dd" date, e.g. for a link's startDate. */
	public static String formatUserDate(String zone, String date, String time) {
		return convertDateZoneUtc(zone, date, time);
	}

	public static String formatUserDate(String zone, String pattern, String date, String time) {
		return formatDate(zone, pattern, date, time);
	}

	public static String formatNumberWithMeasure(double qty, int decimals, String measure) {
		return formatQuantity(qty, decimals, measure);
	}

	// ---------------------------------------------------------------- form fields

	public static void openFormGroup(StringBuilder sb, SessionSettings settings, String label) {
		writeLabeledFormGroupStart(sb, settings, label);
	}

	public static void openFormRow(StringBuilder sb, SessionSettings settings, String label) {
		writeLabeledFormGroupStart(sb, settings, label);
	}

	public static void appendCheckboxSetting(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked,
			String label, String onchange, String... attrs) {
		appendToggleCheckbox(sb, settings, name, value, defaultValue, checked, label, onchange, attrs);
	}

	/** A date-time field starting at now. */
	public static void appendDateTimeField(StringBuilder sb, SessionSettings settings, String name, String label) {
		addDateTimeField(sb, settings, name, "", label, false);
	}

	/** A date-time field; an empty value is now and "-1" leaves it blank. */
	public static void appendDateTimeField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		addDateTimeField(sb, settings, name, value, label, required);
	}

	/** As above; a value holding only the date takes its time of day from time. */
	public static void appendDateTimeField(StringBuilder sb, SessionSettings settings, String name, String value, String time, String label,
			boolean required) {
		boolean dateOnly = value != null && value.matches("\\d{4}-\\d{1,2}-\\d{1,2}");
		addDateTimeField(sb, settings, name, dateOnly && hasText(time) ? value + " " + time.trim() : value, label, required);
	}

	public static void appendDateTimeRange(StringBuilder sb, SessionSettings settings, String title, String startName, String startDate, String stopName,
			String stopDate, boolean required) {
		appendDateRange(sb, settings, title, startName, startDate, stopName, stopDate, required);
	}

	public static void writeDateTimeInput(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		addDateTimeField(sb, settings, name, value, label, required);
	}

	public static void writeTimeInput(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		addTimeField(sb, settings, name, value, label, required);
	}

	public static void writeIntInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		writeIntegerInput(sb, settings, name, value, label);
	}

	public static void appendIntField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		writeIntegerInput(sb, settings, name, value, label);
	}

	public static void appendDecimalField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		writeDecimalInput(sb, settings, name, value, label);
	}

	public static void appendDecimalField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		writeDecimalInputRequired(sb, settings, name, value, label, required);
	}

	public static void appendMobileField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		writeMobileInput(sb, settings, name, value, label);
	}

	/** A popup picker of the given class (e.g. "imagepicker") for the field name. */
	public static void appendPickerInput(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, new String[0]);
	}

	/** The branch (office location) select of a field; onchange is its script handler (null for none). */
	public static void appendPickerInput(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required,
			String onchange) {
		addRequiredLocationSelect(sb, settings, name, value, label, required, onchange);
	}

	// ---------------------------------------------------------------- notifications


	public static boolean sendSmsCore(SessionSettings settings, String mobile, String sender, String message, boolean throwOnFailure, boolean debug,
			StringBuilder out) {
		return deliverSms(settings, mobile, sender, message, throwOnFailure, debug, out);
	}



	// ---------------------------------------------------------------- text and urls

	public static String joinWith(String separator, String[] values) {
		return joinArray(separator, values);
	}

	/** The part from begin to end, cut to the text's length. */
	public static String substringSafe(String text, int begin, int end) {
		return substringRange(text, begin, end);
	}

	/** A posted value without surrounding blanks; null stays null. */
	public static String normalizeValue(String value) {
		return value == null ? null : value.trim();
	}

	/** A URL made usable as an element id or name, e.g. for the frame of a printed page. */
	public static String sanitizeUrlKey(String url) {
		return replaceNonAlnum(url, "_");
	}

	/** A URL written into an HTML attribute (a form's action). */
	public static String toSafeUrl(String url) {
		return escapeAttribute(url);
	}

	/** A download's file name: every character that is not a letter or digit replaced. */
	public static String buildFileName(String name, String replacement) {
		return replaceNonAlnum(name, replacement);
	}

	// ---------------------------------------------------------------- form fields

	/** One checkbox of a list posted as an array (e.g. "DashBoardGadgets[]"); nothing is posted when unchecked. */
	public static void appendListCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, boolean checked, String label,
			String onchange, String... attrs) {
		appendCheckbox(sb, settings, name, value, checked, label, onchange, attrs);
	}

	// ---------------------------------------------------------------- pdf

	/**
	 * Converts the page to a PDF file at pdfPath with the wkhtmltopdf tool; relative links of the page
	 * resolve against baseUrl. True when the file was written.
	 */
	public static boolean writeHtmlPdf(StringBuilder html, String pdfPath, String baseUrl) {
		File pdf = new File(pdfPath);
		File page = new File(pdfPath + ".html");
		try {
			Files.writeString(page.toPath(), "<base href=\"" + escapeAttribute(baseUrl) + "/\"/>" + html, StandardCharsets.UTF_8);
			Process process = new ProcessBuilder("wkhtmltopdf", "--quiet", page.getAbsolutePath(), pdf.getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!process.waitFor(120, TimeUnit.SECONDS)) {
				process.destroy();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			System.out.println("PDF conversion failed: " + e.getMessage());
		} finally {
			page.delete();
		}
		return pdf.isFile();
	}

	/** Writes the mail's content as the PDF file attached to it (see writeHtmlPdf). */
	public static void appendAttachment(StringBuilder html, String pdfPath, String baseUrl) {
		writeHtmlPdf(html, pdfPath, baseUrl);
	}



	// ---------------------------------------------------------------- plain text appenders

	public static void appendString(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void appendHtml(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void appendOutput(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void appendRaw(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void appendRawHtml(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void append(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void appendBuilder(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void appendObject(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void appendRow(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	public static void appendScript(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	/** Replaces every occurrence of entity in the builder by its plain replacement. */
	public static void appendEntityPair(StringBuilder sb, String entity, String replacement) {
		int at = sb.indexOf(entity);
		while (at >= 0) {
			sb.replace(at, at + entity.length(), replacement);
			at = sb.indexOf(entity, at + replacement.length());
		}
	}

	// ---------------------------------------------------------------- labelled form groups

	public static void appendString(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendRaw(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendFormGroup(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendFormGroupText(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendFieldBlock(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendFieldWithHtml(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendLabeledHtml(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendLabeledRow(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendLabeledSelect(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendCategoryPickerWithValue(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendCategoryPicker(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendFilterSelect(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendFormRow(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendLabeledField(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendLabeledInput(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendSelectField(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	public static void appendFormGroupEnd(StringBuilder sb, SessionSettings settings) {
		writeFormGroupEnd(sb, settings);
	}

	// ---------------------------------------------------------------- replies and messages



	/** The three-argument form writes the status reply around the given tags. */
	public static void appendMessages(StringBuilder sb, SessionSettings settings, String tags) {
		AppHelper.appendReply(sb, settings, tags);
	}

	public static void appendOutput(StringBuilder sb, SessionSettings settings, String tags) {
		AppHelper.appendReply(sb, settings, tags);
	}

	public static void appendResult(StringBuilder sb, SessionSettings settings, String tags) {
		AppHelper.appendReply(sb, settings, tags);
	}

	public static void appendNotices(StringBuilder sb, SessionSettings settings, String tags) {
		AppHelper.appendReply(sb, settings, tags);
	}

	public static void appendStatusMessage(StringBuilder sb, SessionSettings settings, String tags) {
		AppHelper.appendReply(sb, settings, tags);
	}

	// ---------------------------------------------------------------- page skeleton

	public static void appendPageStart(StringBuilder sb, SessionSettings settings) {
		writeDocumentStart(sb, settings);
	}

	public static void appendMetaTags(StringBuilder sb, SessionSettings settings) {
		writeMetaTags(sb, settings);
	}

	public static void appendBodyStart(StringBuilder sb, SessionSettings settings) {
		writeHeadEnd(sb, settings);
	}

	/** The libraries a page needs before its own inline scripts. */
	public static void appendPageScripts(StringBuilder sb, SessionSettings settings) {
		writeUtilScripts(sb, settings);
	}

	public static void appendPageTail(StringBuilder sb, SessionSettings settings) {
		sb.append("</body>");
	}

	public static void appendClosingTags(StringBuilder sb, SessionSettings settings) {
		sb.append("</html>");
	}

	// ---------------------------------------------------------------- inlined files

	private static final ConcurrentHashMap<String, String> fileContentCache = new ConcurrentHashMap<>();

	private static String readFileText(String path, boolean cached) throws IOException {
		if (cached) {
			String text = fileContentCache.get(path);
			if (text != null) {
				return text;
			}
		}
		String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		if (cached) {
			fileContentCache.put(path, text);
		}
		return text;
	}

	/** Writes a file's text into the page; a file that cannot be read writes nothing. */
	public static void appendFileContent(StringBuilder sb, String path) {
		appendFileContent(sb, path, false, null);
	}

	/** As appendFileContent(sb, path), keeping the file's text in memory when cached is set. */
	public static void appendFileContent(StringBuilder sb, String path, boolean cached, String webappPath) {
		try {
			sb.append(readFileText(path, cached));
		} catch (IOException e) {
			System.out.println("appendFileContent: " + path + " " + e.getMessage() + (webappPath != null && !webappPath.isEmpty() ? " " + webappPath : ""));
		}
	}

	public static void appendScriptFile(StringBuilder sb, String path, boolean cached, String webappPath) {
		appendFileContent(sb, path, cached, webappPath);
	}

	public static void appendScript(StringBuilder sb, String path, boolean cached, String webappPath) {
		appendFileContent(sb, path, cached, webappPath);
	}

	// ---------------------------------------------------------------- numbers, ids, connections

	/** Absolute value that is never negative (Integer.MIN_VALUE gives 0). */
	public static int absInt(int value) {
		return value == Integer.MIN_VALUE ? 0 : Math.abs(value);
	}

	/** True when id is one of ids; a null list holds nothing. */
	public static boolean containsId(int id, int[] ids) {
		if (ids == null) {
			return false;
		}
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	/** A connection to the database server for the shared (admin) tables, from the session's settings. */
	public static DbConnector adminDbConnection(SessionSettings settings) {
		String host = settings.appProperties.getProperty("DBHost");
		String port = settings.appProperties.getProperty("DBPort");
		String database = settings.appProperties.getProperty("DBAdmin");
		DbConnector db = new DbConnector(host == null || host.isBlank() ? "localhost" : host, port == null || port.isBlank() ? "3306" : port,
				database == null ? "" : database, "a" + settings.getClientId());
		return db;
	}

	// ---------------------------------------------------------------- date ranges

	// CountryOptions sits above BaseCacheWriter, so its unqualified calls need these.



	// ---------------------------------------------------------------- form starts and ends

	private static boolean hasAttribute(String[] attrs, String name) {
		if (attrs == null) {
			return false;
		}
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			if (attrs[i].equalsIgnoreCase(name) && !attrs[i + 1].isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens a form: a data entry form when an rpMode (4 create, 5 edit) is given, otherwise a search
	 * box (report and list pages pass autosubmit, a chart callback or nothing).
	 */
	private static void openEntryOrSearchForm(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		if (hasAttribute(attrs, "rpMode") && !hasAttribute(attrs, "autosubmit")) {
			dataEntryFormStart(sb, settings, formId, attrs);
		} else {
			AppHelper.searchBox(sb, settings, formId, attrs);
		}
	}

	public static void appendHiddenFields(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		openEntryOrSearchForm(sb, settings, formId, attrs);
	}

	/** The hidden LastUpdate, formscriptid and CSRF inputs of a form. */
	public static void appendHiddenFields(StringBuilder sb, String formId, SessionSettings settings) {
		hiddenFormFields(sb, formId, settings);
	}

	public static void appendHiddenFormFields(StringBuilder sb, String formId, SessionSettings settings) {
		hiddenFormFields(sb, formId, settings);
	}

	public static void appendHiddenInputs(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		openEntryOrSearchForm(sb, settings, formId, attrs);
	}

	public static void appendHiddenInputs(StringBuilder sb, String formId, SessionSettings settings) {
		hiddenFormFields(sb, formId, settings);
	}

	public static void appendHiddenParams(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		openEntryOrSearchForm(sb, settings, formId, attrs);
	}

	public static void appendHiddenPairs(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		openEntryOrSearchForm(sb, settings, formId, attrs);
	}

	public static void appendFormOpen(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		openEntryOrSearchForm(sb, settings, formId, attrs);
	}

	public static void appendFormHeader(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		openEntryOrSearchForm(sb, settings, formId, attrs);
	}

	public static void appendFormFields(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		openEntryOrSearchForm(sb, settings, formId, attrs);
	}

	public static void appendFormFields(StringBuilder sb, String formId, SessionSettings settings) {
		hiddenFormFields(sb, formId, settings);
	}

	public static void appendFormStart(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		openEntryOrSearchForm(sb, settings, formId, attrs);
	}

	public static void appendSearchBox(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendSearchFields(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendSearchHeader(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendScriptHeader(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendPageHeader(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendPageHeader(StringBuilder sb, SessionSettings settings, String formId, int rpMode, String... attrs) {
		searchBoxWithMode(sb, settings, formId, rpMode, attrs);
	}

	// search boxes drawing a chart: the attributes carry the chart's draw callback
	public static void appendChartCallback(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendChartCallbacks(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendChartOptions(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendChartScript(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendChartScripts(StringBuilder sb, SessionSettings settings, String formId, String... attrs) {
		AppHelper.searchBox(sb, settings, formId, attrs);
	}

	public static void appendChartHeader(StringBuilder sb, SessionSettings settings, String formId) {
		AppHelper.searchBox(sb, settings, formId);
	}

	public static void appendChartScripts(StringBuilder sb, SessionSettings settings) {
		AppHelper.searchBox(sb, settings, "");
	}

	public static void appendPopupForm(StringBuilder sb, SessionSettings settings, String popupName, String popupId, String action, String title,
			String... attrs) {
		popupSearchForm(sb, settings, popupName, popupId, action, title, attrs);
	}

	// footers closing a search box; rpMode 0 gives no download menu (chart pages)
	public static void appendSearchFooter(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendSearchBox(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendSearchBoxMode(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendSearchHeader(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendSearchButtons(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendFormRow(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendFormFooter(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendFilterFooter(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendFilterControls(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendFilterSelect(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendFormEnd(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendPageFooter(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendPagerControl(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendPagerControls(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendChartContainer(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendChartTarget(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendChartHeader(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendStockFilter(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void appendCurrencySelectorIndexed(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	/** Closes a popup search form. */
	public static void appendSearchFooter(StringBuilder sb, SessionSettings settings) {
		popupSearchFormEnd(sb, settings);
	}

	// footers closing a data entry form
	public static void appendFormFooter(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendFormClose(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendFormEnd(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendFooter(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendPageFooter(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendDefaultControls(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	/** The submit button calls the form's client-side Validate. */
	public static void appendFooterScript(StringBuilder sb, SessionSettings settings, String formId) {
		validatingDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendFooterScripts(StringBuilder sb, SessionSettings settings, String formId) {
		validatingDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendScriptBlock(StringBuilder sb, SessionSettings settings, String formId) {
		validatingDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendScripts(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendHiddenInput(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendFormControls(StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit) {
		dataEntryFormFooterWithLabels(sb, settings, formId, cancel, submit);
	}

	public static void appendFormButtons(StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit) {
		dataEntryFormFooterWithLabels(sb, settings, formId, cancel, submit);
	}

	public static void appendFormButtons(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	// ---------------------------------------------------------------- single fields

	/** A labelled text input with an empty value, named name (search and filter boxes). */
	public static void appendSearchField(StringBuilder sb, SessionSettings settings, String name, String label) {
		AppHelper.appendTextInput(sb, settings, name, "", label);
	}

	public static void appendSearchField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	public static void appendFilterField(StringBuilder sb, SessionSettings settings, String name, String label) {
		AppHelper.appendTextInput(sb, settings, name, "", label);
	}

	public static void appendFilterField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	public static void appendFilterInput(StringBuilder sb, SessionSettings settings, String name, String label) {
		AppHelper.appendTextInput(sb, settings, name, "", label);
	}

	public static void appendFilterInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	public static void appendLabeledField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
		appendReadOnlyTextInputWithId(sb, settings, name, value, label, id);
	}

	public static void appendLabeledInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	public static void appendLabeledInput(StringBuilder sb, SessionSettings settings, boolean required, String label, String... attrs) {
		appendLabeledTextInput(sb, settings, required, label, attrs);
	}

	public static void appendLabeledInput(StringBuilder sb, SessionSettings settings, boolean required, String label, int maxLength, String... attrs) {
		appendLabeledTextInputMaxLength(sb, settings, required, label, maxLength, attrs);
	}

	public static void appendNumberInput(StringBuilder sb, SessionSettings settings, boolean required, String label, int maxLength, String... attrs) {
		appendLabeledTextInputMaxLength(sb, settings, required, label, maxLength, attrs);
	}

	public static void appendNumberInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "type", "number");
	}

	public static void appendReadOnlyField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		appendReadOnlyTextInput(sb, settings, name, value, label);
	}

	public static void appendReadOnlyField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
		appendReadOnlyTextInputWithId(sb, settings, name, value, label, id);
	}

	public static void appendSelectField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	public static void appendInputField(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void appendInputField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	/** A hidden input; the attributes come as name/value pairs. */
	public static void appendInputField(StringBuilder sb, SessionSettings settings, String name, String value, String[] attrs) {
		appendHiddenField(sb, settings, name, value, attrs);
	}

	public static void appendHiddenInput(StringBuilder sb, SessionSettings settings, String name, String value, String[] attrs) {
		appendHiddenField(sb, settings, name, value, attrs);
	}

	public static void appendFormField(StringBuilder sb, SessionSettings settings, String name, String value, String[] attrs) {
		appendHiddenField(sb, settings, name, value, attrs);
	}

	public static void appendFormField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
		appendReadOnlyTextInputWithId(sb, settings, name, value, label, id);
	}

	public static void appendFormField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		appendLabeledTextInput(sb, settings, required, label, "name", name, "value", value, "type", "number", "step", "any");
	}

	public static void appendFormField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "type", "number");
	}

	public static void appendEmailField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		appendEmailField(sb, settings, name, value, label, false);
	}

	public static void appendEmailField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		writeFormGroupStart(sb, settings, label, required);
		writeEmailInputRequired(sb, settings, name, value, "50", required);
		writeFormGroupEnd(sb, settings);
	}

	public static void appendCommentField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssclass,
			boolean required, String... attrs) {
		appendTextArea(sb, settings, name, value, label, cssclass, required, attrs);
	}

	public static void appendFileField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String scripts,
			String... attrs) {
		appendImageUpload(sb, settings, name, value, label, scripts, attrs);
	}

	// ---------------------------------------------------------------- check boxes

	public static void appendCheckboxField(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked,
			String label, String onchange, String... attrs) {
		appendToggleCheckbox(sb, settings, name, value, defaultValue, checked, label, onchange, attrs);
	}

	public static void appendCheckboxOption(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked,
			String label, String onchange, String... attrs) {
		appendToggleCheckbox(sb, settings, name, value, defaultValue, checked, label, onchange, attrs);
	}

	public static void appendCheckboxRow(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked,
			String label, String onchange, String... attrs) {
		appendToggleCheckbox(sb, settings, name, value, defaultValue, checked, label, onchange, attrs);
	}

	// ---------------------------------------------------------------- number and amount fields

	private static void amountFormGroup(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label,
			boolean required, String prefix, String... attrs) {
		writeFormGroupStart(sb, settings, label, required);
		writeCurrencyInput(sb, settings, name, value, currency, required, prefix, attrs);
		writeFormGroupEnd(sb, settings);
	}

	public static void appendAmountInput(StringBuilder sb, SessionSettings settings, String name, double value, String currency, String label,
			boolean required, String prefix, String... attrs) {
		writeNumberFormGroup(sb, settings, name, value, currency, label, required, prefix, attrs);
	}

	public static void appendAmountInput(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label,
			boolean required, String prefix, String... attrs) {
		amountFormGroup(sb, settings, name, value, currency, label, required, prefix, attrs);
	}

	public static void appendAmountFieldWithOptions(StringBuilder sb, SessionSettings settings, String name, double value, String currency, String label,
			boolean required, String prefix, String... attrs) {
		writeNumberFormGroup(sb, settings, name, value, currency, label, required, prefix, attrs);
	}

	public static void appendAmountFieldWithOptions(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label,
			boolean required, String prefix, String... attrs) {
		amountFormGroup(sb, settings, name, value, currency, label, required, prefix, attrs);
	}

	public static void appendNumberField(StringBuilder sb, SessionSettings settings, String name, double value, String currency, String label,
			boolean required, String prefix, String... attrs) {
		writeNumberFormGroup(sb, settings, name, value, currency, label, required, prefix, attrs);
	}

	public static void appendNumberField(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label,
			boolean required, String prefix, String... attrs) {
		amountFormGroup(sb, settings, name, value, currency, label, required, prefix, attrs);
	}

	/** An amount without a label, e.g. a read-only total. */
	public static void appendCurrencyInput(StringBuilder sb, SessionSettings settings, String name, String value, String currency, boolean required,
			String prefix, String... attrs) {
		writeCurrencyInput(sb, settings, name, value, currency, required, prefix, attrs);
	}

	/** A whole-number input limited to max; required marks the field. */
	public static void appendNumberField(StringBuilder sb, SessionSettings settings, String name, String value, String label, int max, boolean required) {
		writeFormGroupStart(sb, settings, label, required);
		writeIntegerInputMaxRequired(sb, settings, name, value, "10", max, required);
		writeFormGroupEnd(sb, settings);
	}

	public static void appendNumberField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, boolean required) {
		writeFormGroupStart(sb, settings, label, required);
		writeDecimalInputWithId(sb, settings, name, value, "15", id, required);
		writeFormGroupEnd(sb, settings);
	}

	public static void appendNumberField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		writeFormGroupStart(sb, settings, label, required);
		writeDecimalInputRequired(sb, settings, name, value, "15", required);
		writeFormGroupEnd(sb, settings);
	}

	// ---------------------------------------------------------------- pickers

	/** A popup picker: popup class, field name, label, then attribute name/value pairs. */
	public static void appendPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attrs);
	}

	public static void appendPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, String[] attrs) {
		writePopupPickerWithLabel(sb, settings, popupClass, name, value, label, attrs);
	}

	public static void appendPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean required, String[] attrs) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, required, attrs);
	}

	public static void appendPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String description, String[] attrs) {
		writePopupPickerWithDescription(sb, settings, popupClass, name, value, label, description, attrs);
	}

	public static void appendPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String defaultValue, String[] attrs) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, defaultValue, attrs);
	}

	public static void appendPickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attrs);
	}

	public static void appendPickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, String[] attrs) {
		writePopupPickerWithLabel(sb, settings, popupClass, name, value, label, attrs);
	}

	public static void appendPickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean required, String[] attrs) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, required, attrs);
	}

	public static void appendPickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String description, String[] attrs) {
		writePopupPickerWithDescription(sb, settings, popupClass, name, value, label, description, attrs);
	}

	public static void appendPickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String defaultValue, String[] attrs) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, defaultValue, attrs);
	}

	/** A typable select: name, value, label, required, the option list and its separator. */
	public static void appendPickerField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required,
			String options, String separator, String... attrs) {
		writeSelectGroup(sb, settings, name, value, label, required, options, separator, attrs);
	}

	public static void appendPickerWithOptions(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String[] attrs) {
		writePopupPickerWithLabel(sb, settings, popupClass, name, value, label, attrs);
	}

	public static void appendPickerWithOptions(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean required, String[] attrs) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, required, attrs);
	}

	public static void appendAccountPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attrs);
	}

	public static void appendAccountPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String[] attrs) {
		writePopupPickerWithLabel(sb, settings, popupClass, name, value, label, attrs);
	}

	public static void appendAccountPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String defaultValue, String[] attrs) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, defaultValue, attrs);
	}

	/** The fund filter of a search box. */
	public static void appendAccountPicker(StringBuilder sb, SessionSettings settings, DbConnector db, String formId) {
		fundSelectField(sb, settings, db, formId);
	}

	public static void appendBankAccountPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attrs);
	}

	public static void appendImagePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attrs);
	}

	public static void appendImagePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String defaultValue, String[] attrs) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, defaultValue, attrs);
	}

	// ---------------------------------------------------------------- category, class and fund fields

	public static void addCategoryField(StringBuilder sb, String prefix, SessionSettings settings) {
		writeProductCategory(sb, prefix, settings);
	}

	public static void addClassField(StringBuilder sb, String prefix, SessionSettings settings) {
		writeProductClass(sb, prefix, settings);
	}

	public static void appendAttributeFields(StringBuilder sb, String prefix, SessionSettings settings) {
		writeProductCategory(sb, prefix, settings);
		writeProductClass(sb, prefix, settings);
	}

	/** Category and subcategory selects of the expense categories (funds). */
	public static void addFieldWithOptions(StringBuilder sb, SessionSettings settings, DbConnector db, String prefix, String label, String categoryId,
			String subCategoryId) {
		writeCategoryPicker(sb, settings, db, prefix, label, categoryId, subCategoryId, false);
	}

	public static void appendFundField(StringBuilder sb, SessionSettings settings, DbConnector db, String prefix, String label, String categoryId,
			String subCategoryId) {
		writeCategoryPicker(sb, settings, db, prefix, label, categoryId, subCategoryId, false);
	}

	public static void addFundField(StringBuilder sb, SessionSettings settings, DbConnector db, String name) {
		fundComboField(sb, settings, db, name);
	}

	public static void appendFundField(StringBuilder sb, SessionSettings settings, DbConnector db, String name) {
		fundComboField(sb, settings, db, name);
	}

	public static void appendFundField(StringBuilder sb, SessionSettings settings, DbConnector db, String name, String label) {
		emptyTypableComboField(sb, settings, db, name, label);
	}

	public static void appendCategoryFilter(StringBuilder sb, SessionSettings settings, DbConnector db, String name) {
		fundSelectField(sb, settings, db, name);
	}

	public static void appendFilterField(StringBuilder sb, SessionSettings settings, DbConnector db, String name) {
		fundSelectField(sb, settings, db, name);
	}

	public static void appendCategoryFilter(StringBuilder sb, String prefix, SessionSettings settings, boolean ask, boolean addOptional) {
		writeProductCategoryPicker(sb, prefix, settings, ask, addOptional);
	}

	public static void appendClassFilter(StringBuilder sb, String prefix, SessionSettings settings, boolean ask, boolean addOptional) {
		writeProductClassPicker(sb, prefix, settings, ask, addOptional);
	}

	public static void appendClassFilter(StringBuilder sb, String prefix, SessionSettings settings) {
		writeProductClass(sb, prefix, settings);
	}

	// ---------------------------------------------------------------- location selects

	public static void appendEmptyLocationSelect(StringBuilder sb, SessionSettings settings) {
		addEmptyLocationSelect(sb, settings);
	}

	public static void appendLocationSelect(StringBuilder sb, SessionSettings settings) {
		addEmptyLocationSelect(sb, settings);
	}

	public static void appendLocationSelect(StringBuilder sb, SessionSettings settings, String selected, String multi) {
		addLocationSelectWithHandler(sb, settings, selected, multi);
	}

	public static void appendLocationSelect(StringBuilder sb, SessionSettings settings, String selected, String multi, String onChange) {
		addLocationSelectFull(sb, settings, selected, multi, onChange);
	}

	public static void appendLocationSelect(StringBuilder sb, SessionSettings settings, String id, String selected, String title, boolean required,
			String multi) {
		addRequiredLocationSelect(sb, settings, id, selected, title, required, multi);
	}

	public static void appendLocationSelector(StringBuilder sb, SessionSettings settings) {
		addEmptyLocationSelect(sb, settings);
	}

	public static void appendLocationSelector(StringBuilder sb, SessionSettings settings, String multi) {
		addLocationOnChange(sb, settings, multi);
	}

	public static void appendLocationSelector(StringBuilder sb, SessionSettings settings, String selected, boolean multiple) {
		addLocationSelectOptional(sb, settings, selected, multiple);
	}

	public static void appendLocationSelector(StringBuilder sb, SessionSettings settings, String selected, String multi) {
		addLocationSelectWithHandler(sb, settings, selected, multi);
	}

	public static void appendLocationSelector(StringBuilder sb, SessionSettings settings, String selected, String multi, String onChange) {
		addLocationSelectFull(sb, settings, selected, multi, onChange);
	}

	public static void appendLocationPicker(StringBuilder sb, SessionSettings settings) {
		addEmptyLocationSelect(sb, settings);
	}

	public static void appendLocationPicker(StringBuilder sb, SessionSettings settings, String multi) {
		addLocationOnChange(sb, settings, multi);
	}

	public static void appendLocationPicker(StringBuilder sb, SessionSettings settings, String selected, boolean multiple) {
		addLocationSelectOptional(sb, settings, selected, multiple);
	}

	public static void appendLocationPicker(StringBuilder sb, SessionSettings settings, String selected, String multi) {
		addLocationSelectWithHandler(sb, settings, selected, multi);
	}

	public static void appendLocationPicker(StringBuilder sb, SessionSettings settings, String selected, String multi, String onChange, String id,
			boolean multiple) {
		addLocationSelector(sb, settings, selected, multi, onChange, id, multiple);
	}

	public static void appendLocationField(StringBuilder sb, SessionSettings settings) {
		addEmptyLocationSelect(sb, settings);
	}

	public static void appendLocationField(StringBuilder sb, SessionSettings settings, String multi) {
		addLocationOnChange(sb, settings, multi);
	}

	public static void appendLocationField(StringBuilder sb, SessionSettings settings, String selected, boolean multiple) {
		addLocationSelectOptional(sb, settings, selected, multiple);
	}

	public static void appendLocationField(StringBuilder sb, SessionSettings settings, String selected, String multi) {
		addLocationSelectWithHandler(sb, settings, selected, multi);
	}

	public static void appendLocationField(StringBuilder sb, SessionSettings settings, String selected, String multi, String onChange) {
		addLocationSelectFull(sb, settings, selected, multi, onChange);
	}

	public static void appendLocationFilter(StringBuilder sb, SessionSettings settings) {
		addEmptyLocationSelect(sb, settings);
	}

	public static void appendLocationFilter(StringBuilder sb, SessionSettings settings, boolean multiple) {
		addLocationField(sb, settings, multiple);
	}

	public static void appendLocationFilter(StringBuilder sb, SessionSettings settings, String multi) {
		addLocationOnChange(sb, settings, multi);
	}

	public static void appendLocationFilter(StringBuilder sb, SessionSettings settings, String selected, boolean multiple) {
		addLocationSelectOptional(sb, settings, selected, multiple);
	}

	public static void appendLocationFilter(StringBuilder sb, SessionSettings settings, String selected, String multi) {
		addLocationSelectWithHandler(sb, settings, selected, multi);
	}

	public static void appendLocationFilter(StringBuilder sb, SessionSettings settings, String selected, String multi, String onChange, String id,
			boolean multiple) {
		addLocationSelector(sb, settings, selected, multi, onChange, id, multiple);
	}

	// ---------------------------------------------------------------- currency selects

	public static void appendCurrencySelect(StringBuilder sb, SessionSettings settings, String name, String currencyId, boolean required, String title,
			String onchange, String id) {
		addCurrencySelectCore(sb, settings, name, currencyId, required, title, onchange, id);
	}

	public static void appendCurrencyPicker(StringBuilder sb, SessionSettings settings, String name, String currencyId, boolean required, String title,
			String onchange, String id) {
		addCurrencySelectCore(sb, settings, name, currencyId, required, title, onchange, id);
	}

	/** A currency select showing the currently chosen currency id. */
	public static void appendCurrencyPicker(StringBuilder sb, SessionSettings settings, String currencyId) {
		addCurrencySelectValue(sb, settings, currencyId);
	}

	// AppHelper's currency selectors call this with a label and the select's html
	public static void appendCurrencySelectBox(StringBuilder sb, SessionSettings settings, String label, String html) {
		writeFormGroup(sb, settings, label, html);
	}

	// ---------------------------------------------------------------- date filters and misc. closers

	public static void appendDateFilter(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.appendEmptyDateRange(sb, settings);
	}

	public static void appendDateFilters(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.appendEmptyDateRange(sb, settings);
	}

	public static void appendDefaultDates(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.appendEmptyDateRange(sb, settings);
	}

	public static void appendDefaultFilters(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.appendEmptyDateRange(sb, settings);
	}

	/** The date range of a search box, filled from the request's startDate and stopDate. */
	public static void appendDateFilter(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	public static void appendDateFilters(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	public static void appendDefaultDates(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	public static void appendDefaultFilters(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	public static void appendFilterHeader(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	public static void appendFilterHeader(StringBuilder sb, SessionSettings settings, String formId) {
		AppHelper.searchBox(sb, settings, formId);
	}

	public static void appendDeptFilter(StringBuilder sb, SessionSettings settings) {
		addEmptyDeptSelect(sb, settings);
	}

	public static void appendFooterHtml(StringBuilder sb, SessionSettings settings) {
		popupSearchFormEnd(sb, settings);
	}

	public static void appendFooter(StringBuilder sb, SessionSettings settings) {
		popupSearchFormEnd(sb, settings);
	}

	public static void appendFooterHtml(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendPageEnd(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendReportFooter(StringBuilder sb, SessionSettings settings, String formId) {
		searchBoxFooter(sb, settings, formId);
	}

	public static void appendHiddenScript(StringBuilder sb, SessionSettings settings, String formId) {
		validatingDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendHiddenScript(StringBuilder sb, String formId, SessionSettings settings) {
		hiddenFormFields(sb, formId, settings);
	}

	/** Inlines a stylesheet file into the page (mail and print layouts cannot load links). */
	public static void appendCssFile(StringBuilder sb, String path, boolean cached, String webappPath) {
		sb.append("<style>");
		appendFileContent(sb, path, cached, webappPath);
		sb.append("</style>");
	}

	/** A date-time field; an empty value is now and "-1" leaves it blank. */
	public static void appendDateField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		addDateTimeField(sb, settings, name, value, label, required);
	}

	public static void appendDateField(StringBuilder sb, SessionSettings settings, String name, String label) {
		addDateTimeField(sb, settings, name, "", label, false);
	}

	/** A date picker with its time factor. */
	public static void appendDateField(StringBuilder sb, SessionSettings settings, String name, String value, String timeFactor, String label) {
		writeDateField(sb, settings, name, value, timeFactor, label, false);
	}

	public static void appendDateField(StringBuilder sb, SessionSettings settings, String name, String value, String timeFactor, String label, boolean required) {
		writeDateField(sb, settings, name, value, timeFactor, label, required);
	}



	// ---------------------------------------------------------------- page skeleton

	public static void beginDocument(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.writeDocumentStart(sb, settings);
	}

	public static void appendTitle(StringBuilder sb, SessionSettings settings, String title) {
		BaseCacheWriter.writeTitle(sb, settings, title);
	}

	public static void appendStyleSheet(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.writeStyleCss(sb, settings);
	}

	public static void endHead(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.writeHeadEnd(sb, settings);
	}

	/** The scripts written just before the body closes. */
	public static void endScripts(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.writeUtilScripts(sb, settings);
	}

	public static void endPage(StringBuilder sb, SessionSettings settings) {
		CountryOptions.buildPageEnd(sb, settings);
	}

	// ---------------------------------------------------------------- forms

	/** Opens the data entry form (with its hidden fields) that holds a page of tabs. */
	public static void appendTabSwitch(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		BaseCacheWriter.dataEntryFormStart(sb, settings, formId, attributes);
	}

	public static void dataEntryFormOpen(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		BaseCacheWriter.dataEntryFormStart(sb, settings, formId, attributes);
	}

	public static void dataEntryFormDefaultControls(StringBuilder sb, SessionSettings settings, String formId) {
		BaseCacheWriter.defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void dataEntryFormSubmitControls(StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit) {
		BaseCacheWriter.dataEntryFormFooterWithLabels(sb, settings, formId, cancel, submit);
	}

	/** Closes a data entry form with the default Cancel/Reset and Submit buttons. */
	public static void appendSubmitButton(StringBuilder sb, SessionSettings settings, String formId) {
		BaseCacheWriter.defaultDataEntryFormFooter(sb, settings, formId);
	}

	/** Closes a data entry form with caller-made buttons. */
	public static void appendSubmitButton(StringBuilder sb, SessionSettings settings, String formId, String buttons) {
		BaseCacheWriter.customDataEntryFormFooter(sb, settings, formId, buttons);
	}

	/** Closes a form opened as a search box, with the given submit label and download options of rpMode. */
	public static void appendSubmitButton(StringBuilder sb, SessionSettings settings, String formId, String submit, int rpMode) {
		BaseCacheWriter.dataSearchFooter(sb, settings, formId, submit, rpMode);
	}

	public static void appendSubmitControls(StringBuilder sb, SessionSettings settings, String formId) {
		BaseCacheWriter.defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void appendSubmitControls(StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit) {
		BaseCacheWriter.dataEntryFormFooterWithLabels(sb, settings, formId, cancel, submit);
	}

	/** The "Compare to period" select of the analyzers. */
	public static void appendSubmitRow(StringBuilder sb, SessionSettings settings) {
		BaseCacheWriter.writeCompareToPeriod(sb, settings);
	}

	/** Closes a search box with the download options of rpMode. */
	public static void appendSubmitRow(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		BaseCacheWriter.searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void dataSearchBox(StringBuilder sb, SessionSettings settings, String formId) {
		BaseCacheWriter.searchBoxFooter(sb, settings, formId);
	}

	public static void dataSearchBoxWithMode(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		BaseCacheWriter.searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void closeFormGroup(StringBuilder sb, SessionSettings settings) {
		CountryOptions.writeFormGroupEnd(sb, settings);
	}

	public static void closeFormRow(StringBuilder sb, SessionSettings settings) {
		CountryOptions.writeFormGroupEnd(sb, settings);
	}

	// ---------------------------------------------------------------- form fields

	/** An empty labelled text input. */
	public static void appendTextInput(StringBuilder sb, SessionSettings settings, String name, String label) {
		CountryOptions.appendTextInput(sb, settings, name, "", label);
	}


	public static void appendTextField(StringBuilder sb, SessionSettings settings, String name, String label) {
		CountryOptions.appendTextInput(sb, settings, name, "", label);
	}

	public static void appendTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		CountryOptions.appendTextInput(sb, settings, name, value, label);
	}

	public static void appendTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		CountryOptions.appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void appendTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		CountryOptions.appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	public static void appendTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, boolean required) {
		CountryOptions.appendLabeledTextInput(sb, settings, required, label, "name", name, "value", value, "id", id);
	}

	public static void appendTextFieldMax(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		CountryOptions.appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void appendTextFieldMax(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		CountryOptions.appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	public static void appendTextFieldMaxLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		CountryOptions.appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void appendTextFieldMaxLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		CountryOptions.appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	public static void appendTextInputField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		CountryOptions.appendTextInput(sb, settings, name, value, label);
	}

	public static void appendTextInputField(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		CountryOptions.appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void appendTextInputField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		CountryOptions.appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	public static void appendTextInputWithLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		CountryOptions.appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void appendTextInputWithLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		CountryOptions.appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	/** A text filter of a search box, empty or with its current value. */
	public static void appendTextFilter(StringBuilder sb, SessionSettings settings, String name, String label) {
		CountryOptions.appendTextInput(sb, settings, name, "", label);
	}

	public static void appendTextFilter(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		CountryOptions.appendTextInput(sb, settings, name, value, label);
	}

	/** A labelled input for the one-time token codes of the two-factor set-up. */
	public static void appendTokenInput(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, boolean required) {
		CountryOptions.appendLabeledTextInput(sb, settings, required, label, "name", name, "value", value, "id", id, "autocomplete", "off");
	}

	public static void appendTextAreaField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssClass, boolean required,
			String... attributes) {
		CountryOptions.appendTextArea(sb, settings, name, value, label, cssClass, required, attributes);
	}

	/** The currency (and rate) field of an entry form; prefix makes its element ids unique. */
	public static void appendTimeField(StringBuilder sb, SessionSettings settings, String prefix) {
		FieldTypes.writeCurrencyField(sb, settings, prefix);
	}

	public static void appendTimeField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
		CountryOptions.addTimeField(sb, settings, name, value, label, required);
	}

	public static void appendToggleField(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked, String label,
			String onchange, String... attributes) {
		CountryOptions.appendToggleCheckbox(sb, settings, name, value, defaultValue, checked, label, onchange, attributes);
	}

	/** An amount input with its currency sign in front (no label). */
	public static void appendTotalField(StringBuilder sb, SessionSettings settings, String name, String value, String currency, boolean required, String prefix,
			String... attributes) {
		CountryOptions.writeCurrencyInput(sb, settings, name, value, currency, required, prefix, attributes);
	}

	/** A labelled amount input with its currency sign in front. */
	public static void appendTotalField(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label, boolean required,
			String prefix, String... attributes) {
		CountryOptions.writeDatalistFormGroup(sb, settings, name, value, currency, label, required, prefix, attributes);
	}

	/** A file input for an upload form. */
	public static void appendUploadField(StringBuilder sb, SessionSettings settings, String name, String label) {
		CountryOptions.appendFileInput(sb, settings, name, label);
	}

	// ---------------------------------------------------------------- popup pickers

	public static void appendUserPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attributes) {
		CountryOptions.writePopupPicker(sb, settings, popupClass, name, label, attributes);
	}

	public static void appendUserPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label) {
		CountryOptions.appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "");
	}

	public static void appendUserPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String[] attributes) {
		CountryOptions.appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "", attributes);
	}

	public static void appendWarehousePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String[] attributes) {
		CountryOptions.appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "", attributes);
	}

	/** A picker that collects several warehouses (comma separated). */
	public static void appendWarehousePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean required, String... attributes) {
		CountryOptions.appendPopupPicker(sb, settings, popupClass, name, value, label, required, attributes);
	}

	public static void appendWarehousePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String defaultValue, String... attributes) {
		CountryOptions.appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, defaultValue, attributes);
	}

	// ---------------------------------------------------------------- chain-internal names


	public static void buildLocationSelector(StringBuilder sb, SessionSettings settings, String selected, String multi, String onChangeMethod, String requiredId) {
		CountryOptions.addLocationFieldFull(sb, settings, selected, multi, onChangeMethod, requiredId);
	}

	/** The expense category/subcategory (fund) select with the given pair selected. */
	public static void comboField(StringBuilder sb, SessionSettings settings, DbConnector db, String prefix, String label, int categoryId, int subCategoryId,
			boolean select2) {
		CountryOptions.writeCategoryPickerWithValues(sb, settings, db, prefix, label, categoryId, subCategoryId, select2);
	}

	/** The expense category and subcategory selects, loaded by the page's scripts. */
	public static void selectField(StringBuilder sb, SessionSettings settings, DbConnector db, String prefix, String label, String categoryId,
			String subCategoryId, boolean select2) {
		CountryOptions.writeCategoryPicker(sb, settings, db, prefix, label, categoryId, subCategoryId, select2);
	}

	public static String buildCustomFieldClauseForTable(String table, int indexOption, app.db.ResultSetWrapper rst, HttpServletRequest request,
			StringBuilder buffer, SessionSettings settings, DbConnector db) {
		return FieldTypes.buildCustomFieldClause(table, indexOption, rst, request, buffer, settings, db);
	}

	// ---------------------------------------------------------------- delegates for WebUtils.x and the upper chain classes







	/** Access to any one of the comma separated modules; throws when there is none. */
	public static boolean checkModulePrivilege(HttpServletRequest request, SessionSettings settings, DbConnector db, String modules, boolean logMode) {
		return AppHelper.checkModulePrivilege(request, settings, db, modules, logMode, true);
	}


	public static boolean checkAccess(HttpServletRequest request, SessionSettings settings, DbConnector db, String module, boolean recordModule) {
		return AppHelper.checkModuleAccess(request, settings, db, module, recordModule);
	}

	public static boolean checkPageAccess(HttpServletRequest request, SessionSettings settings, DbConnector db, String module, boolean recordModule) {
		return AppHelper.checkModuleAccess(request, settings, db, module, recordModule);
	}

	public static boolean checkModuleAccessOptionally(HttpServletRequest request, SessionSettings settings, DbConnector db, String module,
			boolean recordModule, boolean enforce) {
		return AppHelper.checkModuleAccess(request, settings, db, module, recordModule, enforce);
	}


	public static String buildPageNavHtml(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
		return AppHelper.buildPageNavHtml(settings, db, info, key, null);
	}


	public static String csvPagingInfo(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
		return AppHelper.buildPageNavCsv(settings, db, info, key);
	}

	// ---------------------------------------------------------------- posted forms

	/** Before a posted form is saved: CSRF token and duplicate-submission check. */
	public static void checkCsrfToken(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		BaseCacheWriter.checkSubmission(request, db, settings);
	}

	public static void checkAccess(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		BaseCacheWriter.checkSubmission(request, db, settings);
	}

	public static void checkPageAccess(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		BaseCacheWriter.checkSubmission(request, db, settings);
	}

	public static void applyRequestSettings(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		BaseCacheWriter.checkSubmission(request, db, settings);
	}

	public static void applySettings(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		BaseCacheWriter.checkSubmission(request, db, settings);
	}

	/** Logs the posted form as processed, inside the transaction about to be committed. */
	public static void commitTransaction(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		BaseCacheWriter.logFormSubmission(request, db, settings);
	}

	public static void commitChanges(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		BaseCacheWriter.logFormSubmission(request, db, settings);
	}

	public static void commitChanges(HttpServletRequest request, SessionSettings settings, DbConnector db) {
		BaseCacheWriter.logFormSubmission(request, db, settings);
	}

	/** Stops a page the user may not use. */
	@SneakyThrows
	public static void denyAccess() {
		throw new StateException("Access denied");
	}

	// ---------------------------------------------------------------- request values

	/** The currency chosen in the request's field name, or 0. */
	public static int applyCurrencyFilter(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	/** Makes the pairs of a query string ("a=1&b=x") readable as request values (attributes). */
	public static void applyQueryParams(HttpServletRequest request, String query) {
		if (query == null) {
			return;
		}
		if (query.startsWith("?")) {
			query = query.substring(1);
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			request.setAttribute(decodeValue(key), decodeValue(value));
		}
	}

	public static String dateParam(HttpServletRequest request, SessionSettings settings, String name) {
		return getDateParam(request, settings, name);
	}

	/** Runs the page at path (with its query string) into response, as the data-query pages need. */
	@SneakyThrows
	public static void doPageLoadForm(HttpServletRequest request, HttpServletResponse response, DbConnector db, String path) {
		request.getRequestDispatcher(path).include(request, response);
	}

	// ---------------------------------------------------------------- tables

	/** An HTML table of the rows; the first row is the header. */
	public static String buildTable(String[][] table) {
		StringBuilder sb = new StringBuilder();
		buildTableIndexed(sb, table, 1);
		return sb.toString();
	}

	public static void buildTable(StringBuilder sb, String[][] table) {
		buildTableIndexed(sb, table, 1);
	}

	public static void appendTable(StringBuilder sb, String[][] table, int headerRows) {
		buildTableIndexed(sb, table, headerRows);
	}

	/** Appends the rows as an HTML table, the first headerRows rows as its head. Null cells are empty. */
	public static void buildTableIndexed(StringBuilder sb, String[][] table, int headerRows) {
		sb.append("<table class=\"table table-condensed table-striped table-hover\">");
		if (table != null) {
			for (int r = 0; r < table.length; r++) {
				boolean head = r < headerRows;
				if (r == 0 && head) {
					sb.append("<thead>");
				}
				if (r == headerRows) {
					sb.append("<tbody>");
				}
				sb.append("<tr>");
				String[] row = table[r];
				if (row != null) {
					for (String cell : row) {
						sb.append(head ? "<th>" : "<td>").append(cell == null ? "" : cell).append(head ? "</th>" : "</td>");
					}
				}
				sb.append("</tr>");
				if (head && r == headerRows - 1) {
					sb.append("</thead>");
				}
			}
			if (table.length > headerRows) {
				sb.append("</tbody>");
			} else if (table.length > 0 && table.length < headerRows) {
				sb.append("</thead>");
			}
		}
		sb.append("</table>");
	}

	// ---------------------------------------------------------------- text and arrays

	public static void appendText(StringBuilder sb, CharSequence text) {
		sb.append(text);
	}

	/** The length of an array, 0 for null. */
	public static int arrayLength(Object[] array) {
		return array == null ? 0 : array.length;
	}

	public static int countItems(Object[] items) {
		return items == null ? 0 : items.length;
	}

	public static String boolToString(boolean value) {
		return String.valueOf(value);
	}

	/** The part after the last separator, e.g. "b.jsp" for "a/b.jsp". */
	public static String baseName(String path, char separator) {
		if (path == null) {
			return "";
		}
		return path.substring(path.lastIndexOf(separator) + 1);
	}

	/** The digits of the text, in order ("a1-2b3" gives "123"). */
	public static String digitsOnly(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean equalsIgnoreCaseSafe(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean equalsSafe(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsText(String a, String b) {
		return equalsSafe(a, b);
	}

	/** The text for the activity log entries of the login page. */
	public static String auditText(SessionSettings settings, String text) {
		return translateForLog(settings, text);
	}

	/** A posted value made safe for a quoted SQL literal. */
	public static String cleanValue(String value) {
		return escapeSqlString(value);
	}

	// ---------------------------------------------------------------- escaping

	/** Escapes a value for a single-quoted SQL literal; null gives "". */
	public static String escapeSqlString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\0': sb.append("\\0"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u001a': sb.append("\\Z"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escapeSql(String value) {
		return escapeSqlString(value);
	}

	/** Escapes the characters that are markup in HTML text and attributes; null gives "". */
	public static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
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

	public static String escapeAttribute(String text) {
		return escapeHtml(text);
	}

	/** Like escapeHtml, with numeric character references (&#60; for <). */
	public static String escapeHtmlNumeric(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&' || c == '<' || c == '>' || c == '"' || c == '\'') {
				sb.append("&#").append((int) c).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Escapes text for a JSON string value (without the quotes); null gives "". */
	public static String escapeJson(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	public static String escapeJsonString(String text) {
		return escapeJson(text);
	}

	/**
	 * Escapes text for a JavaScript string in either quote style, and for a JSON string: the single
	 * quote and "</" are written as \u0027 and <\/, which both languages read.
	 */
	public static String escapeJsString(String text) {
		return escapeJson(text).replace("'", "\\u0027").replace("</", "<\\/");
	}

	/** A CSV field: quoted (with doubled quotes) when it holds a comma, quote or line break; null gives "". */
	public static String escapeCsv(String value) {
		if (value == null) {
			return "";
		}
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	public static String escapeCsvField(String value) {
		return escapeCsv(value);
	}

	public static String csvField(String value) {
		return escapeCsv(value);
	}

	public static String encodeValue(String value) {
		return escapeCsv(value);
	}

	// ---------------------------------------------------------------- encoding

	public static String decodeBase64(String value) {
		return Base64Util.decode(value);
	}

	public static String encodeBase64Utf8(String value) {
		return Base64Util.encode(value);
	}

	public static String base64EncodeUtf8(String value) {
		return Base64Util.encode(value);
	}

	/** URL-decodes (UTF-8) a posted or linked value. */
	public static String decodeValue(String value) {
		if (value == null) {
			return "";
		}
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/** A file name for the Content-Disposition header, URL-encoded (UTF-8). */
	public static String encodeFileName(String name) {
		return URLEncoder.encode(name == null ? "" : name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** The key's bytes as given; the key is not decoded here. */
	public static byte[] decodeKey(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/** Identifies the browser of a session: the device stamp sent at login with the user agent. */
	public static String buildClientKey(HttpServletRequest request, SessionSettings settings) {
		String agent = request.getHeader("User-Agent");
		return md5(settings.deviceTimestamp + "-" + settings.deviceInfo + "-" + (agent == null ? "" : agent));
	}

	// ---------------------------------------------------------------- dates and times

	public static String currentDate() {
		return LocalDate.now(ZoneOffset.UTC).toString();
	}

	public static String currentDateString() {
		return currentDate();
	}

	public static String defaultDate() {
		return currentDate();
	}

	public static LocalTime currentTime() {
		return LocalTime.now(ZoneOffset.UTC);
	}

	/** A value that changes on every call, to make a resource URL unique. */
	public static String cacheBuster() {
		return Long.toString(System.currentTimeMillis());
	}

	public static long epochSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	/** The current time in the zone ("+01:00") as HH:mm:ss. */
	public static String currentTimePattern(String zoneOffset) {
		return LocalTime.now(zoneOf(zoneOffset)).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}

	/** Today's date in the zone, in the given pattern. */
	public static String currentDateStamp(String zoneOffset, String pattern) {
		return LocalDate.now(zoneOf(zoneOffset)).format(DateTimeFormatter.ofPattern(pattern));
	}

	/** The log prefix of the scheduler daemon. */
	public static String daemonPrefix() {
		return timestampPrefix();
	}

	/** The date part of "yyyy-MM-dd HH:mm:ss". */
	public static String datePart(String dateTime) {
		if (dateTime == null) {
			return "";
		}
		String s = dateTime.trim();
		int i = s.indexOf(' ');
		if (i < 0) {
			i = s.indexOf('T');
		}
		return i < 0 ? s : s.substring(0, i);
	}

	/**
	 * A date entered in the user's zone as the UTC date. With no time a calendar date stays as
	 * it is; text that is no date ("-1", "") is returned unchanged.
	 */
	public static String convertDateZone(String zoneOffset, String date, String time) {
		return shiftDate(zoneOffset, date, time, true);
	}

	/** A stored UTC date (and time) as the date in the user's zone. */
	public static String convertDateZoneUtc(String zoneOffset, String date, String time) {
		return shiftDate(zoneOffset, date, time, false);
	}

	public static String dateWithOffset(String zoneOffset, String date, String time) {
		return shiftDate(zoneOffset, date, time, false);
	}

	private static String shiftDate(String zoneOffset, String date, String time, boolean toUtc) {
		if (date == null) {
			return "";
		}
		String d = datePart(date);
		String t = time == null ? "" : time.trim();
		if (t.isEmpty() && date.trim().length() > d.length()) {
			t = date.trim().substring(d.length() + 1).trim();
		}
		LocalDate day;
		try {
			day = LocalDate.parse(d);
		} catch (DateTimeParseException e) {
			return date;
		}
		if (t.isEmpty()) {
			return day.toString();
		}
		LocalTime clock;
		try {
			clock = LocalTime.parse(t.length() == 5 ? t + ":00" : t);
		} catch (DateTimeParseException e) {
			return day.toString();
		}
		ZoneOffset zone = zoneOf(zoneOffset);
		LocalDateTime at = LocalDateTime.of(day, clock);
		LocalDateTime shifted = toUtc ? at.atOffset(zone).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()
				: at.atOffset(ZoneOffset.UTC).withOffsetSameInstant(zone).toLocalDateTime();
		return shifted.toLocalDate().toString();
	}

	private static ZoneOffset zoneOf(String zoneOffset) {
		try {
			return zoneOffset == null || zoneOffset.isBlank() ? ZoneOffset.UTC : ZoneOffset.of(zoneOffset.trim());
		} catch (RuntimeException e) {
			return ZoneOffset.UTC;
		}
	}

	// ---------------------------------------------------------------- files

	/** The file name alone, without any directory or "..", for paths under the client folders. */
	public static String cleanFileName(String name) {
		if (name == null) {
			return "";
		}
		String s = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return s.replace("..", "");
	}

	@SneakyThrows
	public static void copyFile(String source, String target) {
		File to = new File(target);
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		Files.copy(new File(source).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@SneakyThrows
	public static void copyFileObjToStream(OutputStream out, File file) {
		Files.copy(file.toPath(), out);
		out.flush();
	}

	/** Deletes the file, or the directory with everything in it. */
	public static boolean deleteRecursive(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		return file.delete();
	}

	/** Deletes this user's uploaded temporary files (see getUploadFiles). */
	public static void clearUploads(SessionSettings settings) {
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
		if (files == null) {
			return;
		}
		String prefix = "upload_" + settings.getUserId() + "_";
		for (File f : files) {
			if (f.isFile() && f.getName().startsWith(prefix)) {
				f.delete();
			}
		}
	}

	/** Clears the error message and the session's webapp path. */
	public static void clearErrors(SessionSettings settings) {
		settings.clearFooterBuffer();
		settings.webappPath = "";
	}

	/**
	 * Downloads the image at url into the client's products folder and returns the saved file
	 * name; "" when it cannot be fetched, unless throwOnError.
	 */
	@SneakyThrows
	public static String downloadThumbnail(String url, SessionSettings settings, boolean throwOnError) {
		try {
			URL u = new URL(url);
			if (!"http".equalsIgnoreCase(u.getProtocol()) && !"https".equalsIgnoreCase(u.getProtocol())) {
				throw new ConnectionException("Only http and https image links can be used");
			}
			for (InetAddress a : InetAddress.getAllByName(u.getHost())) {
				if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress() || a.isMulticastAddress()
						|| (a.getAddress().length == 16 && (a.getAddress()[0] & 0xfe) == 0xfc)) {
					throw new ConnectionException("Image links to internal addresses cannot be used");
				}
			}
			String path = u.getPath().toLowerCase();
			String ext = ".jpg";
			for (String e : new String[] {".png", ".gif", ".jpeg", ".jpg", ".webp"}) {
				if (path.endsWith(e)) {
					ext = e;
				}
			}
			String name = "th_" + settings.getClientId() + "_" + System.currentTimeMillis() + ext;
			File dir = new File(settings.appProperties.getProperty("ClientResPath") + "/products");
			dir.mkdirs();
			URLConnection conn = u.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn instanceof HttpURLConnection h) {
				h.setInstanceFollowRedirects(false);
			}
			String type = conn.getContentType();
			if (type == null || !type.toLowerCase().startsWith("image/")) {
				throw new ConnectionException("The link does not point to an image");
			}
			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return name;
		} catch (Exception e) {
			if (throwOnError) {
				throw e;
			}
			return "";
		}
	}

	// ---------------------------------------------------------------- connections, jobs, mail and SMS

	public static DbConnector dbConnection(SessionSettings settings) {
		return openConnection(settings);
	}

	public static void enqueueJob(Runnable job) {
		runLater(job);
	}

	public static boolean deliverMail(DbConnector db, SessionSettings settings, int sendUsing, String to, String subject, String body, String[] attachments,
			boolean throwOnFailure, boolean debug, StringBuilder out) {
		return sendMail(db, settings, sendUsing, to, subject, body, attachments, throwOnFailure, debug, out);
	}

	public static boolean deliverMail(DbConnector db, SessionSettings settings, int sendUsing, String to, String subject, String body, String[] attachments,
			boolean throwOnFailure) {
		return sendMailIndexed(db, settings, sendUsing, to, subject, body, attachments, throwOnFailure);
	}

	public static boolean deliverSms(SessionSettings settings, String[] numbers, String sender, String message, boolean throwOnFailure, boolean debug,
			StringBuilder out) {
		return sendSMS(settings, numbers, sender, message, throwOnFailure, debug, out);
	}

	public static boolean deliverSms(SessionSettings settings, String numbers, String sender, String message, boolean throwOnFailure, boolean debug,
			StringBuilder out) {
		return sendSMS(settings, numbers == null ? null : numbers.split(","), sender, message, throwOnFailure, debug, out);
	}



	/* ── request parameters ──
	 * Raw readers (getParam, getParameter, getOptionalParam, getParamRaw) give the value as posted, or
	 * null when the parameter is absent; callers test them with != null, isNotNull, hasValue & co.
	 * Trimmed readers (getParamValue, getParamString, getParamOrEmpty, getFormValue) give the trimmed
	 * value, or "" when absent; their callers escape the value before it goes into SQL.
	 * Clean readers (getParamText, getCleanParameter, getIdParam, getAttrString, getLimited*) give the
	 * trimmed value with quotes and backslashes escaped for SQL, or "" when absent.
	 * Number readers give 0 for a missing or unparsable value. */

	/** A request attribute set by the code (e.g. "scriptname" or a forwarded value) wins over the parameter. */
	private static String attributeOrParam(HttpServletRequest request, String name) {
		Object a = request.getAttribute(name);
		return a != null ? a.toString().trim() : getTrimmedParam(request, name);
	}

	public static String getParam(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getParameter(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getOptionalParam(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getParamRaw(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getParamValue(HttpServletRequest request, String name) {
		return getTrimmedParam(request, name);
	}

	public static String getParamString(HttpServletRequest request, String name) {
		return getTrimmedParam(request, name);
	}

	public static String getParamOrEmpty(HttpServletRequest request, String name) {
		return getTrimmedParam(request, name);
	}

	public static String getFormValue(HttpServletRequest request, String name) {
		return getTrimmedParam(request, name);
	}

	/** The raw trimmed value of a numeric-looking parameter; the caller checks it is a number. */
	public static String getAbsIntParamOrString(HttpServletRequest request, String name) {
		return getTrimmedParam(request, name);
	}

	public static String getParamText(HttpServletRequest request, String name) {
		return escapeSqlString(getTrimmedParam(request, name));
	}

	public static String getCleanParameter(HttpServletRequest request, String name) {
		return escapeSqlString(getTrimmedParam(request, name));
	}

	public static String getIdParam(HttpServletRequest request, String name) {
		return escapeSqlString(getTrimmedParam(request, name));
	}

	/** The request attribute of that name when one is set, else the parameter; escaped for SQL. */
	public static String getAttrString(HttpServletRequest request, String name) {
		return escapeSqlString(attributeOrParam(request, name));
	}

	/** The text parameter cut to at most maxLength characters (before escaping). */
	public static String getLimitedParam(HttpServletRequest request, String name, int maxLength) {
		String v = getTrimmedParam(request, name);
		return escapeSqlString(v.length() > maxLength ? v.substring(0, maxLength) : v);
	}

	public static String getLimitedText(HttpServletRequest request, String name, int maxLength) {
		return getLimitedParam(request, name, maxLength);
	}

	/** Like getLimitedParam, but a request attribute of that name wins over the parameter. */
	public static String getLimitedAttr(HttpServletRequest request, String name, int maxLength) {
		String v = attributeOrParam(request, name);
		return escapeSqlString(v.length() > maxLength ? v.substring(0, maxLength) : v);
	}

	/** Every value of a multi-valued parameter (e.g. "field_type[]"); an empty array when absent. */
	public static String[] getParamValues(HttpServletRequest request, String name) {
		String[] values = request.getParameterValues(name);
		return values == null ? new String[0] : values;
	}

	public static String[] getParamArray(HttpServletRequest request, String name) {
		return getParamValues(request, name);
	}

	/** The selected locations of a multi-select as "1,2,3", escaped for SQL. */
	public static String getLocationParam(HttpServletRequest request, String name) {
		return escapeSqlString(String.join(",", getParamValues(request, name)));
	}

	/** The location filter of the request (the locations the user picked and may see). */
	public static String getLocationParam(HttpServletRequest request, SessionSettings settings, DbConnector db) {
		return locationFilter(request, settings, db);
	}

	/** All posted parameters as "name = value" lines (HTML-escaped), for showing what a form sent. */
	public static String getParamsText(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (sb.length() > 0) sb.append("<br/>");
			sb.append(escapeHtml(name)).append(" = ").append(escapeHtml(String.join(", ", getParamValues(request, name))));
		}
		return sb.toString();
	}

	public static int getIntParam(HttpServletRequest request, String name) {
		return parseIntParam(request.getParameter(name));
	}

	public static int getIntParamValue(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntParamOrZero(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntParameter(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntRequestParam(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntValue(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntValueParam(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntArg(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntField(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntFormValue(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntOption(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getIntFlag(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getFlagParam(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getModeParam(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getCurrencyParam(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	/** An int parameter as a positive number (a negative id or option is taken without its sign). */
	public static int getAbsIntParam(HttpServletRequest request, String name) {
		return Math.abs(getIntParam(request, name));
	}

	/** An int read from the request attribute of that name when one is set, else from the parameter. */
	public static int getIntAttr(HttpServletRequest request, String name) {
		return parseIntParam(attributeOrParam(request, name));
	}

	/** A number parameter; grouping commas, spaces and currency signs are ignored. */
	public static double getDoubleParam(HttpServletRequest request, String name) {
		return parseAmount(request.getParameter(name));
	}

	public static double getDoubleParamValue(HttpServletRequest request, String name) {
		return getDoubleParam(request, name);
	}

	public static double getDoubleValue(HttpServletRequest request, String name) {
		return getDoubleParam(request, name);
	}

	public static double getDoubleField(HttpServletRequest request, String name) {
		return getDoubleParam(request, name);
	}

	public static double getAmountParam(HttpServletRequest request, String name) {
		return getDoubleParam(request, name);
	}

	public static double getNumberParameter(HttpServletRequest request, String name) {
		return getDoubleParam(request, name);
	}

	public static double getAbsDoubleParam(HttpServletRequest request, String name) {
		return Math.abs(getDoubleParam(request, name));
	}

	public static float getFloatParam(HttpServletRequest request, String name) {
		return (float) getDoubleParam(request, name);
	}

	public static float getFloatValue(HttpServletRequest request, String name) {
		return getFloatParam(request, name);
	}
	/* ── numbers ──
	 * Display forms group thousands ("1,234.50"); plain forms (formatDecimal, formatDouble,
	 * formatRounded, formatAmountPlain ...) do not, for CSV cells, amount-in-words and values read
	 * back by scripts. Halves round up. Symbol forms put the currency sign before the amount
	 * ("-&#8358;1,234.50" for a negative amount). */

	private static final DecimalFormatSymbols FMT_US = DecimalFormatSymbols.getInstance(Locale.US);

	private static String parseNumberValue(double value, int decimals, boolean grouping, boolean trimZeros) {
		if (Double.isNaN(value) || Double.isInfinite(value)) value = 0;
		if (decimals < 0) decimals = 0;
		BigDecimal bd = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
		String pattern = (grouping ? "#,##0" : "0") + (decimals > 0 ? "." + (trimZeros ? "#" : "0").repeat(decimals) : "");
		return new DecimalFormat(pattern, FMT_US).format(bd);
	}

	private static String withCurrencySymbol(double value, String symbol) {
		String n = parseNumberValue(value, 2, true, false);
		String sign = symbol == null ? "" : symbol;
		return n.startsWith("-") ? "-" + sign + n.substring(1) : sign + n;
	}

	private static String withMeasureUnit(String number, String measure) {
		return measure == null || measure.isBlank() ? number : number + " " + measure;
	}

	public static String formatAmount(double value, int decimals) {
		return parseNumberValue(value, decimals, true, false);
	}

	public static String formatAmount(double value) {
		return parseNumberValue(value, 2, true, false);
	}

	/** A whole number (a count) with grouping and no decimals. */
	public static String formatAmount(int value) {
		return parseNumberValue(value, 0, true, false);
	}

	public static String formatAmount(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatAmountDigits(double value, int decimals) {
		return parseNumberValue(value, decimals, true, false);
	}

	public static String formatAmountDecimals(double value, int decimals) {
		return parseNumberValue(value, decimals, true, false);
	}

	public static String formatNumber(double value, int decimals) {
		return parseNumberValue(value, decimals, true, false);
	}

	public static String formatNumber(double value) {
		return parseNumberValue(value, 2, true, false);
	}

	public static String formatNumber(int value) {
		return parseNumberValue(value, 0, true, false);
	}

	/** A number held as text (as read from the database); unparsable text gives 0.00. */
	public static String formatNumber(String value) {
		return parseNumberValue(parseAmount(value), 2, true, false);
	}

	public static String formatNumberDigits(double value, int decimals) {
		return parseNumberValue(value, decimals, true, false);
	}

	public static String formatNumberDigits(String value, int decimals) {
		return parseNumberValue(parseAmount(value), decimals, true, false);
	}

	public static String formatMoney(double value) {
		return parseNumberValue(value, 2, true, false);
	}

	public static String formatMoney(int value) {
		return parseNumberValue(value, 0, true, false);
	}

	public static String formatMoney(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatMoneyWithSymbol(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatAmountCurrency(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatAmountSymbol(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatAmountWithCurrency(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatAmountWithCurrency(String value, String currencySymbol) {
		return withCurrencySymbol(parseAmount(value), currencySymbol);
	}

	public static String formatAmountWithSymbol(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatAmountWithSymbol(String value, String currencySymbol) {
		return withCurrencySymbol(parseAmount(value), currencySymbol);
	}

	public static String formatCurrency(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatCurrency(String value, String currencySymbol) {
		return withCurrencySymbol(parseAmount(value), currencySymbol);
	}

	public static String formatCurrencyValue(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatCurrencyValue(String value, String currencySymbol) {
		return withCurrencySymbol(parseAmount(value), currencySymbol);
	}

	public static String formatPrice(double value, String currencySymbol) {
		return withCurrencySymbol(value, currencySymbol);
	}

	public static String formatPrice(double value, int decimals) {
		return parseNumberValue(value, decimals, true, false);
	}

	public static String formatPrice(double value) {
		return parseNumberValue(value, 2, true, false);
	}

	public static String formatPrice(String value) {
		return parseNumberValue(parseAmount(value), 2, true, false);
	}

	/** A quantity followed by its unit, e.g. "12.5 kg"; at most two decimals, none when whole. */
	public static String formatAmountSuffix(double qty, String measure) {
		return withMeasureUnit(parseNumberValue(qty, 2, true, true), measure);
	}

	public static String formatQuantity(double qty, String measure) {
		return formatAmountSuffix(qty, measure);
	}

	public static String formatQuantity(double qty, int decimals, String measure) {
		return withMeasureUnit(parseNumberValue(qty, decimals, true, false), measure);
	}

	/** The quantity in the largest units of the conversion list (see formatQuantityWithUnits). */
	public static String formatQuantity(double qty, String measure, String conversionFactor) {
		return formatQuantityWithUnits(qty, measure, conversionFactor == null ? "" : conversionFactor);
	}

	public static String formatQuantity(double qty, int decimals) {
		return parseNumberValue(qty, decimals, true, false);
	}

	public static String formatQuantity(double qty) {
		return parseNumberValue(qty, 2, true, true);
	}

	public static String formatQuantity(String qty) {
		return parseNumberValue(parseAmount(qty), 2, true, true);
	}

	/** A count or sum: grouped, at most two decimals, none when whole. */
	public static String formatCount(double value) {
		return parseNumberValue(value, 2, true, true);
	}

	public static String formatCount(int value) {
		return parseNumberValue(value, 0, true, false);
	}

	public static String formatTotal(double value) {
		return parseNumberValue(value, 2, true, true);
	}

	public static String formatDoubleValue(double value) {
		return parseNumberValue(value, 2, true, true);
	}

	public static String formatNumberValue(double value) {
		return parseNumberValue(value, 2, true, true);
	}

	public static String formatDecimal(double value, int decimals) {
		return parseNumberValue(value, decimals, false, false);
	}

	public static String formatDecimal(double value) {
		return parseNumberValue(value, 2, false, false);
	}

	public static String formatDecimal(int value) {
		return parseNumberValue(value, 0, false, false);
	}

	public static String formatDecimal(String value) {
		return parseNumberValue(parseAmount(value), 2, false, false);
	}

	public static String formatDecimalString(String value, int decimals) {
		return parseNumberValue(parseAmount(value), decimals, false, false);
	}

	public static String formatDecimalField(String value, int decimals) {
		return parseNumberValue(parseAmount(value), decimals, false, false);
	}

	public static String formatDecimals(double value, int decimals) {
		return parseNumberValue(value, decimals, false, false);
	}

	public static String formatRounded(double value, int decimals) {
		return parseNumberValue(value, decimals, false, false);
	}

	public static String formatDouble(double value, int decimals) {
		return parseNumberValue(value, decimals, false, false);
	}

	public static String formatDouble(double value) {
		return parseNumberValue(value, 2, false, false);
	}

	public static String formatAmountPlain(double value) {
		return parseNumberValue(value, 2, false, false);
	}

	/** The plain number without trailing zeros ("1234.5"), as amount-in-words reads it. */
	public static String formatDoubleNoTrail(double value) {
		return parseNumberValue(value, 10, false, true);
	}

	/** A file size in B, KB, MB or GB with one decimal above bytes. */
	public static String formatSize(long bytes) {
		if (bytes < 1024) return bytes + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double size = bytes;
		int unit = -1;
		do {
			size /= 1024;
			unit++;
		} while (size >= 1024 && unit < units.length - 1);
		return parseNumberValue(size, 1, false, false) + " " + units[unit];
	}
	/* ── dates and times ──
	 * Rows keep dates and times in UTC: a date column plus a time column (e.g. `Date`, `DateTime_`),
	 * or one "yyyy-MM-dd HH:mm:ss" value. The display helpers shift a value that carries a time into
	 * the user's zone offset (e.g. "+01:00") and write it in the user's date pattern (e.g.
	 * "dd/MM/yyyy"); a bare date is shown as it is. Their callers pass the zone, the pattern and the
	 * value parts in differing orders (and some pass only a zone or only a pattern, meaning now), so
	 * the arguments are told apart by their form: a value starts with a digit, a zone is an offset or
	 * zone id, anything else is the pattern. A blank value part with no other value gives "". */

	private static final Pattern FMT_DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
	private static final Pattern FMT_TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?");
	private static final Pattern FMT_TIME_LETTERS = Pattern.compile("[HhKkmsa]");
	/** How a display helper writes a value that has a time: date only, date and time, or the time. */
	private static final int FMT_DATE_ONLY = 0, FMT_WITH_TIME = 1, FMT_TIME_12H = 2, FMT_TIME_24H = 3;

	/** The zone of an offset ("+01:00") or zone id ("UTC", "Africa/Lagos"); null when it is neither. */
	private static ZoneId userZone(String s) {
		if (s == null || s.isBlank()) return null;
		try {
			return ZoneId.of(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static ZoneId zoneOrUtc(String s) {
		ZoneId z = userZone(s);
		return z == null ? ZoneOffset.UTC : z;
	}

	/** The date and the time found in a value such as "2024-03-01 14:05:00", "2024-03-01" or "14:05". */
	private static LocalDate datePartOf(String value) {
		Matcher m = FMT_DATE.matcher(value);
		if (!m.find()) return null;
		try {
			return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		} catch (RuntimeException e) {
			return null; // "0000-00-00" and other impossible dates
		}
	}

	private static LocalTime timePartOf(String value) {
		Matcher m = FMT_TIME.matcher(value);
		if (!m.find()) return null;
		try {
			return LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String formatWithPattern(LocalDateTime t, String pattern) {
		try {
			return t.format(DateTimeFormatter.ofPattern(pattern));
		} catch (RuntimeException e) {
			return t.format(SQL_DATETIME);
		}
	}

	/** Shows a stored UTC value (or now) in the user's zone and pattern; see the note above. */
	private static String showDateValue(int mode, String... args) {
		ZoneId zone = null;
		String pattern = null;
		StringBuilder value = new StringBuilder();
		boolean blankPart = false;
		for (String a : args) {
			if (a == null || a.isBlank() || a.trim().equals("-1")) {
				blankPart = true;
				continue;
			}
			String t = a.trim();
			if (Character.isDigit(t.charAt(0))) {
				value.append(t).append(' ');
			} else if (zone == null && userZone(t) != null) {
				zone = userZone(t);
			} else if (pattern == null) {
				pattern = t;
			}
		}
		if (zone == null) zone = ZoneOffset.UTC;
		if (value.length() == 0) {
			if (blankPart) return "";
			// only a zone and/or a pattern: the current date and time there
			return formatWithPattern(LocalDateTime.now(zone), pattern == null ? "yyyy-MM-dd HH:mm" : pattern);
		}
		String v = value.toString();
		boolean hasDate = FMT_DATE.matcher(v).find();
		LocalDate date = datePartOf(v);
		LocalTime time = timePartOf(FMT_DATE.matcher(v).replaceFirst(""));
		if (hasDate && date == null) return ""; // a zero date such as "0000-00-00 00:00:00"
		if (date == null && time == null) return "";
		if (date == null) {
			// a time of day alone: shifted on a fixed day
			LocalTime local = LocalDate.of(2000, 1, 1).atTime(time).atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalTime();
			return local.format(DateTimeFormatter.ofPattern(mode == FMT_TIME_12H ? "hh:mm a" : "HH:mm", Locale.US));
		}
		LocalDateTime local = time == null ? date.atStartOfDay()
				: date.atTime(time).atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDateTime();
		if (mode == FMT_TIME_12H || mode == FMT_TIME_24H) {
			return local.toLocalTime().format(DateTimeFormatter.ofPattern(mode == FMT_TIME_12H ? "hh:mm a" : "HH:mm", Locale.US));
		}
		boolean showTime = mode == FMT_WITH_TIME && time != null;
		if (pattern == null) return formatWithPattern(local, showTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
		if (showTime && !FMT_TIME_LETTERS.matcher(pattern.replaceAll("'[^']*'", "")).find()) pattern += " HH:mm";
		return formatWithPattern(local, pattern);
	}

	/**
	 * A date and/or time typed in the user's zone, as UTC for the database: "yyyy-MM-dd HH:mm:ss"
	 * for a date with a time, "HH:mm:ss" for a time alone, and the date itself ("yyyy-MM-dd", read
	 * also in the user's pattern) for a bare date, or at the zone's midnight when atTime is set;
	 * "" when nothing can be read.
	 */
	private static String postedAsUtc(SessionSettings settings, String value, boolean atTime) {
		if (value == null || value.isBlank()) return "";
		ZoneId zone = zoneOrUtc(settings.timeZoneOffset);
		LocalDate date = datePartOf(value);
		if (date == null) {
			String d = normalizeDate(settings, value);
			if (!d.isEmpty()) date = LocalDate.parse(d, SQL_DATE);
		}
		LocalTime time = timePartOf(FMT_DATE.matcher(value).replaceFirst(""));
		if (date == null && time == null) return "";
		if (date == null) {
			return LocalDate.of(2000, 1, 1).atTime(time).atZone(zone).withZoneSameInstant(ZoneOffset.UTC).toLocalTime().format(SQL_TIME);
		}
		if (time == null && !atTime) return date.format(SQL_DATE);
		LocalDateTime local = time == null ? date.atStartOfDay() : date.atTime(time);
		return local.atZone(zone).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().format(SQL_DATETIME);
	}

	public static String formatDate(String value) {
		return showDateValue(FMT_DATE_ONLY, value);
	}

	public static String formatDate(String a, String b) {
		return showDateValue(FMT_DATE_ONLY, a, b);
	}

	public static String formatDate(String zone, String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, value);
	}

	public static String formatDate(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, date, time);
	}

	public static String formatDateValue(String a, String b) {
		return showDateValue(FMT_DATE_ONLY, a, b);
	}

	public static String formatDateValue(String zone, String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, value);
	}

	public static String formatDateValue(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, date, time);
	}

	public static String formatDateField(String zone, String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, value);
	}

	public static String formatDateField(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, date, time);
	}

	public static String formatDateForZone(String zone, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, value);
	}

	public static String formatDateForZone(String zone, String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, value);
	}

	public static String formatDateForZone(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, date, time);
	}

	/** With a pattern: the date; without one (a date/time field's value): the date and time. */
	public static String formatDateInZone(String zone, String value) {
		return showDateValue(FMT_WITH_TIME, zone, value);
	}

	public static String formatDateInZone(String zone, String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, value);
	}

	public static String formatDateInZone(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, date, time);
	}

	public static String formatDateWithOffset(String a, String b) {
		return showDateValue(FMT_DATE_ONLY, a, b);
	}

	public static String formatDateWithOffset(String zone, String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, value);
	}

	public static String formatDateWithOffset(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, date, time);
	}

	public static String formatDisplayDate(String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, pattern, value);
	}

	public static String formatDisplayDate(String zone, String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, value);
	}

	public static String formatDisplayDate(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, date, time);
	}

	public static String formatDateWithZone(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, date, time);
	}

	/** A DATE value; an empty or zero date ("0000-00-00") gives "". */
	public static String formatDateValid(String zone, String pattern, String value) {
		return showDateValue(FMT_DATE_ONLY, zone, pattern, value);
	}

	public static String formatDateTime(String value) {
		return showDateValue(FMT_WITH_TIME, value);
	}

	public static String formatDateTime(String zone, String value) {
		return showDateValue(FMT_WITH_TIME, zone, value);
	}

	public static String formatDateTime(String zone, String pattern, String value) {
		return showDateValue(FMT_WITH_TIME, zone, pattern, value);
	}

	public static String formatDateTime(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_WITH_TIME, zone, pattern, date, time);
	}

	public static String formatDateTimeField(String zone, String pattern, String value) {
		return showDateValue(FMT_WITH_TIME, zone, pattern, value);
	}

	/** A DATETIME value in the user's pattern followed by the time (or in a pattern that has the time). */
	public static String formatDatePatternValue(String zone, String pattern, String value) {
		return showDateValue(FMT_WITH_TIME, zone, pattern, value);
	}

	public static String formatDateTimeLocal(String zone, String pattern, String date, String time) {
		return showDateValue(FMT_WITH_TIME, zone, pattern, date, time);
	}

	/** Now in the zone as a date/time field's value ("yyyy-MM-dd HH:mm"). */
	public static String formatDateTimeLocal(String zone) {
		return LocalDateTime.now(zoneOrUtc(zone)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}

	public static String formatNowInZone(String zone) {
		return formatWithPattern(LocalDateTime.now(zoneOrUtc(zone)), "yyyy-MM-dd HH:mm");
	}

	public static String formatNowInZone(String zone, String pattern) {
		return formatWithPattern(LocalDateTime.now(zoneOrUtc(zone)), pattern);
	}

	public static String formatDateTimeNow(String zone, String pattern) {
		return formatNowInZone(zone, pattern);
	}

	public static String formatWithZone(String zone, String pattern) {
		return formatNowInZone(zone, pattern);
	}

	/** Today (UTC) in the pattern, e.g. "MM-dd". */
	public static String formatToday(String pattern) {
		return formatWithPattern(LocalDateTime.now(ZoneOffset.UTC), pattern);
	}

	public static String getCurrentDate() {
		return nowDate();
	}

	/** A stored UTC time of day in the zone, as "hh:mm AM". */
	public static String formatTimeTo12h(String zone, String time) {
		return showDateValue(FMT_TIME_12H, zone, time);
	}

	public static String formatTimeOfDay(String zone, String time) {
		return showDateValue(FMT_TIME_12H, zone, time);
	}

	/** A stored UTC time of day in the zone, as a time field's value "HH:mm"; "-1" (no time) gives "". */
	public static String formatTimeStr(String zone, String time) {
		return showDateValue(FMT_TIME_24H, zone, time);
	}

	/** A posted date as "yyyy-MM-dd" (typed as such or in the user's pattern); "" when absent or unreadable. */
	public static String getDateParam(HttpServletRequest request, SessionSettings settings, String name) {
		return normalizeDate(settings, request.getParameter(name));
	}

	public static String getDateValue(HttpServletRequest request, SessionSettings settings, String name) {
		return getDateParam(request, settings, name);
	}

	public static String fDate(HttpServletRequest request, SessionSettings settings, String name) {
		return getDateParam(request, settings, name);
	}

	/** A posted date, or date and time (typed in the user's zone, stored as UTC); see postedAsUtc. */
	public static String getDateParamValue(HttpServletRequest request, SessionSettings settings, String name) {
		return postedAsUtc(settings, request.getParameter(name), false);
	}

	/** A posted date and time as UTC "yyyy-MM-dd HH:mm:ss"; now when none was posted. */
	public static String getDateTimeParam(HttpServletRequest request, SessionSettings settings, String name) {
		String v = postedAsUtc(settings, request.getParameter(name), true);
		return v.isEmpty() ? nowTimestamp() : v;
	}

	public static String fDateAndTime(HttpServletRequest request, SessionSettings settings, String name) {
		return postedAsUtc(settings, request.getParameter(name), true);
	}

	/**
	 * A posted date, time of day or both (typed in the user's zone) as stored: "yyyy-MM-dd", UTC
	 * "HH:mm:ss" or UTC "yyyy-MM-dd HH:mm:ss"; "" when absent. dateValueIfPresent reads dates with it.
	 */
	public static String fTime(HttpServletRequest request, SessionSettings settings, String name) {
		return postedAsUtc(settings, request.getParameter(name), false);
	}
	/* ── escaping ── */

	public static String escapeSqlValue(String value) {
		return escapeSqlString(value);
	}

	/** A token from a URL path (version, service, format, key): only letters, digits, '_', '.' and '-' are kept. */
	public static String escapeSqlStringNum(String value) {
		return value == null ? "" : value.replaceAll("[^A-Za-z0-9_.-]", "");
	}

	/** Text for an HTML attribute value or cell. */
	public static String escapeValue(String value) {
		return escapeHtml(value);
	}

	/** Text for XML element content or an attribute value; null gives "". */
	public static String escapeXml(String value) {
		return escapeHtml(value);
	}

	public static String escapeXmlAttr(String value) {
		return escapeHtml(value);
	}

	/** Attributes that stop browsers from filling in or remembering a login or password form. */
	public static String formDisableAttrs() {
		return " autocomplete=\"off\" autocorrect=\"off\" autocapitalize=\"off\" spellcheck=\"false\" ";
	}

	public static String fieldTransalated(SessionSettings settings, String label) {
		return translate(settings, label);
	}

	/* ── request and response ── */

	/** The application's address, e.g. "https://host:8443/app" (the port only when not the scheme's default). */
	public static String getBaseUrl(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		boolean defaultPort = port <= 0 || ("http".equalsIgnoreCase(scheme) && port == 80) || ("https".equalsIgnoreCase(scheme) && port == 443);
		return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
	}

	/** The requested URL with its query string. */
	public static String getFullUrl(HttpServletRequest request) {
		String query = request.getQueryString();
		return request.getRequestURL() + (query == null || query.isEmpty() ? "" : "?" + query);
	}

	public static String getDeviceName(HttpServletRequest request) {
		return parseUserAgent(request);
	}

	public static String getLogPrefix() {
		return daemonPrefix();
	}

	/** Hands the request on to another page of the application (the path, from the web root, may carry a query string). */
	@SneakyThrows
	public static void forwardPage(HttpServletRequest request, HttpServletResponse response, String path) {
		request.getRequestDispatcher(path.startsWith("/") ? path : "/" + path).forward(request, response);
	}

	/** Writes the built page or fragment to the response. */
	@SneakyThrows
	public static void finishResponse(HttpServletResponse response, StringBuilder sb) {
		finishResponse(response.getWriter(), sb);
	}

	public static void finishResponse(PrintWriter out, StringBuilder sb) {
		printBuilder(out, sb);
		out.flush();
	}

	public static void flushToWriter(PrintWriter out, StringBuilder sb) {
		finishResponse(out, sb);
	}

	/** Writes the page through the standard layout for the report mode (see writeOutput). */
	public static void finishResponse(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
			String title, StringBuilder body, int outputType) {
		writeOutput(request, response, db, settings, title, body, outputType);
	}

	/**
	 * Marks the transaction of this request as done, just before it is committed; a page that forwarded
	 * here (with TransactionCommit=false) reads the TransactionSuccess attribute.
	 */
	public static void finishTransaction(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		request.setAttribute("TransactionSuccess", true);
	}

	public static void finishRequest(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		finishTransaction(request, db, settings);
	}

	/** Ends a page whose output has already been written (e.g. a file download): nothing is left to do. */
	public static void finishRequest() {
	}

	/* ── module usage ── */

	/** The module id of a module code such as "33", as the usage log stores it. */
	public static int formatModuleName(String module) {
		return toInt(module == null ? "" : module.trim());
	}

	public static void recordModuleUsage(HttpServletRequest request, SessionSettings settings, DbConnector db, int moduleId) {
		logModuleUsage(request, settings, db, moduleId);
	}



	/* ── request parameters ──
	 * Raw readers (getRequestValue, getRequestParam, getRawParam, getRawParameter,
	 * getRequestParamValue) give the value as posted, or null when the parameter is absent; callers
	 * test them with isNotBlank & co. Text readers give the trimmed value with quotes and backslashes
	 * escaped for SQL, or "" when absent (callers put them straight into quoted SQL). */

	private static String escapedParam(HttpServletRequest request, String name) {
		String v = request.getParameter(name);
		return v == null ? "" : escapeSqlString(v.trim());
	}

	public static String getRequestValue(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getRequestParam(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	/** A posted date and time (in the user's zone) as UTC "yyyy-MM-dd HH:mm:ss"; "" when absent or unreadable. */
	public static String getRequestParam(HttpServletRequest request, SessionSettings settings, String name) {
		return fDateAndTime(request, settings, name);
	}

	public static String getRawParam(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getRawParameter(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getRequestParamValue(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String getRequestString(HttpServletRequest request, String name) {
		return escapedParam(request, name);
	}

	public static String getRequestText(HttpServletRequest request, String name) {
		return escapedParam(request, name);
	}

	public static String getStringParam(HttpServletRequest request, String name) {
		return escapedParam(request, name);
	}

	public static String getStringParamValue(HttpServletRequest request, String name) {
		return escapedParam(request, name);
	}

	public static String getStringValue(HttpServletRequest request, String name) {
		return escapedParam(request, name);
	}

	public static String getStringArg(HttpServletRequest request, String name) {
		return escapedParam(request, name);
	}

	public static String getTextParam(HttpServletRequest request, String name) {
		return escapedParam(request, name);
	}

	/** The trimmed value, unescaped; "" when absent. */
	public static String getTrimmedParam(HttpServletRequest request, String name) {
		String v = request.getParameter(name);
		return v == null ? "" : v.trim();
	}

	/** The password as typed (not trimmed, not escaped); "" when absent. */
	public static String getPasswordParam(HttpServletRequest request, String name) {
		String v = request.getParameter(name);
		return v == null ? "" : v;
	}

	public static int getPositiveIntParam(HttpServletRequest request, String name) {
		return getAbsIntParam(request, name);
	}

	public static int getReportMode(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getRpMode(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getRequestInt(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int intParam(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int intSetting(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int intValueOf(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static int getWarehouseIdParam(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static String getRequestDate(HttpServletRequest request, SessionSettings settings, String name) {
		return getDateParam(request, settings, name);
	}

	public static String getTimeParam(HttpServletRequest request, SessionSettings settings, String name) {
		return fTime(request, settings, name);
	}

	public static String getStartDate(HttpServletRequest request, SessionSettings settings) {
		return startDate(request, settings);
	}

	public static QueryInfo getQueryInfo(HttpServletRequest request, SessionSettings settings) {
		return createPager(request, settings);
	}

	public static String getRequestUri(HttpServletRequest request) {
		return request.getRequestURI();
	}

	public static String getRequestPath(HttpServletRequest request) {
		return getRequestUri(request);
	}

	public static boolean isPostRequest(HttpServletRequest request) {
		return "POST".equalsIgnoreCase(request.getMethod());
	}


	/**
	 * Saves the file uploaded in the multipart field to a temporary file. Returns {the file's own
	 * name, the saved file's path}, or null when the request is not multipart or has no file there.
	 */
	@SneakyThrows
	public static String[] getUploadFiles(HttpServletRequest request, SessionSettings settings, String fieldName) {
		String contentType = request.getContentType();
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			return null;
		}
		Part part = request.getPart(fieldName);
		if (part == null || isBlank(part.getSubmittedFileName())) {
			return null;
		}
		String fileName = new File(part.getSubmittedFileName()).getName();
		File target = File.createTempFile("upload_" + settings.getUserId() + "_", "_" + fileName);
		try (InputStream in = part.getInputStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new String[] {fileName, target.getAbsolutePath()};
	}

	/* ── page and session set-up ── */

	/** Web mode: loads the client's account (its settings and licence state) for the request's URL. */
	public static void initClientSession(HttpServletRequest request, HttpServletResponse response, SessionSettings settings) {
		loadClientProperties(request, response, settings);
	}

	public static void initClientSession(HttpServletRequest request, HttpServletResponse response, SessionSettings settings, DbConnector db) {
		checkSession(request, response, settings, db);
	}

	public static void initPage(HttpServletRequest request, HttpServletResponse response, SessionSettings settings, DbConnector db) {
		checkSession(request, response, settings, db);
	}

	public static void initRequest(HttpServletRequest request, HttpServletResponse response, SessionSettings settings, DbConnector db) {
		checkSession(request, response, settings, db);
	}

	public static void initRequest(HttpServletRequest request, HttpServletResponse response, SessionSettings settings, DbConnector db, int noUI, boolean updateToFactor) {
		checkSession(request, response, settings, db, noUI, updateToFactor);
	}

	// before processing a posted form: CSRF token and duplicate check
	public static void initPage(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void initSettings(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void loadRequestSettings(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void loadSessionSettings(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	/**
	 * At start-up: the settings file is taken from the web application when it has one there; in web
	 * mode it is also the configuration (the licence check supplies it in local mode).
	 */
	public static void initContext(ServletContext context) {
		String real = context.getRealPath("/" + propertiesSource);
		if (real != null && new File(real).isFile()) {
			propertiesSource = real;
		}
		if (isWeb) {
			onlineConfig = new ExtendedProperties().load(propertiesSource);
			config = onlineConfig;
		}
	}

	/** Local mode: requests from the machine itself need no secured connection. */
	public static boolean isSslExempt(HttpServletRequest request) {
		String ip = request.getRemoteAddr();
		return ip != null && (ip.startsWith("127.") || ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1"));
	}

	/** A form stamp for the LastUpdate hidden field: ties one rendered form to one submission. */
	public static long lastUpdateStamp() {
		return System.currentTimeMillis();
	}




	public static String jsonPagingInfo(SessionSettings settings, DbConnector db, QueryInfo info, String query) {
		return buildPageNavJson(settings, db, info, query);
	}

	public static String htmlPagingInfo(SessionSettings settings, DbConnector db, QueryInfo info, String query) {
		return AppHelper.buildPageNavHtml(settings, db, info, query, null);
	}

	public static String labelFor(SessionSettings settings, String label) {
		return translate(settings, label);
	}

	/* ── tests on values ──
	 * Blank: null, or only white space. Empty (for objects): null, blank text, a number equal to 0 or
	 * an empty array. True: Boolean true, a non-zero number, or the text "1", "true", "yes" or "on". */

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static boolean emptyObject(Object o) {
		if (o == null) return true;
		if (o instanceof Number) return ((Number) o).doubleValue() == 0;
		if (o instanceof Object[]) return ((Object[]) o).length == 0;
		return o.toString().trim().isEmpty();
	}

	private static boolean truthy(Object o) {
		if (o == null) return false;
		if (o instanceof Boolean) return (Boolean) o;
		if (o instanceof Number) return ((Number) o).doubleValue() != 0;
		String s = o.toString().trim();
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
	}

	public static boolean isBlank(String s) {
		return blank(s);
	}

	public static boolean isBlankString(String s) {
		return blank(s);
	}

	public static boolean isBlankText(String s) {
		return blank(s);
	}

	public static boolean isBlankValue(String s) {
		return blank(s);
	}

	public static boolean isEmpty(String s) {
		return blank(s);
	}

	public static boolean isEmptyString(String s) {
		return blank(s);
	}

	public static boolean isEmptyText(String s) {
		return blank(s);
	}

	public static boolean isEmptyOrNull(String s) {
		return blank(s);
	}

	public static boolean isEmptyValue(String s) {
		return blank(s);
	}

	public static boolean isEmptyValue(double d) {
		return d == 0;
	}

	public static boolean isEmptyObject(double d) {
		return d == 0;
	}

	public static boolean isEmptyId(int id) {
		return id == 0;
	}

	public static boolean isMissing(double d) {
		return d == 0;
	}

	public static boolean isNotBlank(String s) {
		return !blank(s);
	}

	public static boolean isNotBlank(int[] values) {
		return values != null && values.length > 0;
	}

	public static boolean isNotBlankString(String s) {
		return !blank(s);
	}

	public static boolean isNotBlankText(String s) {
		return !blank(s);
	}

	public static boolean isNonBlank(String s) {
		return !blank(s);
	}

	public static boolean isNonEmpty(String s) {
		return !blank(s);
	}

	public static boolean isNotEmpty(String s) {
		return !blank(s);
	}

	public static boolean isNotEmptyString(String s) {
		return !blank(s);
	}

	public static boolean isNotNullString(String s) {
		return !blank(s);
	}

	public static boolean hasText(String s) {
		return !blank(s);
	}

	public static boolean hasValue(String s) {
		return !blank(s);
	}

	public static boolean hasValue(double d) {
		return d != 0;
	}

	public static boolean isValidId(String id) {
		return !blank(id);
	}

	public static boolean isValidId(int id) {
		return id > 0;
	}

	public static boolean isNotNull(Object o) {
		return !emptyObject(o);
	}

	public static boolean isNotNullObject(Object o) {
		return !emptyObject(o);
	}

	public static boolean isPresent(Object o) {
		return !emptyObject(o);
	}

	public static boolean isSet(Object o) {
		return !emptyObject(o);
	}

	public static boolean isAttributeSet(Object o) {
		return !emptyObject(o);
	}

	public static boolean isTrue(Object o) {
		return truthy(o);
	}

	public static boolean isTrueObject(Object o) {
		return truthy(o);
	}

	public static boolean isTrueValue(Object o) {
		return truthy(o);
	}

	public static boolean isTrueAttribute(Object o) {
		return truthy(o);
	}

	public static boolean isAttributeTrue(Object o) {
		return truthy(o);
	}

	public static boolean isTrueString(String s) {
		return truthy(s);
	}

	/** True when value is blank or equals other (e.g. a form still showing its placeholder text). */
	public static boolean isEmptyOrEquals(String value, String other) {
		return blank(value) || value.equals(other);
	}

	/** Null-safe, case-insensitive comparison. */
	public static boolean isSameText(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Null-safe comparison. */
	public static boolean isSameValue(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Whether the value is one of the array's entries. */
	public static boolean indexOfObject(String value, String[] values) {
		return values != null && Arrays.asList(values).contains(value);
	}

	/** A mobile number (or list of numbers) with at least 10 digits. */
	public static boolean isPhoneLength(String mobile) {
		return mobile != null && mobile.replaceAll("\\D", "").length() >= 10;
	}

	public static boolean isValidPhone(String mobile) {
		return isPhoneLength(mobile);
	}

	/** Whether the URL's server answers within timeoutMillis. */
	public static boolean isUrlReachable(String url, int timeoutMillis, boolean followRedirects) {
		if (blank(url)) return false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setInstanceFollowRedirects(followRedirects);
			connection.setRequestMethod("HEAD");
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/* ── strings, arrays, files ── */

	/** The number of entries (0 for null); only indexes below it are used. */
	public static int lastAllowedIndex(String[] values) {
		return values == null ? 0 : values.length;
	}

	public static int lengthOf(String s) {
		return s == null ? 0 : s.length();
	}

	public static int lengthOf(Object[] values) {
		return values == null ? 0 : values.length;
	}

	public static String joinArray(String separator, String[] values) {
		return values == null ? "" : String.join(separator, values);
	}

	/** The list with every separator replaced by newSeparator ("1:2:3" to "1,2,3"). */
	public static String joinAccessList(String separator, String newSeparator, String list) {
		return list == null ? "" : list.replace(separator, newSeparator);
	}

	/** path under dir, with one separator between them. */
	public static String joinPath(String dir, String path) {
		if (blank(dir)) return path;
		if (dir.endsWith("/") || dir.endsWith(File.separator)) return dir + path;
		return dir + File.separator + path;
	}

	/** The files and folders in the folder, by name; empty when it does not exist. */
	public static List<File> listFiles(String dir) {
		File[] files = new File(dir).listFiles();
		List<File> list = new ArrayList<>();
		if (files != null) {
			list.addAll(Arrays.asList(files));
			list.sort(Comparator.comparing(File::getName));
		}
		return list;
	}

	/** The files (not folders) in the folder and all its subfolders. */
	public static List<File> listFilesRecursive(String dir) {
		List<File> list = new ArrayList<>();
		for (File f : listFiles(dir)) {
			if (f.isDirectory()) {
				list.addAll(listFilesRecursive(f.getPath()));
			} else {
				list.add(f);
			}
		}
		return list;
	}

	/* ── logging ──
	 * Debug lines are printed only in debug mode (settings.appDebugMode); errors always. */

	public static void logDebug(SessionSettings settings, Object message) {
		logStatus(settings, message);
	}

	public static void logDebugMessage(SessionSettings settings, Object message) {
		logStatus(settings, message);
	}

	public static void logMessage(SessionSettings settings, Object message) {
		logStatus(settings, message);
	}

	public static void logMessage(String message, SessionSettings settings) {
		logStatus(settings, message);
	}

	/** Appends the line to the log file (the scheduler's); to System.out when there is none. */
	public static void logMessage(String message, String logFile) {
		if (!blank(logFile)) {
			try (FileWriter writer = new FileWriter(logFile, true)) {
				writer.write(message + System.lineSeparator());
				return;
			} catch (IOException e) {
				// fall back to System.out
			}
		}
		System.out.println(message);
	}

	/** A server status line, always printed. */
	public static void sendSystemOut(String message, SessionSettings settings) {
		System.out.println(message);
	}

	public static void logError(SessionSettings settings, Object message) {
		System.out.println(DbConnector.getTimestamp() + " ERROR client " + settings.getClientId() + " user " + settings.getUserId() + ": " + message);
	}

	public static void logErrorMessage(SessionSettings settings, Object message) {
		logError(settings, message);
	}

	public static void logError(Exception ex, SessionSettings settings) {
		logException(ex, settings);
	}

	public static void logError(String query, SessionSettings settings, String servletInfo, String message) {
		logQueryError(query, settings, servletInfo, message);
	}

	public static void logErrorMessage(String query, SessionSettings settings, String servletInfo, String message) {
		logQueryError(query, settings, servletInfo, message);
	}

	public static void logException(Exception ex, SessionSettings settings) {
		logExceptionNamed(ex, settings, settings.getClientId() + "-" + settings.getUserId());
	}

	/** One line with the name and the exception; the stack trace too in debug mode. */
	public static void logExceptionNamed(Exception ex, SessionSettings settings, String name) {
		System.out.println(DbConnector.getTimestamp() + " EXCEPTION [" + name + "] " + ex);
		if (settings != null && settings.appDebugMode) {
			ex.printStackTrace(System.out);
		}
	}


	/** At the end of a request: ends the request's database work (see outputText). */
	public static void logActivity(HttpServletRequest request, DbConnector db, String name) {
		outputText(request, db, name);
	}



	private static final SecureRandom RANDOM = new SecureRandom();
	private static final DateTimeFormatter SQL_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter SQL_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/* ── request parameters ──
	 * Raw readers (paramValue, paramOf, readParamOrNull, requestParam) give the value as posted, or null
	 * when the parameter is absent. Text readers give the trimmed value with quotes and backslashes
	 * escaped for SQL, or "" when absent; readParamValue gives the trimmed value unescaped. Number
	 * readers give 0 for a missing or unparsable value. */

	private static String cleanParamValue(HttpServletRequest request, String name) {
		return escapeSqlString(getTrimmedParam(request, name));
	}

	public static String paramValue(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String paramOf(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String requestParam(HttpServletRequest request, String name) {
		return request.getParameter(name);
	}

	public static String readParamOrNull(HttpServletRequest request, String name) {
		String v = request.getParameter(name);
		return v == null ? null : v.trim();
	}

	public static String readParamValue(HttpServletRequest request, String name) {
		return getTrimmedParam(request, name);
	}

	public static String paramText(HttpServletRequest request, String name) {
		return cleanParamValue(request, name);
	}

	public static String readParam(HttpServletRequest request, String name) {
		return cleanParamValue(request, name);
	}

	public static String readParamText(HttpServletRequest request, String name) {
		return cleanParamValue(request, name);
	}

	public static String readString(HttpServletRequest request, String name) {
		return cleanParamValue(request, name);
	}

	public static String readStringParam(HttpServletRequest request, String name) {
		return cleanParamValue(request, name);
	}

	public static String requestString(HttpServletRequest request, String name) {
		return cleanParamValue(request, name);
	}

	public static String requestText(HttpServletRequest request, String name) {
		return cleanParamValue(request, name);
	}

	public static String requestValue(HttpServletRequest request, String name) {
		return cleanParamValue(request, name);
	}

	/** The text parameter cut to at most maxLength characters (before escaping). */
	public static String readLimitedParam(HttpServletRequest request, String name, int maxLength) {
		String v = getTrimmedParam(request, name);
		if (v.length() > maxLength) v = v.substring(0, maxLength);
		return escapeSqlString(v);
	}

	public static int parseIntParam(HttpServletRequest request, String name) {
		return toIntLenient(request.getParameter(name));
	}

	public static int readInt(HttpServletRequest request, String name) {
		return toIntLenient(request.getParameter(name));
	}

	public static int readIntParam(HttpServletRequest request, String name) {
		return toIntLenient(request.getParameter(name));
	}

	public static int readIntParamOrZero(HttpServletRequest request, String name) {
		return toIntLenient(request.getParameter(name));
	}

	public static int parseIntParameter(HttpServletRequest request, String name) {
		return toIntLenient(request.getParameter(name));
	}

	public static int requestIntValue(HttpServletRequest request, String name) {
		return toIntLenient(request.getParameter(name));
	}

	public static double readDouble(HttpServletRequest request, String name) {
		return toDoubleLenient(request.getParameter(name), false);
	}

	public static double readDoubleParam(HttpServletRequest request, String name) {
		return toDoubleLenient(request.getParameter(name), false);
	}

	/* ── number parsing: 0 for null, blank or unparsable text ── */

	/** Parses an int; a decimal value is truncated ("12.7" gives 12). */
	private static int toIntLenient(String s) {
		if (s == null) return 0;
		s = s.trim();
		if (s.isEmpty()) return 0;
		try {
			return Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/** Parses a double; with stripGrouping, thousands separators, spaces and currency signs are dropped first. */
	private static double toDoubleLenient(String s, boolean stripGrouping) {
		if (s == null) return 0;
		s = stripGrouping ? s.replaceAll("[^0-9.eE+-]", "") : s.trim();
		if (s.isEmpty()) return 0;
		try {
			double d = Double.parseDouble(s);
			return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int parseIntParam(String value) {
		return toIntLenient(value);
	}

	public static int parseIntValue(String value) {
		return toIntLenient(value);
	}

	public static int parseIntSafe(String value) {
		return toIntLenient(value);
	}

	public static int parseIntOrZero(String value) {
		return toIntLenient(value);
	}

	public static int parseIdInt(String value) {
		return toIntLenient(value);
	}

	/** Parses an int after dropping every character that cannot belong to a number ("1,200 " gives 1200). */
	public static int parseIntStripped(String value) {
		return value == null ? 0 : toIntLenient(value.replaceAll("[^0-9.-]", ""));
	}

	public static long parseLongValue(String value) {
		if (value == null) return 0;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return (long) toDoubleLenient(value, false);
		}
	}

	/** Parses the leading number of the text, so a version like "120.0.6099" gives 120.0. */
	public static float parseFloatValue(String value) {
		if (value == null) return 0;
		java.util.regex.Matcher m = Pattern.compile("^\\s*[+-]?(\\d+(\\.\\d*)?|\\.\\d+)").matcher(value);
		return m.find() ? (float) toDoubleLenient(m.group(), false) : 0;
	}

	public static double parseDouble(String value) {
		return toDoubleLenient(value, false);
	}

	public static double parseDoubleSafe(String value) {
		return toDoubleLenient(value, false);
	}

	public static double parseDoubleValue(String value) {
		return toDoubleLenient(value, false);
	}

	/** An amount as typed or displayed: grouping commas, spaces and currency signs are ignored. */
	public static double parseAmount(String value) {
		return toDoubleLenient(value, true);
	}

	/** A minute field of a schedule (0-59); anything else gives Integer.MIN_VALUE, which matches no minute. */
	public static int parseMinuteValue(String value) {
		if (value == null) return Integer.MIN_VALUE;
		try {
			int m = Integer.parseInt(value.trim());
			return (m >= 0 && m <= 59) ? m : Integer.MIN_VALUE;
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	/* ── text helpers ── */

	public static boolean notEmpty(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/** Strips every leading occurrence of c. */
	public static String removeLeading(String value, char c) {
		if (value == null) return "";
		int i = 0;
		while (i < value.length() && value.charAt(i) == c) i++;
		return value.substring(i);
	}

	/** Strips every trailing occurrence of c. */
	public static String removeTrailing(String value, char c) {
		if (value == null) return "";
		int i = value.length();
		while (i > 0 && value.charAt(i - 1) == c) i--;
		return value.substring(0, i);
	}

	/** Literal (not regex) replacement; argument order is search, replacement, text. A null text gives "". */
	public static String replaceAllIn(String search, String replacement, String text) {
		if (text == null) return "";
		if (search == null || search.isEmpty()) return text;
		return text.replace(search, replacement == null ? "" : replacement);
	}

	public static String replaceText(String search, String replacement, String text) {
		return replaceAllIn(search, replacement, text);
	}

	/** Collapses runs of whitespace to one space and trims, e.g. for "Title  First Last". */
	public static String normalizeName(String name) {
		return name == null ? "" : name.trim().replaceAll("\\s+", " ");
	}

	/** Item rows posted by the browser: line endings unified to "\n", surrounding blank space removed. */
	public static String normalizeItems(String items) {
		if (items == null) return "";
		return items.replace("\r\n", "\n").replace('\r', '\n').trim();
	}

	/** Keeps letters, digits, underscores and spaces of a header cell, trimmed. */
	public static String sanitizeColumnName(String name) {
		return name == null ? "" : name.replaceAll("[^A-Za-z0-9_ ]", "").trim();
	}

	/** Literal split (like PHP explode); a null text gives an empty array, trailing empty parts are dropped. */
	public static String[] splitBy(String delimiter, String text) {
		if (text == null) return new String[0];
		return text.split(Pattern.quote(delimiter));
	}

	public static String[] splitOn(String delimiter, String text) {
		return splitBy(delimiter, text);
	}

	public static String[] splitValues(String delimiter, String text) {
		return splitBy(delimiter, text);
	}

	/** The path info split on "/": "/abc/def" gives ["", "abc", "def"]; none gives an empty array. */
	public static String[] splitPathInfo(HttpServletRequest request) {
		String info = request.getPathInfo();
		return info == null ? new String[0] : info.split("/");
	}

	public static int sizeOf(String[] values) {
		return values == null ? 0 : values.length;
	}

	/* ── dates and times (UTC, the zone the database rows are stored in) ── */

	public static String now() {
		return DbConnector.getTimestamp();
	}

	public static String nowTimestamp() {
		return LocalDateTime.now(Clock.systemUTC()).format(SQL_DATETIME);
	}

	public static String nowDate() {
		return LocalDate.now(Clock.systemUTC()).format(SQL_DATE);
	}

	public static String nowDateString() {
		return LocalDate.now(Clock.systemUTC()).format(SQL_DATE);
	}

	public static String nowTimeString() {
		return LocalTime.now(Clock.systemUTC()).format(SQL_TIME);
	}

	public static long nowEpochSeconds() {
		return Instant.now().getEpochSecond();
	}

	/**
	 * A stored UTC "yyyy-MM-dd HH:mm:ss" value shown in the zone offset (e.g. "+01:00"); a value that
	 * does not parse (such as the "-1" placeholder) is returned unchanged.
	 */
	public static String parseDateTimeLocal(String timeZoneOffset, String value) {
		if (value == null) return "";
		try {
			String v = value.trim();
			if (v.length() > 19) v = v.substring(0, 19);
			LocalDateTime utc = LocalDateTime.parse(v.replace('T', ' '), SQL_DATETIME);
			ZoneOffset zone = ZoneOffset.of(timeZoneOffset == null || timeZoneOffset.isBlank() ? "+00:00" : timeZoneOffset.trim());
			return utc.atOffset(ZoneOffset.UTC).withOffsetSameInstant(zone).toLocalDateTime().format(SQL_DATETIME);
		} catch (RuntimeException e) {
			return value;
		}
	}

	/**
	 * A posted date as "yyyy-MM-dd": accepted as such or in the user's date format; "" when it does
	 * not parse.
	 */
	public static String normalizeDate(SessionSettings settings, String value) {
		if (value == null) return "";
		String v = value.trim();
		if (v.isEmpty()) return "";
		if (v.length() > 10 && v.charAt(4) == '-') v = v.substring(0, 10);
		try {
			return LocalDate.parse(v, SQL_DATE).format(SQL_DATE);
		} catch (RuntimeException e) {
			// not ISO: try the user's format
		}
		try {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(settings.getDateFormat());
			f.setLenient(false);
			return new java.text.SimpleDateFormat("yyyy-MM-dd").format(f.parse(v));
		} catch (Exception e) {
			return "";
		}
	}

	public static String normalizeDateValue(SessionSettings settings, String value) {
		return normalizeDate(settings, value);
	}

	/* ── random values ── */

	private static String randomChars(String alphabet, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		return sb.toString();
	}

	/** n random digits; the first is never 0, so the code keeps its length as a number. */
	public static String randomDigits(int length) {
		if (length <= 0) return "";
		return (char) ('1' + RANDOM.nextInt(9)) + randomChars("0123456789", length - 1);
	}

	/** n random lowercase hex characters. */
	public static String randomHash(int length) {
		return randomChars("0123456789abcdef", length);
	}

	public static String randomString(int length) {
		return Base64Util.randomString(length);
	}

	/** A name-safe unique token (letters and digits): time in base 36 plus random characters. */
	public static String randomToken() {
		return Long.toString(System.currentTimeMillis(), 36) + randomChars("abcdefghijklmnopqrstuvwxyz0123456789", 6);
	}

	public static String randomSuffix() {
		return randomToken();
	}

	/* ── digests ── */

	private static String hexDigest(String algorithm, String value) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lowercase hex MD5 of the UTF-8 text. */
	public static String md5(String value) {
		return hexDigest("MD5", value);
	}

	/** Lowercase hex SHA-1 of the UTF-8 text. */
	public static String sha1Hex(String value) {
		return hexDigest("SHA-1", value);
	}

	/* ── output ── */

	public static void printString(PrintWriter out, String text) {
		out.print(text);
	}

	public static void printText(PrintWriter out, String text) {
		out.print(text);
	}

	public static void printMessage(PrintWriter out, String text) {
		out.print(text);
	}

	public static void printObject(PrintWriter out, Object value) {
		out.print(value);
	}

	public static void printLine(PrintWriter out, String text) {
		out.println(text);
	}

	public static void printBuilder(PrintWriter out, StringBuilder sb) {
		out.append(sb);
	}

	public static void printStackToBuilder(Throwable e, StringBuilder sb) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		sb.append(sw);
	}

	/** Sets one header from a "Name: value" line. */
	public static void setHeaderFromLine(HttpServletResponse response, String line) {
		int i = line.indexOf(':');
		if (i <= 0) return;
		response.setHeader(line.substring(0, i).trim(), line.substring(i + 1).trim());
	}

	// Same-signature entry points for calls qualified as WebUtils.x; the implementations live lower in the chain.



	/** The hidden field a search form's validator fills (name, value and attribute pairs). */
	public static void searchBox(StringBuilder sb, SessionSettings settings, String name, String value, String[] attributes) {
		appendHiddenField(sb, settings, name, value, attributes);
	}

	/* ── forms and paging ── */

	public static void openDataEntryForm(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		dataEntryFormStart(sb, settings, formId, attributes);
	}

	public static void popupSearchBox(StringBuilder sb, SessionSettings settings, String popupName, String popupId, String action) {
		popupSearchFormNoTitle(sb, settings, popupName, popupId, action);
	}

	public static void searchFormFooter(StringBuilder sb, SessionSettings settings) {
		popupSearchFormEnd(sb, settings);
	}

	public static String pageNavigation(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery, String paginateCallback) {
		return AppHelper.buildPageNavHtml(settings, conn, pager, totalsquery, paginateCallback);
	}

	/** The page selector, submitting its own form (through the form's handlers) on change. */
	public static String pageSelect(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery) {
		return AppHelper.pageSelect(settings, conn, pager, totalsquery, "$(this).closest('form').submit();");
	}

	/* ── form submission guard (see BaseCacheWriter.checkDuplicateSubmission / logFormSubmission) ── */

	// before processing: CSRF token and duplicate check
	public static void prepareRequest(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void prepareSession(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void refreshSession(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void refreshSettings(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	// after processing: the submission is logged so that a resubmit is refused
	public static void prepareCommit(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		logFormSubmission(request, db, settings);
	}

	public static void recordAction(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		logFormSubmission(request, db, settings);
	}

	public static void recordChange(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		logFormSubmission(request, db, settings);
	}

	public static void recordFormSubmission(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		logFormSubmission(request, db, settings);
	}

	public static void recordRequest(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		logFormSubmission(request, db, settings);
	}

	public static void recordSubmission(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		logFormSubmission(request, db, settings);
	}

	public static void logSubmission(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		logFormSubmission(request, db, settings);
	}

	/**
	 * Refuses an already processed form (without the CSRF check) and logs this one. Callers use it
	 * both before and after their work.
	 */
	public static void saveSettings(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkDuplicateSubmission(request, db, settings, false);
		logFormSubmission(request, db, settings);
	}

	/* ── error and status logging ── */

	/**
	 * Prints the failure with its servlet, client, user and query to System.out and puts the message
	 * in the footer (error) buffer shown to the user; the query is shown there only in debug mode.
	 */
	private static void logSqlProblem(Object query, Throwable ex, SessionSettings settings, String servletInfo, String message) {
		String msg = message != null ? message : (ex != null ? ex.getMessage() : "");
		// some callers pass the connection instead of its last query; only query text is shown
		String sql = query instanceof String ? (String) query : "";
		System.out.println(DbConnector.getTimestamp() + " ERROR [" + servletInfo + "] client " + settings.getClientId()
				+ " user " + settings.getUserId() + ": " + msg + "\n SQL: " + sql);
		if (ex != null && settings.appDebugMode) ex.printStackTrace(System.out);
		settings.appendFooterBuffer(translate(settings, "The operation failed") + ": " + msg
				+ (settings.appDebugMode && !sql.isEmpty() ? " <br/>SQL: " + sql : ""));
	}

	public static void logSqlError(Object query, Throwable ex, SessionSettings settings, String servletInfo) {
		logSqlProblem(query, ex, settings, servletInfo, null);
	}

	public static void logSqlErrorNamed(Object query, Throwable ex, SessionSettings settings, String servletInfo) {
		logSqlProblem(query, ex, settings, servletInfo, null);
	}

	public static void logSqlErrorWith(Object query, Throwable ex, SessionSettings settings, String servletInfo) {
		logSqlProblem(query, ex, settings, servletInfo, null);
	}

	public static void logSqlFailure(Object query, Throwable ex, SessionSettings settings, String servletInfo) {
		logSqlProblem(query, ex, settings, servletInfo, null);
	}

	public static void logServletSqlError(Object query, Throwable ex, SessionSettings settings, String servletInfo) {
		logSqlProblem(query, ex, settings, servletInfo, null);
	}

	public static void reportSqlError(Object query, Throwable ex, SessionSettings settings, String servletInfo) {
		logSqlProblem(query, ex, settings, servletInfo, null);
	}

	public static void logQueryError(Object query, Throwable ex, SessionSettings settings, String servletInfo) {
		logSqlProblem(query, ex, settings, servletInfo, null);
	}

	public static void logQueryError(Object query, SessionSettings settings, String servletInfo, String message) {
		logSqlProblem(query, null, settings, servletInfo, message);
	}

	public static void logOtherError(Object query, SessionSettings settings, String servletInfo, String message) {
		logSqlProblem(query, null, settings, servletInfo, message);
	}

	/** A progress line, printed in debug mode only. */
	public static void logStatus(SessionSettings settings, Object message) {
		if (settings.appDebugMode) System.out.println(DbConnector.getTimestamp() + " " + message);
	}

	/** Rethrows any throwable unchecked: {@code throw sneakyRethrow(t);} */
	public static RuntimeException sneakyRethrow(Throwable t) {
		return Lombok.sneakyThrow(t);
	}

	/* ── paths, files, connections, background work ── */

	/** The real path of a path inside the web application; the path itself when it has none. */
	public static String resolvePath(ServletContext context, String path) {
		String real = context.getRealPath(path);
		return real != null ? real : path;
	}

	public static String resolveContextPath(ServletContext context, String path) {
		return resolvePath(context, path);
	}

	/** name inside the directory dir; just name when dir is blank. */
	public static String resolveLogPath(String dir, String name) {
		if (dir == null || dir.isBlank()) return name;
		return removeTrailing(removeTrailing(dir, '/'), File.separatorChar) + File.separator + name;
	}

	/** The file's UTF-8 text, or "" when it cannot be read. */
	public static String readFileOrEmpty(String path) {
		try {
			return Files.readString(new File(path).toPath(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	/** A new connector to the database named by the settings' DBHost, DBPort and DBName properties. */
	public static DbConnector openConnection(SessionSettings settings) {
		String database = settings.appProperties.getProperty("DBName");
		return new DbConnector(settings.appProperties.getProperty("DBHost"), settings.appProperties.getProperty("DBPort"),
				database == null ? "" : database, Integer.toString(settings.getClientId()));
	}

	/**
	 * The device description SessionSettings.parseDeviceInfo reads, "browser:version-form-os" (e.g.
	 * "Chrome:120.0-Desktop-Windows"), taken from the User-Agent header.
	 */
	public static String parseUserAgent(HttpServletRequest request) {
		String ua = request.getHeader("User-Agent");
		if (ua == null) ua = "";
		String[][] browsers = { { "Edg/", "Edge" }, { "OPR/", "Opera" }, { "Firefox/", "Firefox" }, { "Chrome/", "Chrome" },
				{ "Version/", "Safari" }, { "MSIE ", "IE" }, { "rv:", "IE" } };
		String browser = "Unknown";
		String version = "0";
		for (String[] b : browsers) {
			int i = ua.indexOf(b[0]);
			if (i >= 0 && (!b[1].equals("IE") || ua.contains("MSIE") || ua.contains("Trident"))) {
				browser = b[1];
				java.util.regex.Matcher m = Pattern.compile("^\\d+(\\.\\d+)?").matcher(ua.substring(i + b[0].length()));
				if (m.find()) version = m.group();
				break;
			}
		}
		String os = ua.contains("Windows") ? "Windows" : ua.contains("Android") ? "Android"
				: (ua.contains("iPhone") || ua.contains("iPad")) ? "iOS" : ua.contains("Mac OS") ? "Mac"
				: ua.contains("Linux") ? "Linux" : "Unknown";
		String form = (ua.contains("Mobi") || ua.contains("Android") || ua.contains("iPhone")) ? "Mobile" : "Desktop";
		return browser + ":" + version + "-" + form + "-" + os;
	}

	/** Runs the task on the shared executor, or on a new thread when there is none. */
	public static void runLater(Runnable task) {
		if (HtmlPageBase.executor != null && !HtmlPageBase.executor.isShutdown()) {
			HtmlPageBase.executor.execute(task);
		} else {
			new Thread(task).start();
		}
	}

	/** Runs the task after the given number of seconds. */
	public static void runDelayed(Runnable task, int delaySeconds) {
		if (HtmlPageBase.executor != null && !HtmlPageBase.executor.isShutdown()) {
			HtmlPageBase.executor.schedule(task, delaySeconds, TimeUnit.SECONDS);
		} else {
			new Thread(() -> {
				try {
					Thread.sleep(delaySeconds * 1000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				task.run();
			}).start();
		}
	}

	/* ── mail ──
	 * Common arguments: sendUsing 0 sends with the company's mail account, 1 with the user's own;
	 * attachments are file paths (a String[] holds label/path pairs); throwOnFailure turns a failed send
	 * into a ConnectionException; debug prints the SMTP dialogue; provider is a MailSender preset (0 for
	 * the host and port in the settings); out, when given, receives the outcome. */

	private static boolean mailDelivery(DbConnector db, SessionSettings settings, int sendUsing, String to, String subject, String body,
			List<String> attachments, boolean throwOnFailure, boolean debug, int provider, StringBuilder out) {
		String error;
		MailSender mail = new MailSender();
		mail.debug = debug;
		if (debug) mail.debugOut = System.out;
		try {
			if (provider > 0) {
				mail.applyPreset(provider);
			} else {
				mail.setHost(settings.getMailHost());
				mail.setPort(settings.getMailPort());
				mail.setUseSsl(settings.getMailUseSSL() == 1);
				mail.setUseAuth(true);
			}
			String user = sendUsing == 1 ? settings.getUMailUserName() : settings.getMailUserName();
			String password = sendUsing == 1 ? settings.getUMailPassword() : settings.getMailPassword();
			String from = normalizeName(String.valueOf(settings.getCompanyName()).replace("&and;", "&").replace("&", ""));
			if (provider == 5) {
				mail.setUsername("mailservice@mailer.example");
				mail.setFrom(from + "<mailservice@mailer.example>");
			} else {
				mail.setUsername(user);
				mail.setPassword(password);
				mail.setFrom(from + "<" + user + ">");
			}
			if (user != null && !user.isBlank()) {
				mail.setReplyTo(from + "<" + user + ">");
				if (settings.isBCCAllMailToUserName()) mail.setBcc(user);
			}
			mail.addHeader("X-Mailer", settings.appName + " " + settings.version + "." + settings.build);
			mail.setTo(to);
			mail.setSubject(subject);
			mail.setHtml(body);
			if (attachments != null) {
				for (String path : attachments) mail.addAttachment(path);
			}
			if (mail.testConnection() && mail.send()) {
				if (out != null) out.append("Mail sent to ").append(to).append("\n");
				return true;
			}
			error = mail.lastError;
		} catch (Exception e) {
			error = e.getMessage();
			if (debug) e.printStackTrace(System.out);
		}
		if (out != null) out.append("Mail to ").append(to).append(" failed: ").append(error).append("\n");
		if (throwOnFailure) throw Lombok.sneakyThrow(new ConnectionException("Mail to " + to + " could not be sent: " + error));
		return false;
	}

	/** The paths of label/path pairs: {"File Attachment", "/tmp/x.pdf"} gives ["/tmp/x.pdf"]. */
	private static List<String> attachmentPaths(String[] pairs) {
		if (pairs == null) return null;
		List<String> paths = new ArrayList<>();
		for (int i = 1; i < pairs.length; i += 2) paths.add(pairs[i]);
		return paths;
	}

	/** Attachment list entries: a path, a File, or a label/path pair. */
	private static List<String> attachmentPaths(List<?> items) {
		if (items == null) return null;
		List<String> paths = new ArrayList<>();
		for (Object item : items) {
			if (item instanceof String[] pair) {
				if (pair.length > 0) paths.add(pair[pair.length - 1]);
			} else if (item instanceof File file) {
				paths.add(file.getPath());
			} else if (item != null) {
				paths.add(item.toString());
			}
		}
		return paths;
	}

	private static void logMailAttempt(SessionSettings settings, String to, String subject, boolean sent, StringBuilder out) {
		String line = DbConnector.getTimestamp() + " MAIL " + (sent ? "SENT" : "FAILED") + " to " + to + " : " + subject;
		System.out.println(line);
		if (out != null) out.append(line).append("\n");
	}

	public static boolean sendMail(DbConnector db, SessionSettings settings, int sendUsing, String to, String subject, String body,
			String[] attachments, boolean throwOnFailure, boolean debug, StringBuilder out) {
		return mailDelivery(db, settings, sendUsing, to, subject, body, attachmentPaths(attachments), throwOnFailure, debug, settings.getMailProvider(), out);
	}

	public static boolean sendMailLogged(DbConnector db, SessionSettings settings, int sendUsing, String to, String subject, String body,
			String[] attachments, boolean throwOnFailure, boolean debug, StringBuilder out) {
		boolean sent = false;
		try {
			sent = mailDelivery(db, settings, sendUsing, to, subject, body, attachmentPaths(attachments), throwOnFailure, debug, settings.getMailProvider(), out);
			return sent;
		} finally {
			logMailAttempt(settings, to, subject, sent, out);
		}
	}

	public static boolean sendMailCore(DbConnector db, SessionSettings settings, int sendUsing, String to, String subject, String body,
			List<?> attachments, boolean throwOnFailure, boolean debug, int provider, StringBuilder out) {
		return mailDelivery(db, settings, sendUsing, to, subject, body, attachmentPaths(attachments), throwOnFailure, debug, provider, out);
	}

	public static boolean sendAndLogMail(DbConnector db, SessionSettings settings, int sendUsing, String to, String subject, String body,
			String[] attachments, boolean throwOnFailure, boolean debug, int provider, StringBuilder out) {
		boolean sent = false;
		try {
			sent = mailDelivery(db, settings, sendUsing, to, subject, body, attachmentPaths(attachments), throwOnFailure, debug, provider, out);
			return sent;
		} finally {
			logMailAttempt(settings, to, subject, sent, out);
		}
	}

	public static boolean sendMailIndexed(DbConnector db, SessionSettings settings, int sendUsing, String to, String subject, String body,
			String[] attachments, boolean throwOnFailure) {
		return mailDelivery(db, settings, sendUsing, to, subject, body, attachmentPaths(attachments), throwOnFailure, false, settings.getMailProvider(), null);
	}

	/* ── SMS ──
	 * The SMSAPIURL setting is the gateway URL with [MOBILE], [SENDER] and [MESSAGE] in place of the
	 * values; with SMSMultiple set, all numbers go in one request, comma-separated. */

	private static boolean smsRequest(String apiUrl, String mobile, String sender, String message, int timeoutMillis) throws IOException {
		String url = apiUrl.trim()
				.replace("[MOBILE]", URLEncoder.encode(mobile, StandardCharsets.UTF_8))
				.replace("[SENDER]", URLEncoder.encode(sender == null ? "" : sender, StandardCharsets.UTF_8))
				.replace("[MESSAGE]", URLEncoder.encode(message == null ? "" : message, StandardCharsets.UTF_8));
		HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
		try {
			con.setConnectTimeout(timeoutMillis);
			con.setReadTimeout(timeoutMillis);
			int code = con.getResponseCode();
			return code >= 200 && code < 300;
		} finally {
			con.disconnect();
		}
	}

	public static boolean sendSMS(SessionSettings settings, String[] numbers, String sender, String message, boolean throwOnFailure,
			boolean debug, StringBuilder out) {
		String apiUrl = settings.getSettingString("SMSAPIURL");
		String error = null;
		List<String> targets = new ArrayList<>();
		if (numbers != null) {
			for (String n : numbers) {
				if (n != null && !n.trim().isEmpty()) targets.add(n.trim());
			}
		}
		if (apiUrl == null || apiUrl.isBlank()) {
			error = "SMS API URL not set";
		} else if (targets.isEmpty()) {
			error = "no mobile number";
		} else {
			List<String> batches = settings.getSettingInt("SMSMultiple") == 1 ? List.of(String.join(",", targets)) : targets;
			for (String mobile : batches) {
				try {
					if (debug) System.out.println("SMS to " + mobile + ": " + message);
					if (!smsRequest(apiUrl, mobile, sender, message, 15000)) error = "gateway refused the SMS to " + mobile;
				} catch (IOException | RuntimeException e) {
					error = "SMS to " + mobile + " failed: " + e.getMessage();
					if (debug) e.printStackTrace(System.out);
				}
			}
		}
		if (out != null) out.append(error == null ? "SMS sent\n" : error + "\n");
		if (error != null && throwOnFailure) throw Lombok.sneakyThrow(new ConnectionException(error));
		return error == null;
	}

	/** One SMS (or several, comma-separated numbers); failures are printed, not thrown. */
	public static boolean sendSms(SessionSettings settings, String mobile, String sender, String message) {
		boolean sent = sendSMS(settings, mobile == null ? null : mobile.split(","), sender, message, false, false, null);
		if (!sent) System.out.println(DbConnector.getTimestamp() + " SMS to " + mobile + " failed");
		return sent;
	}

	/** Sends the SMS on a background thread with the configured sender. */
	public static void sendSmsBackground(SessionSettings settings, String mobile, String message) {
		runLater(new SmsTask(settings, mobile, message));
	}



	// ---------------------------------------------------------------- translation


	public static String translateText(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	public static String translateWord(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	public static String translatePhrase(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	public static String translatePlain(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	public static String translateString(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	public static String translateRaw(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	public static String translateKey(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	public static String translateMessage(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	public static String translateOrDefault(SessionSettings settings, String text) {
		return translate(settings, text);
	}

	/** Screen labels: the plain translation (the three-argument form adds printout extras). */
	public static String translateLabel(SessionSettings settings, String label) {
		return translate(settings, label);
	}

	/** Text for activity logs; settings values may come in as plain objects. */
	public static String translateForLog(SessionSettings settings, Object text) {
		return translate(settings, text == null ? null : text.toString());
	}

	// ---------------------------------------------------------------- strings and values

	/** value, or fallback when value is blank. */
	public static String valueOrDefault(String value, String fallback) {
		return isNotBlank(value) ? value : fallback;
	}

	/** Substring from begin to end, with end cut back to the length of the text. */
	public static String substringRange(String text, int begin, int end) {
		if (text == null) return "";
		int stop = Math.min(end, text.length());
		int start = Math.max(0, begin);
		return start >= stop ? "" : text.substring(start, stop);
	}

	/** Removes every leading occurrence of c. */
	public static String trimLeadingChar(String text, char c) {
		return removeLeading(text, c);
	}

	/** Removes every trailing occurrence of c. */
	public static String trimTrailingChar(String text, char c) {
		return removeTrailing(text, c);
	}

	public static String trimTrailing(String text, char c) {
		return trimTrailingChar(text, c);
	}

	public static String trimLastComma(String text, char c) {
		return trimTrailingChar(text, c);
	}

	/** Removes c from both ends. */
	public static String trimChar(String text, char c) {
		return trimTrailingChar(trimLeadingChar(text, c), c);
	}

	/** Trimmed text; null gives an empty string. */
	public static String trimString(String text) {
		return text == null ? "" : text.trim();
	}

	public static String trimValue(String text) {
		return trimString(text);
	}

	/** Drops the rows of a report table that are null or hold no value in any cell. */
	public static String[][] trimTable(String[][] table) {
		if (table == null) return null;
		List<String[]> rows = new ArrayList<>();
		for (String[] row : table) {
			if (row == null) continue;
			boolean empty = true;
			for (String cell : row) {
				if (cell != null && !cell.isEmpty()) {
					empty = false;
					break;
				}
			}
			if (!empty) rows.add(row);
		}
		return rows.toArray(new String[0][]);
	}

	public static String[][] trimRows(String[][] table) {
		return trimTable(table);
	}

	public static String[][] trimTableRows(String[][] table) {
		return trimTable(table);
	}

	/** Lenient int: numbers keep their int value, text is parsed after trimming, anything else gives 0. */
	public static int toInt(Object value) {
		if (value == null) return 0;
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** True for "true" (any case) or "1". */
	public static boolean toBool(String value) {
		if (value == null) return false;
		String v = value.trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}

	/** A boolean as the script literal true/false. */
	public static String toSafeValue(boolean value) {
		return String.valueOf(value);
	}

	public static String stringParam(HttpServletRequest request, String name) {
		return getStringParam(request, name);
	}

	// ---------------------------------------------------------------- dates and times





	/** Today's server date as yyyy-MM-dd. */
	public static String todayDate() {
		return LocalDate.now().toString();
	}

	/** Today's date (yyyy-MM-dd) in the given zone or offset, e.g. "+01:00"; UTC when it cannot be read. */
	public static String todayInZone(String zone) {
		ZoneId id;
		try {
			id = ZoneId.of(zone);
		} catch (Exception e) {
			id = ZoneOffset.UTC;
		}
		return LocalDate.now(id).toString();
	}

	/** Seconds since the epoch. */
	public static long unixTime() {
		return System.currentTimeMillis() / 1000;
	}

	/** "[yyyy-MM-dd HH:mm:ss] " of now, to start a log line. */
	public static String timestampPrefix() {
		return "[" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "] ";
	}

	// ---------------------------------------------------------------- request flow

	/** Ends the servlet's work: BaseServlet catches the StateException without output. */
	public static void throwServletFinished() {
		throw unchecked(new StateException("Servlet finished"));
	}

	/** Rethrows a checked exception without declaring it, as lombok's SneakyThrows does elsewhere. */
	private static RuntimeException unchecked(Throwable e) {
		WebUtils.<RuntimeException>throwAs(e);
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwAs(Throwable e) throws T {
		throw (T) e;
	}

	/** CSRF and duplicate-submission check before a form submission is processed. */
	public static void validateRequest(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void validateSession(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void verifyCsrfToken(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	public static void verifyRequest(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	/** Application side of a transaction start: the submission is checked before anything is written. */
	public static void startTransaction(HttpServletRequest request, DbConnector db, SessionSettings settings) {
		checkSubmission(request, db, settings);
	}

	// ---------------------------------------------------------------- output

	/** Appends text to the page buffer. */
	public static void write(StringBuilder sb, String text) {
		sb.append(text);
	}

	public static void writeBuilder(PrintWriter out, StringBuilder sb) {
		printBuilder(out, sb);
	}

	public static void writeBuilderTo(PrintWriter out, StringBuilder sb) {
		printBuilder(out, sb);
	}

	public static void writeText(PrintWriter out, String text) {
		printString(out, text);
	}

	public static void writeString(PrintWriter out, String text) {
		printString(out, text);
	}

	public static void writeResponse(PrintWriter out, String text) {
		printString(out, text);
	}

	/** Sends the buffer (an HTML or XML reply) as the response body. */
	public static void writeResponse(HttpServletResponse response, StringBuilder sb) {
		try {
			printBuilder(response.getWriter(), sb);
		} catch (IOException e) {
			throw unchecked(e);
		}
	}

	/** Copies the file to the stream. */
	public static void streamFile(ServletOutputStream out, File file) {
		try {
			Files.copy(file.toPath(), out);
			out.flush();
		} catch (IOException e) {
			throw unchecked(e);
		}
	}

	/** Writes text to the file as UTF-8, replacing its content. */
	public static void writeFileText(File file, String text) {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw unchecked(e);
		}
	}

	public static void writeFileText(String path, String text) {
		writeFileText(new File(path), text);
	}

	/** The file as a base64 data URI, or "" when it cannot be read. */
	public static String toDataUri(String path) {
		try {
			Path p = new File(path).toPath();
			String type = Files.probeContentType(p);
			if (type == null) type = "image/png";
			return "data:" + type + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(p));
		} catch (Exception e) {
			return "";
		}
	}

	/** Extracts every file of the zip stream into targetDir (folders inside the archive are kept). */
	public static void unzipStream(FileInputStream in, String targetDir) {
		Path target = new File(targetDir).toPath().normalize();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				Path out = target.resolve(entry.getName()).normalize();
				if (!out.startsWith(target)) continue;
				if (entry.isDirectory()) {
					Files.createDirectories(out);
				} else {
					Files.createDirectories(out.getParent());
					Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw unchecked(e);
		}
	}

	/** Throws unless the file has an image extension and really decodes as an image. */
	public static void validateImage(String name, String path) throws IOException {
		String lower = name == null ? "" : name.toLowerCase();
		if (!(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".png")))
			throw new IOException("Not an image file: " + name);
		try (InputStream in = new FileInputStream(path)) {
			if (ImageIO.read(in) == null) throw new IOException("Invalid image: " + name);
		}
	}

	/**
	 * Saves the uploaded image of field under ClientResPath/folder and returns the stored file name, or
	 * "" when nothing valid was uploaded or it is larger than maxBytes. randomName stores it under a
	 * random name instead of its own (last 20 characters).
	 */
	public static String uploadImage(HttpServletRequest request, SessionSettings settings, String field, String folder, int maxBytes,
			boolean randomName) {
		try {
			String[] upload = getUploadFiles(request, settings, field);
			if (upload == null) return "";
			File file = new File(upload[1]);
			if (file.length() == 0 || file.length() > maxBytes) return "";
			validateImage(upload[0], upload[1]);
			String name = new File(upload[0]).getName();
			if (randomName) {
				name = System.currentTimeMillis() + "_" + Math.round(Math.random() * 1000000) + name.substring(name.lastIndexOf('.'));
			} else if (name.length() > 20) {
				name = name.substring(name.length() - 20);
			}
			File dir = new File(settings.appProperties.getProperty("ClientResPath") + "/" + folder);
			dir.mkdirs();
			Files.copy(file.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return name;
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- page parts

	public static void writeSearchHeaderAndFooter(StringBuilder sb, SessionSettings settings) {
		writePageHeader(sb, settings);
	}

	public static void writePageTitle(StringBuilder sb, SessionSettings settings, String title) {
		writeTitle(sb, settings, title);
	}

	public static void writeMetaSection(StringBuilder sb, SessionSettings settings) {
		writeMetaTags(sb, settings);
	}

	public static void writeStyleSheets(StringBuilder sb, SessionSettings settings) {
		writeStyleCss(sb, settings);
	}

	public static void writeStylesheet(StringBuilder sb, String path, boolean inline, String error) {
		appendCssFile(sb, path, inline, error);
	}

	public static String xmlPagingInfo(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
		return buildPageNavXml(settings, db, info, key);
	}

	/** The rows as an HTML table, the first headerRows rows as its head. */
	public static void writeTable(StringBuilder sb, String[][] table, int headerRows) {
		appendTable(sb, table, headerRows);
	}

	/** Report output of a ready-made table (its layout flags are already applied to tableHtml). */
	public static void writeTable(StringBuilder sb, String tableHtml, boolean flag1, boolean flag2, boolean flag3, int headerRows, int rpMode) {
		sb.append(tableHtml);
	}

	public static void writeTable(StringBuilder sb, String tableHtml, boolean flag1, boolean flag2, int headerRows, int rpMode) {
		sb.append(tableHtml);
	}

	public static void writeTable(StringBuilder sb, String tableHtml) {
		sb.append(tableHtml);
	}

	// ---------------------------------------------------------------- forms

	public static void writeFormHeader(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	/** The required currency select of a data-entry form. */
	public static void writeFormHeader(StringBuilder sb, SessionSettings settings) {
		addCurrencySelectRequired(sb, settings);
	}

	/** Date range filter filled from the request. */
	public static void writeFormHeader(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	public static void writeFormOpen(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	/** Date range filter starting at today. */
	public static void writeFormOpen(StringBuilder sb, SessionSettings settings) {
		appendEmptyDateRange(sb, settings);
	}

	public static void writeFormStart(StringBuilder sb, SessionSettings settings, String formId, String[] attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	/** Currency block of a chart report: currency label and the global-currency option. */
	public static void writeFormStart(StringBuilder sb, SessionSettings settings, String suffix) {
		appendCurrencyBlock(sb, settings, suffix);
	}

	/** Office location filter. */
	public static void writeFormStart(StringBuilder sb, SessionSettings settings) {
		addEmptyLocationSelect(sb, settings);
	}

	/** Cancel/Submit footer closing a data-entry form. */
	public static void writeFormFooter(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	/** Footer closing a search box; rpMode sets the download formats offered. */
	public static void writeFormFooter(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	/** A labelled form row around ready-made control HTML. */
	public static void writeFormRow(StringBuilder sb, SessionSettings settings, String label, String contents) {
		writeFormGroup(sb, settings, label, contents);
	}

	public static void writeSelectField(StringBuilder sb, SessionSettings settings, String label, String contents) {
		writeFormGroup(sb, settings, label, contents);
	}

	public static void writeHiddenParams(StringBuilder sb, SessionSettings settings, String formId, String[] attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	public static void writeHiddenFields(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	/** The hidden submission fields of a hand-written form. */
	public static void writeHiddenFields(StringBuilder sb, String formId, SessionSettings settings) {
		hiddenFormFields(sb, formId, settings);
	}

	public static void writeHiddenFormFields(StringBuilder sb, String formId, SessionSettings settings) {
		hiddenFormFields(sb, formId, settings);
	}

	public static void writeHiddenFormFields(StringBuilder sb, SessionSettings settings, String name, String value, String... attributes) {
		appendHiddenField(sb, settings, name, value, attributes);
	}

	public static void writeHiddenInputs(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	public static void writeHiddenInputs(StringBuilder sb, SessionSettings settings, String name, String value, String[] attributes) {
		appendHiddenField(sb, settings, name, value, attributes);
	}

	public static void writeHiddenPairs(StringBuilder sb, SessionSettings settings, String formId, String[] attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	public static void writeHiddenPairs(StringBuilder sb, SessionSettings settings, String name, String value, String... attributes) {
		appendHiddenField(sb, settings, name, value, attributes);
	}

	public static void writeHiddenField(StringBuilder sb, SessionSettings settings, String name, String value, String... attributes) {
		appendHiddenField(sb, settings, name, value, attributes);
	}

	/** Cancel/Submit footer closing a data-entry form. */
	public static void writeHiddenField(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void writeHiddenInput(StringBuilder sb, SessionSettings settings, String name, String value, String... attributes) {
		appendHiddenField(sb, settings, name, value, attributes);
	}

	/** An empty labelled text input (a search filter). */
	public static void writeHiddenInput(StringBuilder sb, SessionSettings settings, String name, String label) {
		AppHelper.appendHiddenInput(sb, settings, name, label);
	}

	public static void writePopupParams(StringBuilder sb, SessionSettings settings, String formId, String[] attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	public static void writePage(StringBuilder sb, SessionSettings settings, String formId, String[] attributes) {
		openEntryOrSearchForm(sb, settings, formId, attributes);
	}

	public static void writePage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings, String pageName,
			StringBuilder body, int outputType) {
		writeOutput(request, response, db, settings, pageName, body, outputType);
	}

	public static void writeSubmitButtons(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void writeSubmitButtons(StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit) {
		dataEntryFormFooterWithLabels(sb, settings, formId, cancel, submit);
	}

	public static void writeScriptBlock(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void writeScriptFooter(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void writeScriptFooter(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void writeFooterScript(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	public static void writeDefaultControls(StringBuilder sb, SessionSettings settings, String formId) {
		defaultDataEntryFormFooter(sb, settings, formId);
	}

	// ---------------------------------------------------------------- search forms

	public static void writeSearchForm(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		AppHelper.searchBox(sb, settings, formId, attributes);
	}

	public static void writeSearchHeader(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		AppHelper.searchBox(sb, settings, formId, attributes);
	}

	public static void writeHeader(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		AppHelper.searchBox(sb, settings, formId, attributes);
	}

	public static void writeFilterHeader(StringBuilder sb, SessionSettings settings, String formId) {
		AppHelper.searchBox(sb, settings, formId);
	}

	public static void writeReportHeader(StringBuilder sb, SessionSettings settings, String formId) {
		AppHelper.searchBox(sb, settings, formId);
	}

	public static void writeSupplierPicker(StringBuilder sb, SessionSettings settings, String formId) {
		AppHelper.searchBox(sb, settings, formId);
	}

	public static void writeChartCallback(StringBuilder sb, SessionSettings settings, String formId, String... attributes) {
		AppHelper.searchBox(sb, settings, formId, attributes);
	}

	public static void writeChartHeader(StringBuilder sb, SessionSettings settings, String formId, String[] attributes) {
		AppHelper.searchBox(sb, settings, formId, attributes);
	}

	/** Currency block of a chart report. */
	public static void writeChartHeader(StringBuilder sb, SessionSettings settings, String suffix) {
		appendCurrencyBlock(sb, settings, suffix);
	}

	public static void writeChartContainer(StringBuilder sb, SessionSettings settings, String suffix) {
		appendCurrencyBlock(sb, settings, suffix);
	}

	/** Search box footer with the chart and data targets. */
	public static void writeChartContainer(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	public static void writeSearchBox(StringBuilder sb, SessionSettings settings, String formId) {
		searchBoxFooter(sb, settings, formId);
	}

	public static void writeSearchBox(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	/** Date range (with times) filled from the request. */
	public static void writeSearchFields(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultRange(request, sb, settings);
	}

	/** Date range filled from the request. */
	public static void writeFilterHeader(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	public static void writeReportHeader(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	public static void writeRequestFields(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		appendDefaultDateRange(request, sb, settings);
	}

	// ---------------------------------------------------------------- inputs

	public static void writeInput(StringBuilder sb, SessionSettings settings, boolean required, String label, String... attributes) {
		appendLabeledTextInput(sb, settings, required, label, attributes);
	}

	public static void writeInputWithMaxLength(StringBuilder sb, SessionSettings settings, boolean required, String label, int maxLength,
			String... attributes) {
		appendLabeledTextInputMaxLength(sb, settings, required, label, maxLength, attributes);
	}

	public static void writeInputField(StringBuilder sb, SessionSettings settings, boolean required, String label, int maxLength, String... attributes) {
		appendLabeledTextInputMaxLength(sb, settings, required, label, maxLength, attributes);
	}

	public static void writeInputField(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void writeTextInput(StringBuilder sb, SessionSettings settings, boolean required, String label, int maxLength, String... attributes) {
		appendLabeledTextInputMaxLength(sb, settings, required, label, maxLength, attributes);
	}

	public static void writeTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	public static void writeTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	public static void writeTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void writeTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	/** An empty labelled text input. */
	public static void writeTextField(StringBuilder sb, SessionSettings settings, String name, String label) {
		AppHelper.appendHiddenInput(sb, settings, name, label);
	}

	public static void writeTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
		appendTextInputMaxLength(sb, settings, name, value, label, maxLength);
	}

	public static void writeTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	public static void writeTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, boolean required) {
		if (required) {
			appendRequiredTextInputWithId(sb, settings, name, value, label, id);
		} else {
			appendTextInputWithId(sb, settings, name, value, label, id);
		}
	}

	public static void writeTextFieldWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
		appendTextInputMaxLengthWithId(sb, settings, name, value, label, id, maxLength);
	}

	public static void writeTextFilter(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	public static void writeTextArea(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssClass, boolean required,
			String... attributes) {
		appendTextArea(sb, settings, name, value, label, cssClass, required, attributes);
	}

	public static void writeTextAreaField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssClass,
			boolean required, String... attributes) {
		appendTextArea(sb, settings, name, value, label, cssClass, required, attributes);
	}

	/** Checkbox posting value when ticked and defaultValue otherwise. */
	public static void writeCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked,
			String label, String onchange, String... attributes) {
		appendToggleCheckbox(sb, settings, name, value, defaultValue, checked, label, onchange, attributes);
	}

	public static void writeToggleCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked,
			String label, String onchange, String... attributes) {
		appendToggleCheckbox(sb, settings, name, value, defaultValue, checked, label, onchange, attributes);
	}

	/** Labelled amount input with the currency symbol in front. */
	public static void writeAmountField(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label,
			boolean required, String prefix, String... attributes) {
		writeDatalistFormGroup(sb, settings, name, value, currency, label, required, prefix, attributes);
	}

	public static void writeAmountField(StringBuilder sb, SessionSettings settings, String name, double value, String currency, String label,
			boolean required, String prefix, String... attributes) {
		writeNumberFormGroup(sb, settings, name, value, currency, label, required, prefix, attributes);
	}

	/** As above with the currency given by its id. */
	public static void writeAmountField(StringBuilder sb, SessionSettings settings, String name, double value, int currency, String label,
			boolean required, String prefix, String... attributes) {
		writeNumberFormGroup(sb, settings, name, value, settings.getCurrencyHtmlEntityAt(currency), label, required, prefix, attributes);
	}

	public static void writeTotalField(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label,
			boolean required, String prefix, String... attributes) {
		writeDatalistFormGroup(sb, settings, name, value, currency, label, required, prefix, attributes);
	}

	/** Date picker; "-1" as value starts it blank, "" at today. */
	public static void writeDateField(StringBuilder sb, SessionSettings settings, String name, String value, String timeFactor, String label,
			boolean required) {
		appendDatePicker(sb, settings, name, value, timeFactor, label, required);
	}

	public static void writeDateField(StringBuilder sb, SessionSettings settings, String name, String label) {
		appendRequiredDatePicker(sb, settings, name, label);
	}

	public static void writeDateInput(StringBuilder sb, SessionSettings settings, String name, String value, String timeFactor, String label,
			boolean required) {
		appendDatePicker(sb, settings, name, value, timeFactor, label, required);
	}

	public static void writeCurrencyOptions(StringBuilder sb, SessionSettings settings, String currencyId) {
		addCurrencySelectValue(sb, settings, currencyId);
	}

	/** Category and class pickers of products. */
	public static void writeProductAttributes(StringBuilder sb, String prefix, SessionSettings settings) {
		writeProductCategory(sb, prefix, settings);
	}

	// ---------------------------------------------------------------- pickers

	public static void writePopupPickerGroup(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String description, String... attributes) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, description, attributes);
	}

	/** Multi-select popup picker. */
	public static void writePopupPickerControl(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean required) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, required);
	}

	/** Multi-select popup picker. */
	public static void writePopupPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean required) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, required);
	}

	/** Popup picker with a preset value. */
	public static void writePopupPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String[] attributes) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "", attributes);
	}

	public static void writePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String[] attributes) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "", attributes);
	}

	public static void writePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attributes) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attributes);
	}

	public static void writePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String description, String... attributes) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, description, attributes);
	}

	public static void writePickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "");
	}

	public static void writePickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attributes) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attributes);
	}

	public static void writeUserPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "");
	}

	public static void writeUserPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attributes) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attributes);
	}

	/** Multi-select picker, e.g. several recipients. */
	public static void writeUserPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean required, String... attributes) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, required, attributes);
	}

	public static void writeAccountPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attributes) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attributes);
	}

	public static void writeAccountPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String[] attributes) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "", attributes);
	}

	public static void writeAccountPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String description, String... attributes) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, description, attributes);
	}

	public static void writeBankAccountPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label,
			String... attributes) {
		AppHelper.writePopupPicker(sb, settings, popupClass, name, label, attributes);
	}

	/** Fund select whose value and disabled flag come as text. */
	public static void writeFundPicker(StringBuilder sb, SessionSettings settings, DbConnector db, String name, String label, String value,
			String disabled) {
		typableComboField(sb, settings, db, name, label, value, disabled);
	}

	public static void writeFundPicker(StringBuilder sb, SessionSettings settings, DbConnector db, String name, String label, String value,
			String disabled, boolean typable) {
		comboFieldOfText(sb, settings, db, name, label, value, disabled, typable);
	}

	/** Location select; access is the CSV of rights allowing a choice ("-1": always). */
	public static void writeLocationPicker(StringBuilder sb, SessionSettings settings, String selected, String access) {
		addLocationSelectWithHandler(sb, settings, selected, access);
	}

	public static void writeLocationPicker(StringBuilder sb, SessionSettings settings, String access) {
		addLocationOnChange(sb, settings, access);
	}

	public static void writeLocationPicker(StringBuilder sb, SessionSettings settings, String selected, String access, String onChange) {
		addLocationSelectFull(sb, settings, selected, access, onChange);
	}

	public static void writeLocationPicker(StringBuilder sb, SessionSettings settings, String selected, String access, String onChange, String id) {
		addLocationFieldFull(sb, settings, selected, access, onChange, id);
	}

	/** Location select under its own field name, always shown. */
	public static void writeLocationPicker(StringBuilder sb, SessionSettings settings, String name, String selected, String label, boolean required,
			String onChange) {
		addRequiredLocationSelect(sb, settings, name, selected, label, required, onChange);
	}

	/** Location select; multiple allows choosing several. */
	public static void writeLocationPicker(StringBuilder sb, SessionSettings settings, String selected, boolean multiple) {
		addLocationSelectOptional(sb, settings, selected, multiple);
	}

	public static void writeLocationSelect(StringBuilder sb, SessionSettings settings) {
		addEmptyLocationSelect(sb, settings);
	}

	public static void writeLocationSelect(StringBuilder sb, SessionSettings settings, String selected, String access) {
		addLocationSelectWithHandler(sb, settings, selected, access);
	}

	public static void writeLocationSelect(StringBuilder sb, SessionSettings settings, String selected, String access, String onChange) {
		addLocationSelectFull(sb, settings, selected, access, onChange);
	}

	/** Popup picker with a preset value. */
	public static void writePopupPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "");
	}


	public static void writePickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			String[] attributes) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, true, false, "", attributes);
	}

	/** Multi-select popup picker. */
	public static void writePickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean required) {
		appendPopupPicker(sb, settings, popupClass, name, value, label, required);
	}

	public static void writeDateInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		appendDatePickerWithDate(sb, settings, name, value, label);
	}

	/** Bare date input without label. */
	public static void writeDateInput(StringBuilder sb, SessionSettings settings, String name, String value, String timeFactor, boolean required) {
		appendDateInput(sb, settings, name, value, timeFactor, required);
	}

	public static void writeDateField(StringBuilder sb, SessionSettings settings, String name, String value, String timeFactor, String label) {
		appendDatePickerWithTimeFactor(sb, settings, name, value, timeFactor, label);
	}

	public static void writeResponse(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings, String pageName,
			StringBuilder body, int outputType) {
		writeOutput(request, response, db, settings, pageName, body, outputType);
	}


	// ---------------------------------------------------------------- form rows

	/** A labelled form row around ready-made control HTML. */
	public static void appendInputField(StringBuilder sb, SessionSettings settings, String label, String html) {
		AppHelper.writeFormGroup(sb, settings, label, html);
	}

	public static void appendInputField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	public static void appendLabeledField(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendTextInput(sb, settings, name, value, label);
	}

	/** A read-only text row (record IDs and names shown on edit forms). */
	public static void appendFormRow(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
		AppHelper.appendReadOnlyTextInput(sb, settings, name, value, label);
	}

	/** A hidden input; the attributes come as name/value pairs. */
	public static void appendFilterField(StringBuilder sb, SessionSettings settings, String name, String value, String... attrs) {
		AppHelper.appendHiddenField(sb, settings, name, value, attrs);
	}

	/** A labelled input built from name/value attribute pairs. */
	public static void appendNumberField(StringBuilder sb, SessionSettings settings, boolean required, String label, String... attrs) {
		AppHelper.appendLabeledTextInput(sb, settings, required, label, attrs);
	}

	/** Closes a form group opened with a bare label. */
	public static void appendFormEnd(StringBuilder sb, SessionSettings settings) {
		AppHelper.writeFormGroupEnd(sb, settings);
	}

	public static void appendImagePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label,
			boolean setAltData, boolean required, String defaultValue) {
		AppHelper.appendPopupPicker(sb, settings, popupClass, name, value, label, setAltData, required, defaultValue);
	}

	// ---------------------------------------------------------------- dates

	public static void appendDatePickerWithPresets(StringBuilder sb, SessionSettings settings, String name, String date, String timeFactor, String label,
			boolean required) {
		AppHelper.appendDatePicker(sb, settings, name, date, timeFactor, label, required);
	}

	public static void appendDateFilter(StringBuilder sb, SessionSettings settings, String name, String date, String timeFactor, String label) {
		AppHelper.appendDatePicker(sb, settings, name, date, timeFactor, label, false);
	}

	public static void appendDateFilter(StringBuilder sb, SessionSettings settings, boolean required) {
		AppHelper.appendDateRangeWithRequired(sb, settings, required);
	}

	/** A bare date input (used inline, e.g. for "between" filters). */
	public static void appendFilterInput(StringBuilder sb, SessionSettings settings, String name, String date, String timeFactor, boolean required) {
		AppHelper.appendDateInput(sb, settings, name, date, timeFactor, required);
	}

	// startDate/stopDate range
	public static void appendDateRangeFields(StringBuilder sb, SessionSettings settings) {
		AppHelper.appendEmptyDateRange(sb, settings);
	}

	public static void appendPageFooter(StringBuilder sb, SessionSettings settings) {
		AppHelper.appendEmptyDateRange(sb, settings);
	}

	public static void appendFormStart(StringBuilder sb, SessionSettings settings) {
		AppHelper.appendEmptyDateRange(sb, settings);
	}

	public static void appendSearchFields(StringBuilder sb, SessionSettings settings) {
		AppHelper.appendEmptyDateRange(sb, settings);
	}

	public static void appendFilterFooter(StringBuilder sb, SessionSettings settings) {
		AppHelper.appendEmptyDateRange(sb, settings);
	}

	public static void appendFilterControls(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
		AppHelper.appendDefaultDateRange(request, sb, settings);
	}

	/** The "Compare to period" select of the demand curves. */
	public static void appendFormHeader(StringBuilder sb, SessionSettings settings) {
		AppHelper.writeCompareToPeriod(sb, settings);
	}

	// ---------------------------------------------------------------- locations

	public static void appendFilterHeader(StringBuilder sb, SessionSettings settings) {
		AppHelper.addEmptyLocationSelect(sb, settings);
	}

	public static void appendStockFilter(StringBuilder sb, SessionSettings settings) {
		AppHelper.addEmptyLocationSelect(sb, settings);
	}

	public static void appendFormFooter(StringBuilder sb, SessionSettings settings) {
		AppHelper.addEmptyLocationSelect(sb, settings);
	}

	public static void appendReportFooter(StringBuilder sb, SessionSettings settings) {
		AppHelper.addEmptyLocationSelect(sb, settings);
	}

	public static void appendFilterBar(StringBuilder sb, SessionSettings settings, boolean multiple) {
		AppHelper.addLocationField(sb, settings, multiple);
	}

	// ---------------------------------------------------------------- currency and amounts

	public static void appendFilterBar(StringBuilder sb, SessionSettings settings, String prefix) {
		AppHelper.appendCurrencyBlock(sb, settings, prefix);
	}

	public static void appendCurrencyInput(StringBuilder sb, SessionSettings settings, String prefix) {
		AppHelper.writeCurrencyField(sb, settings, prefix);
	}

	public static void appendFundField(StringBuilder sb, SessionSettings settings, String prefix) {
		AppHelper.appendAmountField(sb, settings, prefix);
	}

	/** The CurrencyOption chooser (all transacted currencies or the global currency). */
	public static void appendDateFilter(StringBuilder sb, SessionSettings settings, String prefix) {
		AppHelper.appendCurrencySelectorOnly(sb, settings, prefix);
	}

	// ---------------------------------------------------------------- form frames

	/** The hidden LastUpdate/formscriptid/CSRF fields of a hand-written form. */
	public static void appendFormHeader(StringBuilder sb, String formId, SessionSettings settings) {
		AppHelper.hiddenFormFields(sb, formId, settings);
	}

	public static void appendFilterFooter(StringBuilder sb, SessionSettings settings, String formId) {
		AppHelper.searchBoxFooter(sb, settings, formId);
	}

	public static void appendSearchFooter(StringBuilder sb, SessionSettings settings, String formId) {
		AppHelper.searchBoxFooter(sb, settings, formId);
	}

	public static void appendSearchButtons(StringBuilder sb, SessionSettings settings, String formId) {
		AppHelper.searchBoxFooter(sb, settings, formId);
	}

	public static void appendNumberField(StringBuilder sb, SessionSettings settings, String formId, int rpMode) {
		AppHelper.searchBoxFooterWithMode(sb, settings, formId, rpMode);
	}

	// ---------------------------------------------------------------- amount in words

	private static final String[] SMALL_NUMBERS = {"Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
			"Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
	private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};
	private static final String[] SCALES = {"", "Thousand", "Million", "Billion", "Trillion", "Quadrillion", "Quintillion"};

	/**
	 * An amount such as "1250.5" in English words with the currency word and its fraction word,
	 * e.g. "One Thousand Two Hundred Fifty Naira and Fifty Kobo". The amount is rounded to two
	 * decimals; thousands separators are ignored. Unparsable input gives "".
	 */
	public static String amountInWords(String amount, String currencyWord, String fractionWord) {
		if (amount == null || amount.isBlank()) {
			return "";
		}
		BigDecimal value;
		try {
			value = new BigDecimal(amount.trim().replace(",", "")).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			return "";
		}
		boolean negative = value.signum() < 0;
		value = value.abs();
		long whole = value.longValue();
		int fraction = value.remainder(BigDecimal.ONE).movePointRight(2).intValue();

		StringBuilder words = new StringBuilder();
		if (negative) {
			words.append("Minus ");
		}
		words.append(numberInWords(whole));
		if (currencyWord != null && !currencyWord.isBlank()) {
			words.append(' ').append(currencyWord.trim());
		}
		if (fraction > 0) {
			words.append(" and ").append(numberInWords(fraction));
			if (fractionWord != null && !fractionWord.isBlank()) {
				words.append(' ').append(fractionWord.trim());
			}
		}
		return words.toString();
	}

	private static String numberInWords(long n) {
		if (n == 0) {
			return SMALL_NUMBERS[0];
		}
		StringBuilder words = new StringBuilder();
		int scale = 0;
		while (n > 0) {
			int group = (int) (n % 1000);
			if (group > 0) {
				String part = hundredsInWords(group) + (SCALES[scale].isEmpty() ? "" : " " + SCALES[scale]);
				words.insert(0, words.length() == 0 ? part : part + " ");
			}
			n /= 1000;
			scale++;
		}
		return words.toString();
	}

	// 1..999
	private static String hundredsInWords(int n) {
		StringBuilder words = new StringBuilder();
		if (n >= 100) {
			words.append(SMALL_NUMBERS[n / 100]).append(" Hundred");
			n %= 100;
		}
		if (n > 0) {
			if (words.length() > 0) {
				words.append(' ');
			}
			if (n < 20) {
				words.append(SMALL_NUMBERS[n]);
			} else {
				words.append(TENS[n / 10]);
				if (n % 10 > 0) {
					words.append('-').append(SMALL_NUMBERS[n % 10]);
				}
			}
		}
		return words.toString();
	}


	/** The text cut to at most maxLength characters; null gives "". */
	public static String truncateText(String text, int maxLength) {
		return substringRange(text, 0, maxLength);
	}

	/** An amount with the currency given as an HTML entity (e.g. &amp;euro;) in front. */
	public static String formatAmountHtml(double value, String currencyHtmlEntity) {
		return formatAmount(value, currencyHtmlEntity);
	}

	/** A labelled row with the startDate/stopDate range picker; the label is translated. */
	public static void appendLabelRow(StringBuilder sb, SessionSettings settings, String label, boolean required) {
		appendDateRangeNamedRequired(sb, settings, translate(settings, label), required);
	}

	/** A labelled select of dates: options are the comma-separated values, optionNames their shown names. */
	public static void writeDateSelect(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required, String options, String optionNames) {
		writeSelectFormGroup(sb, settings, name, value, label, required, options, optionNames);
	}


	/* ── printouts (InvoicePrintRenderer and the printers built on it) ── */

	/** Printouts offer Copy-URL / Share-URL links to the external /dx/ view; off unless turned on. */
	public static boolean externalLinksEnabled = false;

	/** QR capacity (bytes, error correction level H, as qrcode.js draws it) of versions 1 to 20. */
	private static final int[] QR_CAPACITY_H = {7, 14, 24, 34, 44, 58, 64, 84, 98, 119, 137, 155, 177, 194, 220, 250, 280, 310, 338, 382};

	public static void html(StringBuilder sb, String text) {
		appendHtml(sb, text);
	}

	public static String md5Hex(String value) {
		return md5(value);
	}

	/** The digits of a hash, as the authenticity check (Sales_PrintersAuthenticate) compares them. */
	public static String hashToAlnum(String hash) {
		return digitsOnly(hash);
	}

	/**
	 * The client's key for printout authenticity codes: the code is the start of the hash of this key
	 * and the document parts. Sales_PrintersAuthenticate checks the codes with the same key.
	 */
	public static String printAuthKey(SessionSettings settings) {
		return md5("PRINTAUTH-" + settings.getClientId());
	}

	public static String printKeyPrefix(SessionSettings settings) {
		return printAuthKey(settings);
	}

	/**
	 * Text for a part of an authenticity code: URL-encoded (UTF-8), so it is plain ASCII without quotes,
	 * and with "_" encoded too, because the code's parts are separated by "_".
	 */
	public static String encodeText(String text) {
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8).replace("_", "%5F");
	}

	/** Width in px of the QR code drawn for a text of the length: 3 px per module of the smallest QR version that holds it. */
	public static int widthForLength(int length) {
		int version = QR_CAPACITY_H.length;
		for (int i = 0; i < QR_CAPACITY_H.length; i++) {
			if (length <= QR_CAPACITY_H[i]) {
				version = i + 1;
				break;
			}
		}
		return (17 + 4 * version) * 3;
	}

	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	/** Now in the zone, in the user's date pattern followed by the time ("hh:mm AM"). */
	public static String nowTimeFormatted(String zone, String datePattern) {
		return formatNowInZone(zone, datePattern + " hh:mm a");
	}

	/** A stored UTC time of day shown in the zone ("hh:mm AM"). */
	public static String formatTimeValue(String zone, String time) {
		return formatTime(zone, time);
	}

	/** A date/time value shown in the pattern, without a zone shift. */
	public static String formatDateTimePattern(String value, String pattern) {
		return formatDateTime("UTC", pattern, value);
	}

	/** A stored UTC "yyyy-MM-dd HH:mm:ss" value in the zone offset. */
	public static String convertDateTimeValue(String zone, String value) {
		return parseDateTimeLocal(zone, value);
	}

	public static String setDateTimeZone(String zone, String dateTime) {
		return parseDateTimeLocal(zone, dateTime);
	}

	/** A "yyyy-MM-dd HH:mm:ss" date and time read in the zone offset, as epoch milliseconds; 0 when it does not parse. */
	public static long epochFromDateTime(String zone, String dateTime) {
		if (dateTime == null) return 0;
		try {
			String v = dateTime.trim().replace('T', ' ');
			if (v.length() > 19) v = v.substring(0, 19);
			LocalDateTime local = LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			ZoneId zoneId = zone == null || zone.isBlank() ? ZoneOffset.UTC : ZoneId.of(zone.trim());
			return local.atZone(zoneId).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** A staff member's "Title FirstName" with the spaces tidied. */
	public static String formatStaffName(String name) {
		return normalizeName(name);
	}

	public static int intParamNamed(HttpServletRequest request, String name) {
		return getIntParam(request, name);
	}

	public static boolean hasContent(String value) {
		return hasText(value);
	}

	public static String nullToEmpty(String value) {
		return nullToEmptyAlt(value);
	}

	/** A field name as an XML element name: other characters than letters, digits, '_', '-', '.' become '_'. */
	public static String sanitizeKey(String name) {
		String key = name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
		if (key.isEmpty() || !(Character.isLetter(key.charAt(0)) || key.charAt(0) == '_')) {
			key = "_" + key;
		}
		return key;
	}

	/** Text for an XML element: null gives "", characters XML 1.0 does not allow are dropped. */
	public static String sanitizeValue(String value) {
		if (value == null) return "";
		return value.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "");
	}

	/** Base64 (UTF-8) of data carried in a link; the /dx/ view decodes it with decodeBase64. */
	public static String encodeUrlData(String data) {
		return encodeBase64Utf8(data);
	}

	/** An XML document as JSON (the root element becomes the top key). */
	public static JSONObject xmlToJson(String xml) {
		return XML.toJSONObject(xml);
	}

	public static void replaceInBuilder(StringBuilder sb, String search, String replacement) {
		appendEntityPair(sb, search, replacement);
	}

	/** Every one of the texts (literal) in text replaced by the replacement; a null text gives "". */
	public static String replaceAllList(String[] searches, String replacement, String text) {
		if (text == null) return "";
		for (String search : searches) {
			if (search != null && !search.isEmpty()) {
				text = text.replace(search, replacement);
			}
		}
		return text;
	}

	/** A time of day entered in the user's zone ("+01:00") as the UTC time HH:mm:ss; "" when it is no time. */
	public static String convertTimeZone(String zoneOffset, String time) {
		try {
			return LocalTime.parse(time.trim()).minusSeconds(zoneOf(zoneOffset).getTotalSeconds()).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		} catch (RuntimeException e) {
			return "";
		}
	}
}
