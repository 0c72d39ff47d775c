package app.web2;

import app.error.ExtendedProperties;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The shared state of the helper chain (AppHelper > FieldTypes > BaseCacheWriter > CountryOptions >
 * HtmlPageBase > WebUtils): the run mode, the loaded configuration and the background executor.
 */
public class HtmlPageBase extends WebUtils {

	/** Web (hosted, multi-client) mode; local mode otherwise. */
	public static boolean isWeb = false;
	/** Local mode: the program runs on the shop's own machine. */
	public static boolean localMode = true;
	/** Behind a TLS-terminating proxy: no redirect to https is needed. */
	public static boolean secure = true;
	public static boolean multiLanguage = true;
	public static boolean showLanguage = true;
	public static String[] languageCodes = {"en", "fr", "ar"};
	public static String[] languageNames = {"English", "French", "Arabic"};
	/**
	 * This is the same array object as languageCodes, not a copy: changing an element through one
	 * name changes the other.
	 */
	public static String[] supportedLanguages = languageCodes;
	/** The configuration the licence check loaded, or the program's own settings. */
	public static ExtendedProperties config = new ExtendedProperties();
	/** The online (web mode) settings. */
	public static ExtendedProperties onlineConfig = new ExtendedProperties();
	/** Where the program's settings file is read from. */
	public static String propertiesSource = "config.prop";
	/**
	 * Null until set. WebUtils.runLater and runDelayed start a plain thread when it is null or
	 * shut down.
	 */
	public static ScheduledExecutorService executor;
}
