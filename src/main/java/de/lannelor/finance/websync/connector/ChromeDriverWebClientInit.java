/*
 * Builds and returns a configured Selenium ChromeDriver session, falling back to a separately
 * downloaded Chromium when the installed browser is missing or incompatible. connConfig first
 * checks the paths given as system properties (driver binary, log file, downloads folder, Chromium
 * root), sets the Selenium system properties, and assembles ChromeOptions with preferences, a
 * proxy and command-line switches. It then tries the installed Chrome and, on a known
 * browser-related failure, downloads or reuses the alternative Chromium through ChromeDriverUtils
 * and retries. Logging goes through static methods looked up by reflection on caller-supplied
 * classes. The static driver field is shared with checkChromiumBinary so that any failure can quit
 * a half-started browser.
 */
package de.lannelor.finance.websync.connector;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.check.ChromiumVersion;
import de.lannelor.finance.websync.utils.webdrivertools.ChromeDriverUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ProxySelector;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Holds only static state and a static entry point, so callers use connConfig directly without
 * creating an instance.
 */
public class ChromeDriverWebClientInit {
	
	/**
	 * Prefix put in front of every logger message written by this class; messages sent to the
	 * progress monitor do not get it.
	 */
	private static final String logIdent = "[WebSync:ChromeDriverWebClientInit] ";
	/**
	 * Holds the session of the current connConfig call, so checkChromiumBinary and the catch
	 * blocks can quit whatever browser has already been started before rethrowing.
	 */
	private static WebDriver driver = null;
	/**
	 * Read once when the class loads; not final because connConfig rewrites it to a sibling
	 * platform folder when the given file is missing, and the rewritten value stays for later
	 * calls.
	 */
	private static String rawChromeDriverBinaryPath = System.getProperty("chromedriver.binary.path");
	/**
	 * Required; connConfig throws if it is null or empty, creates the file when it is missing, and
	 * hands the canonical path to both Selenium log properties.
	 */
	private static final String rawChromeDriverLogPath = System.getProperty("chromedriver.logfile.path");
	/**
	 * Folder that holds the downloaded alternative Chromium; connConfig deletes it when it is
	 * empty, and again when the installed Chrome starts without needing it.
	 */
	private static final String rawChromiumRootPath = System.getProperty("chromium.root.path");
	/**
	 * Location of the alternative Chromium executable; checkChromiumBinary may swap its Windows
	 * folder name, and the swapped value is what options.setBinary later receives.
	 */
	private static String rawChromiumBinaryPath = System.getProperty("chromium.binary.path");
	/**
	 * If this is empty, connConfig falls back to the property chrome.downloads.path, reading it at
	 * call time rather than at class load.
	 */
	private static String rawChromeDownloadsPath = System.getProperty("selenium.downloads.path");
	/**
	 * Boolean.parseBoolean yields true only for the text "true" in any letter case, so a missing
	 * property means the installed browser is tried first.
	 */
	private static final boolean forceUseAlterateBrowser = Boolean.parseBoolean(System.getProperty("selenium.forceuse.alternatebrowser"));
	
	
	/**
	 * Flags map to browser settings: lowssl accepts insecure certificates, js false blocks
	 * JavaScript, and websec false adds --disable-web-security. A port of -1 marks that proxy port
	 * as unset. Returns the started driver or throws an Exception whose message is meant for the
	 * user.
	 */
	public static WebDriver connConfig (boolean lowssl, boolean js, boolean websec, Class<?> externalLogger, Class<?> externalProgressMonitor, boolean appSysProxyUse, final String appProxyHost, final int appProxyPort, final String appHttpsProxyHost, final int appHttpsProxyPort, boolean appProxyAuthUse, final String ProxyUser, final String ProxyPass, boolean headlessMode) throws Exception {
		// Method.invoke ignores its first argument for static methods, so each logger class must
		// declare public static info, warn, error and debug taking a String. The monitor class
		// must declare a public static log(String). A missing method throws NoSuchMethodException
		// here, before the try block, so it is not wrapped.
		final Method LogInfo = externalLogger.getMethod("info", String.class);
		final Method LogWarn = externalLogger.getMethod("warn", String.class);
		final Method LogError = externalLogger.getMethod("error", String.class);
		final Method LogDebug = externalLogger.getMethod("debug", String.class);
		final Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		// Decides how the outer catch rethrows: true passes only the message on, false wraps the
		// full stack trace. Once set it stays true, so every later failure in the same call is
		// also reported by message alone.
		boolean isSelfException = false;
		String javaversion = System.getProperty("java.version");
		int javamainver;
		// Old version strings start with "1.": "1.8.0_292" yields "8". Newer ones are cut at the
		// first dot: "17.0.2" yields "17", and a plain "21" is kept whole.
		if(javaversion.startsWith("1.")) {
			javaversion = javaversion.substring(2, 3);
		} 
		else {
			int dot = javaversion.indexOf(".");
				if(dot != -1) {
					javaversion = javaversion.substring(0, dot);
				}
		}
		// The major version chooses the Selenium HTTP client below, and it also decides whether
		// --remote-allow-origins is passed to the browser.
		javamainver = Integer.parseInt(javaversion);
		LogDebug.invoke(LogDebug, logIdent + "Java-Mainversion for HTTP-Client-Choose: " 
						+ String.valueOf(javamainver));
		try {
			
			LogInfo.invoke(LogInfo, logIdent + "ChromeDriver-Webclient wird vorbereitet ...");
			
			// webdriver.http.factory is the Selenium property that picks the HTTP client used to
			// talk to the driver; it is set globally for the JVM, so other drivers in the same
			// process are affected too.
			if(javamainver >= 11) {
				System.setProperty("webdriver.http.factory", "jdk-http-client");
				LogDebug.invoke(LogDebug, logIdent + "webdriver.http.factory: jdk-http-client");
			} else {
				// auf anderes HTTPClient-Modell ausweichen, wenn unter Java 11
				System.setProperty("webdriver.http.factory", "netty");
				LogDebug.invoke(LogDebug, logIdent + "webdriver.http.factory: netty");
			}
			
			LogDebug.invoke(LogDebug, logIdent + "Angegebener Pfad zur ChromeDriver-Binary: " 
							+ rawChromeDriverBinaryPath);
			// A missing driver path is thrown before isSelfException is set, so the outer catch
			// wraps this message together with the stack trace.
			if (StringCharUtils.isNullOrEmptyOrNothing(rawChromeDriverBinaryPath)) {
				throw new Exception("Pfad zur ChromeDriver-Binary ist leer! Bitte setzen Sie für Java 'System.setProperty(\"chromedriver.binary.path\", <Pfad zur Binary>);'");
			}
			File chromeDriverPath = new File(rawChromeDriverBinaryPath);

			// When the given binary is missing, the path is rewritten from one folder name of a
			// pair to the other, and the result is checked once more. Only the paths listed below
			// are rewritten; any other missing path goes straight to the final existence check.
			if (!chromeDriverPath.exists()) {
				// Example: ".../bin/macos/chromedriver" becomes ".../bin/macos64/chromedriver" and
				// the reverse. String.replace swaps every occurrence of the folder text in the
				// whole path, not just the last folder.
				if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "macos" + File.separator + "chromedriver")) {
					rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("macos", "macos64");
				} else if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "macos64" + File.separator + "chromedriver")) {
					rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("macos64", "macos");
				} else if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "macos-arm" + File.separator + "chromedriver")) {
					rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("macos-arm", "macos-aarch64");
				} else if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "macos-aarch64" + File.separator + "chromedriver")) {
					rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("macos-aarch64", "macos-arm");
				} else if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "windows" + File.separator + "chromedriver.exe")) {
					rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("windows", "win32");
				} else if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "win32" + File.separator + "chromedriver.exe")) {
					rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("win32", "windows");
				} else if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "win64" + File.separator + "chromedriver.exe")) {
					// win64 only falls back to win32, with no reverse step, so a missing win32
					// path falls back to the windows folder instead.
					chromeDriverPath = new File(rawChromeDriverBinaryPath);
					if (!chromeDriverPath.exists()) {
						rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("win64", "win32");
					}
				} else if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "linux-arm" + File.separator + "chromedriver")) {
					rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("linux-arm", "linux-aarch64");
				} else if (rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "linux-aarch64" + File.separator + "chromedriver")) {
					rawChromeDriverBinaryPath = rawChromeDriverBinaryPath.replace("linux-aarch64", "linux-arm");
				}
				
				// Rebuilt from the possibly rewritten path; if even the sibling folder holds no
				// driver, the error names the last path that was tried.
				chromeDriverPath = new File(rawChromeDriverBinaryPath);
				if (!chromeDriverPath.exists()) {
					isSelfException = true;
					throw new Exception("Pfad zur ChromeDriver-Binary scheint nicht korrekt. (Existiert nicht) Bitte überprüfen Sie diesen: " + rawChromeDriverBinaryPath);
				}
			}
			// A directory at the driver path passes the existence check, so it is rejected here
			// instead.
			if (!chromeDriverPath.isFile()) {
				isSelfException = true;
				throw new Exception("Pfad zur ChromeDriver-Binary scheint nicht korrekt. (Keine Datei) Bitte überprüfen Sie diesen.");
			}
			// Setting the executable bit is needed on macOS and Linux when the binary was unpacked
			// without it. The boolean result of setExecutable is not checked, so the debug line is
			// written even if the change did not take effect.
			try {
				if (!chromeDriverPath.canExecute()) {
					chromeDriverPath.setExecutable(true);
					LogDebug.invoke(LogDebug, logIdent + "ChromeDriver-Binary wurde erfolgreich als ausfürbar markiert");
				}
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("ChromeDriver-Binary konnte nicht auf Ausführbarkeit geprüft oder gesetzt werden: " + ExceptionUtils.getStackTrace(error));
			}

			// The canonical path resolves relative parts, and it is the form passed to
			// webdriver.chrome.driver below.
			final String chromeDriverBinaryPath = chromeDriverPath.getCanonicalPath();

			LogDebug.invoke(LogDebug, logIdent + "Angegebener Pfad zur ChromeDriver-Logdatei: " + rawChromeDriverLogPath);
			if (StringCharUtils.isNullOrEmptyOrNothing(rawChromeDriverLogPath)) {
				throw new Exception("Pfad zur ChromeDriver-Log ist leer! Bitte setzen Sie für Java 'System.setProperty(\"chromedriver.logfile.path\", <Pfad zum Logfile>);'");
			}
			File rawChromeDriverLog = new File(rawChromeDriverLogPath);

			// Only a missing log file is created and checked for access. A failed creation is only
			// logged, and the check on the next step then throws. An existing file is used without
			// any check.
			if (!rawChromeDriverLog.exists()) {
				try {
					rawChromeDriverLog.createNewFile();
				} catch (Exception error) {
					isSelfException = true;
					LogError.invoke(LogError, logIdent + "ChromeDriver-Logdatei existierte nicht und konnte aber auch nicht angelegt werden! Überprüfen Sie die Pfadangabe; Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				}
				if (!rawChromeDriverLog.isFile() || !rawChromeDriverLog.canWrite() || !rawChromeDriverLog.canRead()) {
					throw new Exception("Pfad zur ChromeDriver-Log scheint nicht korrekt oder kann nicht geschrieben werden. Bitte überprüfen Sie diese.");
				}
			}

			final String chromeDriverLogPath = rawChromeDriverLog.getCanonicalPath();
			
			LogDebug.invoke(LogDebug, logIdent + "Angegebener Pfad zum Chrome Downloads-Verzeichnis: " + rawChromeDownloadsPath);
			// Example: with selenium.downloads.path unset and chrome.downloads.path set to a
			// folder, that folder is used; with both unset the call fails.
			if (StringCharUtils.isNullOrEmptyOrNothing(rawChromeDownloadsPath)) {
				if (StringCharUtils.isNullOrEmptyOrNothing(System.getProperty("chrome.downloads.path"))) {
					throw new Exception("Pfad zur Chrome Downloads-Ordner ist leer! Bitte setzen Sie für Java 'System.setProperty(\"selenium.downloads.path\", <Pfad zum Downloads-Verzeichnis>);'");
				} 
				rawChromeDownloadsPath = System.getProperty("chrome.downloads.path");
			}
			
			File rawChromeDownloadPath = new File(rawChromeDownloadsPath);
			
			// An existing downloads folder is deleted together with its content and then
			// recreated. Each session therefore starts with an empty folder, and anything left in
			// it by an earlier run is lost.
			if (rawChromeDownloadPath.exists()) {
				FileUtils.forceDelete(rawChromeDownloadPath);
			} 
			if (!rawChromeDownloadPath.exists()) {
				try {
					FileUtils.forceMkdir(rawChromeDownloadPath);
				} catch (Exception error) {
					isSelfException = true;
					LogError.invoke(LogError, logIdent + "Chrome Downloads-Ordner existierte nicht und konnte aber auch nicht angelegt werden! Überprüfen Sie die Pfadangabe; Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				}
				// Creation failures are only logged above; this read and write check is what
				// actually stops the call when the folder is not usable.
				if (!rawChromeDownloadPath.canWrite() || !rawChromeDownloadPath.canRead()) {
					throw new Exception("Pfad zur Chrome Downloads-Ordner scheint nicht korrekt oder kann nicht geschrieben werden. Bitte überprüfen Sie diese.");
				}
			}
			
			final String chromeDownloadsPath = rawChromeDownloadPath.getCanonicalPath();
			
			// These properties must be set before new ChromeDriver(options), because the driver
			// service reads the executable path and the log file from them when it starts.
			System.setProperty("webdriver.chrome.driver", chromeDriverBinaryPath);
			System.setProperty("selenium.LOGGER", chromeDriverLogPath);
			System.setProperty("selenium.LOGGER.level", "WARNING");
			System.setProperty("webdriver.chrome.logfile", chromeDriverLogPath);
			System.setProperty("webdriver.chrome.verboseLogging", "true");

			ChromeOptions options = new ChromeOptions();
			// Lets the browser open sites with invalid or self-signed certificates when lowssl is
			// true.
			options.setAcceptInsecureCerts(lowssl);

			// Performance logs at every level are requested, so that the browser's network events
			// can be read from the session later.
			LoggingPreferences logPrefs = new LoggingPreferences();
			logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
			// Browser preferences: German page language, no pop-ups, no password manager, and
			// downloads saved to the prepared folder without a prompt.
			Map<String, Object> chromePrefs = new HashMap<String, Object>();
			chromePrefs.put("intl.accept_languages", "de-DE,de");
			chromePrefs.put("profile.default_content_settings.popups", 0);
			chromePrefs.put("credentials_enable_service", "false");
			chromePrefs.put("password_manager_enabled", "false");
			chromePrefs.put("download.prompt_for_download", "false");
			chromePrefs.put("download.directory_upgrade", "true");
			chromePrefs.put("download.default_directory", chromeDownloadsPath);
			// Together with always_open_pdf_externally, PDF files are saved into the downloads
			// folder instead of being opened in the built-in viewer.
			chromePrefs.put("plugins.plugins_disabled", new String[] {"Chrome PDF Viewer"});
			chromePrefs.put("plugins.always_open_pdf_externally", true);
			// JavaScript is switched off through several preference keys at once; with js true
			// none of them is set, so the browser default applies.
			if (!js) {
				chromePrefs.put("webkit.webprefs.javascript_enabled", false);
				chromePrefs.put("profile.content_settings.exceptions.javascript.*.setting", 2);
				chromePrefs.put("profile.default_content_setting_values.javascript", 2);
				chromePrefs.put("profile.managed_default_content_settings.javascript", 2);
			}
			
			// The same map is also stored as the ChromeOptions.CAPABILITY entry below, next to the
			// "prefs" experimental option.
			options.setExperimentalOption("prefs", chromePrefs);
			options.setCapability(ChromeOptions.LOGGING_PREFS, logPrefs);
			options.setCapability(ChromeOptions.LOGGING_PREFS, logPrefs);
			options.setCapability(ChromeOptions.CAPABILITY, chromePrefs);
			
			LogDebug.invoke(LogDebug, logIdent + "es wird auf eine Proxy-Konfiguration geprüft ...");
			
			// A new Proxy object has no type until one of the branches below sets it; each
			// successful branch does set one before options.setProxy.
			org.openqa.selenium.Proxy proxy = new org.openqa.selenium.Proxy();
			// This branch is taken when the system proxy is off and neither the HTTP nor the HTTPS
			// host/port pair is complete. Example: host "proxy" with port 8080 for HTTP makes the
			// HTTP pair complete, so the else branch runs instead.
			if (appSysProxyUse != true && ((appProxyHost == null || appProxyPort == -1 || appSysProxyUse == true) && (appHttpsProxyHost == null || appHttpsProxyPort == -1 || appSysProxyUse == true))) {
				// Half-filled pairs are rejected only when no pair is complete. Example: host set
				// with port -1 fails here, while the same half-filled HTTPS entry next to a
				// complete HTTP pair is silently ignored in the else branch.
				if (appProxyHost != null && appProxyPort == -1 && appSysProxyUse != true) {
					throw new Exception("Es ist ein HTTP-Proxy eingetragen aber die Port-Einstellung fehlt!");
				} else if (appProxyHost == null && appProxyPort != -1 && appSysProxyUse != true) {
					throw new Exception("Es ist ein HTTP-Proxy-Port eingetragen aber die Host-Einstellung fehlt!");
				} else if (appHttpsProxyHost != null && appHttpsProxyPort == -1 && appSysProxyUse != true) {
					throw new Exception("Es ist ein HTTPS-Proxy eingetragen aber die Port-Einstellung fehlt!");
				} else if (appHttpsProxyHost == null && appHttpsProxyPort != -1 && appSysProxyUse != true) {
					throw new Exception("Es ist ein HTTPS-Proxy-Port eingetragen aber die Host-Einstellung fehlt!");
				}
				else {
					// With no proxy entries at all, the browser is told to connect directly.
					proxy.setProxyType(org.openqa.selenium.Proxy.ProxyType.DIRECT);
					LogDebug.invoke(LogDebug, logIdent + "... es ist auf keine aktive Weise ein Proxy eingestellt");
				}
			} else {
				LogInfo.invoke(LogInfo, logIdent + "ChromeDriver Proxy-Einstellungen setzen ...");
				MonitorLog.invoke(MonitorLog, "ChromeDriver Proxy-Einstellungen setzen ...");
				LogDebug.invoke(LogDebug, logIdent + "Die Applikation nutzt den System-Proxy: " + appSysProxyUse);
				LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Host von der Applikation ist: " + appProxyHost);
				LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Port von der Applikation ist: " + appProxyPort);
				LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Host von der Applikation ist: " + appHttpsProxyHost);
				LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Port von der Applikation ist: " + appHttpsProxyPort);
				// java.net.useSystemProxies makes the default ProxySelector read the operating
				// system's proxy settings; only the first entry returned for one http and one
				// https address is used.
				if (appSysProxyUse == true) {
					System.setProperty("java.net.useSystemProxies", "true");
					// java.net.Proxy.toString gives "DIRECT" for no proxy, otherwise the type and
					// the address joined by " @ ", for example "HTTP @ proxy.local:3128".
					String sysProxyInfoHTTP = ProxySelector.getDefault().select(new URI("http://www.java.de")).get(0).toString();
					String sysProxyInfoHTTPS = ProxySelector.getDefault().select(new URI("https://www.mydrive.ch")).get(0).toString();
					int sysProxyFehler = 0;
					LogDebug.invoke(LogDebug, logIdent + "HTTP Proxy-Einstellung des Systems ist für Java: " + sysProxyInfoHTTP);
					LogDebug.invoke(LogDebug, logIdent + "HTTPS Proxy-Einstellung des Systems ist für Java: " + sysProxyInfoHTTPS);					
					// When both lookups report DIRECT, the system-proxy option is kept but the
					// browser connects directly, with only an informational warning.
					if (sysProxyInfoHTTP == "DIRECT" && sysProxyInfoHTTPS == "DIRECT") {
						MonitorLog.invoke(MonitorLog, "Info-Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy im System eingetragen!");
						LogInfo.invoke(LogInfo, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy im System eingetragen!");
						proxy.setProxyType(org.openqa.selenium.Proxy.ProxyType.DIRECT);
					} else {
						String sysProxyHost = null;
						int sysProxyPort = 0;
						String sysHttpsProxyHost = null;
						int sysHttpsProxyPort = 0;
						// Example: "HTTP @ proxy.local:3128" splits into "HTTP" and
						// "proxy.local:3128", and that splits on ":" into host "proxy.local" and
						// port 3128.
						if (sysProxyInfoHTTP != "DIRECT") {
							String[] sysProxyValuesString = sysProxyInfoHTTP.split(" @ ");
							LogDebug.invoke(LogDebug, logIdent + "SysProxyValuesString: " + sysProxyValuesString);
							String sysProxyProtokol = sysProxyValuesString[0];
							LogDebug.invoke(LogDebug, logIdent + "SysProxyProtokol: " + sysProxyProtokol);
							final String SysProxySetting = sysProxyValuesString[1];
							LogDebug.invoke(LogDebug, logIdent + "SysProxySetting: " + SysProxySetting);
							final String[] sysProxyString = SysProxySetting.split(":");
							LogDebug.invoke(LogDebug, logIdent + "SysProxyString: " + sysProxyString);
							sysProxyHost = sysProxyString[0];
							LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Host des Systems ist für Java: " + sysProxyHost);
							// A non-numeric port throws NumberFormatException here, and the outer
							// catch wraps that with its stack trace.
							sysProxyPort = Integer.parseInt(sysProxyString[1]);
							LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Port des Systems ist für Java: " + sysProxyPort);
						} else {
							MonitorLog.invoke(MonitorLog, "Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTP im System eingetragen!");
							LogWarn.invoke(LogWarn, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTP im System eingetragen!");
							sysProxyFehler++;
						}
						if (sysProxyInfoHTTPS != "DIRECT") {
							String[] sysHttpsProxyValuesString = sysProxyInfoHTTPS.split(" @ ");
							LogDebug.invoke(LogDebug, logIdent + "sysHttpsProxyValuesString: " + sysHttpsProxyValuesString);
							String sysHttpsProxyProtokol = sysHttpsProxyValuesString[0];
							LogDebug.invoke(LogDebug, logIdent + "sysHttpsProxyProtokol: " + sysHttpsProxyProtokol);
							final String sysHttpsProxySetting = sysHttpsProxyValuesString[1];
							LogDebug.invoke(LogDebug, logIdent + "sysHttpsProxySetting: " + sysHttpsProxySetting);
							final String[] sysHttpsProxyString = sysHttpsProxySetting.split(":");
							LogDebug.invoke(LogDebug, logIdent + "sysHttpsProxyString: " + sysHttpsProxyString);
							sysHttpsProxyHost = sysHttpsProxyString[0];
							LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Host des Systems ist für Java: " + sysHttpsProxyHost);
							sysHttpsProxyPort = Integer.parseInt(sysHttpsProxyString[1]);
							LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Port des Systems ist für Java: " + sysHttpsProxyPort);
						} else {
							MonitorLog.invoke(MonitorLog, "Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTPS im System eingetragen!");
							LogWarn.invoke(LogWarn, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTPS im System eingetragen!");
							sysProxyFehler++;
						}
						// The parsed host and port only prove that a system entry exists. The
						// browser gets type SYSTEM and reads the operating system's proxy settings
						// itself, so the parsed values are not passed to it.
						if (sysHttpsProxyHost != null && sysHttpsProxyPort != -1) { // HTTPS Systemproxy bevorzugen
							proxy.setProxyType(org.openqa.selenium.Proxy.ProxyType.SYSTEM);
							MonitorLog.invoke(MonitorLog, "OK: Es wird der HTTPS-Proxy vom System benutzt");
							LogInfo.invoke(LogInfo, logIdent + "Es wird der HTTPS-Proxy vom System benutzt");
						} else if (sysProxyHost != null && sysProxyPort != -1) { // HTTP-Systemproxy zur Not noch verwenden
							proxy.setProxyType(org.openqa.selenium.Proxy.ProxyType.SYSTEM);
							MonitorLog.invoke(MonitorLog, "Warnung: Es wird der HTTP-Proxy vom System benutzt. Sollte dieser kein HTTPS unterstüzen gibt es Fehler!");
							LogWarn.invoke(LogWarn, logIdent + "Es wird der HTTP-Proxy vom System benutzt. Sollte dieser kein HTTPS unterstüzen gibt es Fehler!");
						} else {
							// Each missing protocol above adds one to the counter, and this
							// increment adds one more. So 3 is reached only when neither HTTP nor
							// HTTPS had an entry, and only then are the hints about clearing the
							// system-proxy option shown.
							if (++sysProxyFehler == 3) {
								MonitorLog.invoke(MonitorLog, "Warnungs-INFO: Es sieht so aus als würden Sie eigentlich keinen Proxy verwenden ...");
								MonitorLog.invoke(MonitorLog, "Warnungs-INFO: ... entfernen Sie daher womöglich einfach den Hacken der Proxykonfiguration ...");
								MonitorLog.invoke(MonitorLog, "Warnungs-INFO: ... 'System-Einstellungen verwenden' in den Programm-Einstellungen, um diesen Fehler zu beheben");
							}
							throw new Exception("Systemproxy-Einstellungen verwenden ist gewählt: aber bei diesen fehlt offensichtlich ein Eintrag!");
						}
					}
				} else if (appHttpsProxyHost != null && appHttpsProxyPort != -1 && appSysProxyUse != true) { // HTTPS der Applikation zuerst
					proxy.setProxyType(org.openqa.selenium.Proxy.ProxyType.MANUAL);
					proxy.setHttpProxy(appHttpsProxyHost + ":" + appHttpsProxyPort);
					proxy.setSslProxy(appHttpsProxyHost + ":" + appHttpsProxyPort);
					MonitorLog.invoke(MonitorLog, "OK: Es wird der HTTPS-Proxy von der Applikation benutzt");
					LogInfo.invoke(LogInfo, logIdent + "Es wird der HTTPS-Proxy von der Applikation benutzt");
				} else if (appProxyHost != null && appProxyPort != -1 && appSysProxyUse != true) { // HTTP von Applikation zur Not noch verwenden
					proxy.setProxyType(org.openqa.selenium.Proxy.ProxyType.MANUAL);
					proxy.setHttpProxy(appProxyHost + ":" + appProxyPort);
					proxy.setSslProxy(appProxyHost + ":" + appProxyPort);
					MonitorLog.invoke(MonitorLog, "Warnung: Es wird der HTTP-Proxy von der Applikation benutzt. Sollte dieser kein HTTPS unterstüzen gibt es Fehler!");
					LogWarn.invoke(LogWarn, logIdent + "Es wird der HTTP-Proxy von der Applikation benutzt. Sollte dieser kein HTTPS unterstüzen gibt es Fehler!");
				}
			}		
			LogDebug.invoke(LogDebug, logIdent + "Erzeugtes Proxy-Objekt::: Type: " + proxy.getProxyType()+" ::: HTTP: "+proxy.getHttpProxy()+" ::: HTTPS: "+proxy.getSslProxy()+" ::: noProxy: "+proxy.getNoProxy());
			
			// The proxy is attached even when it is DIRECT, which pins the browser to a direct
			// connection.
			options.setProxy(proxy);
			
			// These switches are the same for every session; only the headless, web-security and
			// remote-origin switches depend on parameters.
			List<String> comlineArgs = new ArrayList<String>();
			comlineArgs.add("--lang=de-DE");
			comlineArgs.add("--disable-geolocation");
			comlineArgs.add("--disable-notifications");
			comlineArgs.add("--disable-gpu");
			comlineArgs.add("--disable-infobars");
			comlineArgs.add("--disable-password-generation");
			comlineArgs.add("--disable-extensions");
			comlineArgs.add("--disable-browser-side-navigation");
			comlineArgs.add("--incognito");
			comlineArgs.add("--disable-sync");
			comlineArgs.add("--enable-features=NetworkServiceInProcess");
			comlineArgs.add("--disable-features=NetworkService");
			comlineArgs.add("--disable-component-update");
			comlineArgs.add("--window-size=1920,1080");
			comlineArgs.add("--start-maximized");
			// "--headless=new" selects Chrome's newer headless mode; the download command sent
			// after start-up is needed only for this case.
			if (headlessMode) {
				comlineArgs.add("--headless=new");
			}
			if (!websec) {
				comlineArgs.add("--disable-web-security");
			}
			comlineArgs.add("--dns-prefetch-disable");
			comlineArgs.add("--no-sandbox");
			comlineArgs.add("--disable-setuid-sandbox");
			comlineArgs.add("--disable-dev-shm-usage");
			// Only added when the netty client was chosen for Java below 11; the JDK HTTP client
			// path does not get this switch.
			if (javamainver < 11) {
				comlineArgs.add("--remote-allow-origins=*");
			}
			options.addArguments(comlineArgs);
			
			// The Chromium root is required even when the installed Chrome will be used, because
			// the fallback and cleanup below rely on it.
			if (StringCharUtils.isNullOrEmptyOrNothing(rawChromiumRootPath)) {
				throw new Exception("Ablage-Pfad zu alternativem Chromium ist leer! Bitte setzen Sie für Java 'System.setProperty(\"chromium.root.path\", <Ablagepfad>);'");
			}
			File ChromiumRootPath = new File(rawChromiumRootPath);
			// An empty root folder is removed, so that the exists() checks below are true only
			// when a Chromium was actually downloaded into it.
			if (ChromiumRootPath.exists() && ChromiumRootPath.list().length < 1) {
				LogDebug.invoke(LogDebug, logIdent + "Leeres Verzeichnis des alternativen Chromium wird entfernt ...");
				FileUtils.forceDelete(ChromiumRootPath);
			}
			// alternativeChromiumBrowserIsUsed decides later cleanup and is passed to the version
			// check. freshChrome records a download or retry in this call, and it makes the
			// version check be skipped.
			boolean alternativeChromiumBrowserIsUsed = false;
			boolean freshChrome = false;
			try {
				// Forced mode skips the installed browser: the Chromium is downloaded if its
				// binary is missing, checked, security-checked and then started.
				if (forceUseAlterateBrowser) {
					alternativeChromiumBrowserIsUsed = true;
					LogInfo.invoke(LogInfo, logIdent + "Nutzung des alternativen Chromium-Browser wurde erzwungen. (Property(\"selenium.forceuse.alternatebrowser\") = true)");
					MonitorLog.invoke(MonitorLog, "Nutzung des alternativen Chromium-Browser wurde erzwungen. (Property(\"selenium.forceuse.alternatebrowser\") = true)");
					File chromiumBrowser = new File(rawChromiumBinaryPath);
					if (!chromiumBrowser.exists() || !chromiumBrowser.isFile()) {
						try {
							ChromeDriverUtils.getChromiumBrowser(externalLogger, externalProgressMonitor);
							freshChrome = true;
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error);
						}
					}
					try {
						// In forced mode checkChromiumBinary does not throw for a missing binary,
						// so a failed download is not caught at this step.
						checkChromiumBinary(externalLogger);
					} catch (Exception checkererror) {
						isSelfException = true;
						throw new Exception(checkererror.getMessage());
					}
					LogDebug.invoke(LogDebug, logIdent + "Setze Pfad zur alternativen Chromium-Binary: " + rawChromiumBinaryPath);
					options.setBinary(rawChromiumBinaryPath);
					alternativeChromiumBrowserIsUsed = true;
					// Any failure of the security check ends the call with that check's message;
					// the browser is not started without it.
					try { // secCheck
						ChromeDriverUtils.secuityCheckOfBrowser(externalLogger, externalProgressMonitor);
					} catch (Exception checkerror) {
						isSelfException = true;
						throw new Exception(checkerror.getMessage());
					}
				}
				/*
				 * Standard-Init
				 */
				LogInfo.invoke(LogInfo, logIdent + "Selenium WebDriver über ChromeDriver wird gestartet ...");
				MonitorLog.invoke(MonitorLog, "Selenium WebDriver über ChromeDriver wird gestartet ...");
				// Without forced mode this starts the installed Chrome. A WebDriverException from
				// here or from the forced path goes to the fallback handling below.
				driver = new ChromeDriver(options);
			} catch (WebDriverException driverException) { 
				// Fehler wenn kein Browser installiert, oder falsche Version
				final String shortException = driverException.getMessage().split("\r\n|\r|\n|"+System.lineSeparator(),2)[0];
				LogDebug.invoke(LogDebug, logIdent + "Erst-Initialisierung von ChromeDriver fehlgeschlagen, reagiere auf Exception:  " + shortException);
				// Only these five message fragments mean that the browser is missing, unreachable
				// or the wrong version. Any other driver error is rethrown wrapped, after removing
				// a downloaded Chromium unless forced mode is on.
				if (!shortException.contains("cannot find Chrome binary")
						&& !shortException.contains("chrome not reachable")
						&& !shortException.contains("Chrome version must be ")
						&& !shortException.contains("This version of ChromeDriver only supports Chrome version")
						&& !shortException.contains("DevToolsActivePort file doesn")
				) {
					if (ChromiumRootPath.exists() && !forceUseAlterateBrowser) {
						LogInfo.invoke(LogInfo, logIdent + "Hinweis: Chrome gefunden. Alternativer Chromium wird daher nun wieder entfernt ...");
						MonitorLog.invoke(MonitorLog, "Hinweis: Chrome gefunden. Alternativer Chromium wird daher nun wieder entfernt ...");
						FileUtils.forceDelete(ChromiumRootPath);
					}
					throw new Exception(driverException);
				}
				LogInfo.invoke(LogInfo, logIdent + "-> Erst-Initialisierung des WebDriver nicht erfolgreich, der Start dauert daher länger:");
				MonitorLog.invoke(MonitorLog, "-> Erst-Initialisierung des WebDriver nicht erfolgreich, der Start dauert daher länger:");
				try {
					// A root folder plus a not-found or unreachable error means the Chromium was
					// already in use. In that case nothing is downloaded and the code goes
					// straight to the binary check.
					if (ChromiumRootPath.exists()
							&& !shortException.contains("Chrome version must be ")
							&& !shortException.contains("This version of ChromeDriver only supports Chrome version")
							&& !shortException.contains("DevToolsActivePort file doesn")
					) {
						LogInfo.invoke(LogInfo, logIdent + "-> Sie verwenden bereits den alternativen Chromium-Browser. Info: Google Chrome beschleunigt den WebDriver-Start!");
						MonitorLog.invoke(MonitorLog, "-> Sie verwenden bereits den alternativen Chromium-Browser. Info: Google Chrome beschleunigt den WebDriver-Start!");
					} else { 
						// The trimmed first line is shown to the user in the warnings below.
						String errorMsg = shortException.trim();
						LogDebug.invoke(LogDebug, logIdent + "errorMsg substring(31,69): " + errorMsg);
						// A version or DevTools error without a downloaded Chromium triggers a
						// download. freshChrome set to true later skips the version check, since
						// the new build is used as is.
						if (!ChromiumRootPath.exists() && 
								(shortException.contains("Chrome version must be ")
								|| shortException.contains("This version of ChromeDriver only supports Chrome version")
								|| shortException.contains("DevToolsActivePort file doesn")
								)
						) {
							LogWarn.invoke(LogWarn, logIdent + "Chrome/Chromium liegt in einer nicht kompatiblen Version vor (Fehler: " + errorMsg + "). Dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Chrome in einer kompatiblen Version gefunden wird!)");
							MonitorLog.invoke(MonitorLog, "Hinweis: Chrome/Chromium liegt in einer nicht kompatiblen Version vor (Fehler: " + errorMsg + ") ...");
							MonitorLog.invoke(MonitorLog, "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Chrome in einer kompatiblen Version gefunden wird!)");
							try {
								ChromeDriverUtils.getChromiumBrowser(externalLogger, externalProgressMonitor);
								freshChrome = true;
							} catch (Exception error) {
								isSelfException = true;
								throw new Exception(error);
							}
						} else if (ChromiumRootPath.exists() && 
								(shortException.contains("Chrome version must be ")
								|| shortException.contains("This version of ChromeDriver only supports Chrome version")
								|| shortException.contains("DevToolsActivePort file doesn")
								)
						) {
							// A version error with a Chromium already present reuses that copy
							// without downloading it again; a mismatch there is handled after the
							// second start.
							LogWarn.invoke(LogWarn, logIdent + "Chrome/Chromium liegt in einer nicht kompatiblen Version vor (Fehler: " + errorMsg + "). Daher wird nun der automatisch nachgeladene Chromium verwendet ... (dieser wird wieder entfernt, wenn Chrome in einer kompatiblen Version gefunden wird!)");
							MonitorLog.invoke(MonitorLog, "Hinweis: Chrome/Chromium liegt in einer nicht kompatiblen Version vor (Fehler: " + errorMsg + ") ...");
							MonitorLog.invoke(MonitorLog, "... daher wird nun der automatisch nachgeladene Chromium verwendet ... (dieser wird wieder entfernt wenn Chrome in einer kompatiblen Version gefunden wird!)");
						} else {
							// The remaining case is a missing or unreachable browser with no root
							// folder, so a Chromium is downloaded.
							LogWarn.invoke(LogWarn, logIdent + "Chrome/Chromium konnte nicht gefunden werden. Dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Chrome gefunden wird!)");
							MonitorLog.invoke(MonitorLog, "Hinweis: Chrome/Chromium konnte nicht gefunden werden ...");
							MonitorLog.invoke(MonitorLog, "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Chrome gefunden wird!)");
							try {
								ChromeDriverUtils.getChromiumBrowser(externalLogger, externalProgressMonitor);
								freshChrome = true;
							} catch (Exception error) {
								isSelfException = true;
								throw new Exception(error);
							}
						}
					}
					// A failed binary check here triggers one more download instead of ending the
					// call, unlike the checks in forced mode and in the version-retry path.
					try {
						checkChromiumBinary(externalLogger);
					} catch (Exception checkererror) {
						LogWarn.invoke(LogWarn, logIdent + "Alternative Chromium-Binary fehlerhaft oder nicht korrekt (Existiert nicht, keine Datei). Chromium wird daher nun neu geladen ... (und wird wieder entfernt, wenn Chrome gefunden wird!)");
						MonitorLog.invoke(MonitorLog, "Hinweis: Alternative Chromium-Binary fehlerhaft oder nicht korrekt (Existiert nicht, keine Datei) ...");
						MonitorLog.invoke(MonitorLog, "Chromium wird daher nun neu geladen ... (und wird wieder entfernt, wenn Chrome gefunden wird!)");
						try {
							ChromeDriverUtils.getChromiumBrowser(externalLogger, externalProgressMonitor);
							freshChrome = true;
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error);
						}
					}
					LogDebug.invoke(LogDebug, logIdent + "Setze Pfad zur alternativen Chromium-Binary: " + rawChromiumBinaryPath);
					// From here the session uses the alternative Chromium, which stops the cleanup
					// after start-up from deleting its folder.
					options.setBinary(rawChromiumBinaryPath);
					alternativeChromiumBrowserIsUsed = true;
					try { // secCheck
						ChromeDriverUtils.secuityCheckOfBrowser(externalLogger, externalProgressMonitor);
					} catch (Exception checkerror) {
						isSelfException = true;
						throw new Exception(checkerror.getMessage());
					}
					/*
					 * Init Browser/Driver mit dem alternativen Chromium 
					 */
					try {
						// Second start attempt, now with the alternative binary set in the
						// options.
						driver = new ChromeDriver(options);
					} catch (Exception ownChromiumDriverExcption) {
						String shortExceptionOwnChromium = ownChromiumDriverExcption.getMessage().split("\r\n|\r|\n|"+System.lineSeparator(),2)[0];
						LogDebug.invoke(LogDebug, logIdent + "Initialisierung des alternativen Chromium fehlgeschlagen, reagiere auf Exception:  " + shortExceptionOwnChromium);
						// A version mismatch of the downloaded Chromium itself leads to a fresh
						// download, which replaces the outdated build.
						if 	(ChromiumRootPath.exists() && (
								shortExceptionOwnChromium.contains("Chrome version must be ") 
								|| shortExceptionOwnChromium.contains("This version of ChromeDriver only supports Chrome version")
								)
							) {
							LogWarn.invoke(LogWarn, logIdent + "Alternativer Chromium liegt in einer nicht kompatiblen Version vor (Fehler: " + shortExceptionOwnChromium + "). Dieser wird daher nun automatisch aktualisiert ... (und wird wieder entfernt, wenn Chrome in einer kompatiblen Version gefunden wird!)");
							MonitorLog.invoke(MonitorLog, "Hinweis: Alternativer Chromium liegt in einer nicht kompatiblen Version vor (Fehler: " + shortExceptionOwnChromium + ") ...");
							MonitorLog.invoke(MonitorLog, "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Chrome in einer kompatiblen Version gefunden wird!)");
							try {
								ChromeDriverUtils.getChromiumBrowser(externalLogger, externalProgressMonitor);
								freshChrome = true;
							} catch (Exception error) {
								isSelfException = true;
								throw new Exception(error);
							}
						} else if (!ChromiumRootPath.exists()) {
							// If the root folder disappeared in the meantime, the Chromium is
							// downloaded again before the final retry.
							LogWarn.invoke(LogWarn, logIdent + "Alternativer Chromium konnte nicht gefunden werden. Dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Chrome gefunden wird!)");
							MonitorLog.invoke(MonitorLog, "Hinweis: Alternativer Chromium konnte nicht gefunden werden ...");
							MonitorLog.invoke(MonitorLog, "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Chrome gefunden wird!)");
							try {
								ChromeDriverUtils.getChromiumBrowser(externalLogger, externalProgressMonitor);
								freshChrome = true;
							} catch (Exception error) {
								isSelfException = true;
								throw new Exception(error);
							}
						}
						// freshChrome is set to true unconditionally, so a third start attempt
						// always runs, whatever the second failure was; an error from that attempt
						// reaches the catch below.
						freshChrome = true;
						if (freshChrome) {
							driver = new ChromeDriver(options);
						}
					}
				} catch (Exception loaderror) {
					// Errors already phrased for the user keep only their message. Anything else
					// is wrapped with its stack trace and marked, so the outer catch does not wrap
					// it a second time.
					if (isSelfException) {
						throw new Exception(loaderror.getMessage());
					}
					isSelfException = true;
					throw new Exception("Laden des alternativen Chromium fehlgeschlagen! " + ExceptionUtils.getStackTrace(loaderror));
				}
			}
			// The version check runs only when nothing was downloaded in this call. It is given
			// whether the alternative Chromium is in use.
			try {
				if (!freshChrome) {
					ChromiumVersion.checkAndSet((RemoteWebDriver) driver, alternativeChromiumBrowserIsUsed, externalLogger, externalProgressMonitor);
				}
			} catch (Exception versionErr) {
				// The running session is quit before any rethrow or restart, so no browser process
				// is left behind.
				SeleniumUtils.quitBrowserDriver(driver, externalLogger); 
				// The message "newDownloadHaveToReinitialize" is the only one that leads to a
				// restart; every other failure of the version check ends the call with its
				// message.
				if (!versionErr.getMessage().equals("newDownloadHaveToReinitialize")) {
					isSelfException = true;
					throw new Exception(versionErr.getMessage());
				}
				try {
					checkChromiumBinary(externalLogger);
				} catch (Exception checkererror) {
					isSelfException = true;
					throw new Exception(checkererror.getMessage());
				}
				// The restart always uses the alternative Chromium, after the same binary and
				// security checks as the other paths.
				options.setBinary(rawChromiumBinaryPath);
				alternativeChromiumBrowserIsUsed = true;
				try { // secCheck
					ChromeDriverUtils.secuityCheckOfBrowser(externalLogger, externalProgressMonitor);
				} catch (Exception checkerror) {
					isSelfException = true;
					throw new Exception(checkerror.getMessage());
				}
				driver = new ChromeDriver(options);
			} 
			// A root folder that still exists while the installed Chrome is in use is no longer
			// needed, so it is deleted.
			if (ChromiumRootPath.exists() && !alternativeChromiumBrowserIsUsed) {
				LogInfo.invoke(LogInfo, logIdent + "Chrome gefunden. Alternativer Chromium wird daher nun wieder entfernt ...");
				MonitorLog.invoke(MonitorLog, "Chrome gefunden. Alternativer Chromium wird daher nun wieder entfernt ...");
				FileSysUtils.forceDeleteTarget(ChromiumRootPath);
			}
			// Waits two seconds after start-up before sending the first commands to the new
			// session.
			TimeUnit.SECONDS.sleep(2);
			// Headless (incognito) Chrome verwirft Downloads ohne Page.setDownloadBehavior
			if (headlessMode) {
				// The download command is sent through the session's own HTTP executor and session
				// ID, and it points to the same folder as the download.default_directory
				// preference.
				ChromeDriverUtils.sendCommandForDownloadChromeHeadLess((HttpCommandExecutor) ((RemoteWebDriver) driver).getCommandExecutor(), ((RemoteWebDriver) driver).getSessionId(), chromeDownloadsPath, externalLogger, externalProgressMonitor);
			}
			// Scripts may run for at most 20 seconds and page loads for at most 90 seconds before
			// Selenium raises a timeout.
			driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(20));  // seconds
			driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(90));  // seconds
			LogInfo.invoke(LogInfo, logIdent + "Session-ID: " + ((org.openqa.selenium.remote.RemoteWebDriver) driver).getSessionId());
			LogInfo.invoke(LogInfo, logIdent + "ChromeDriver-Webclient wurde erfolgreich vorbereitet");
		
		} catch (Exception error) {
			// Every failure in the set-up ends here. The browser started so far is quit, and the
			// error is rethrown as a new Exception, wrapped with its stack trace unless
			// isSelfException is set.
			SeleniumUtils.quitBrowserDriver(driver, externalLogger); 
			if(isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Erstellen des WebClient fehlgeschlagen!\nStacktrace: " + ExceptionUtils.getStackTrace(error));
			}
		}
		// Returns the static field, which holds the session started by this call.
		return driver;
	}
	
	
	/**
	 * Checks the alternative Chromium executable named by chromium.binary.path and, on Windows
	 * paths, tries the sibling folder name when the file is missing. Any failure quits the current
	 * driver and is rethrown with its message only.
	 */
	private static void checkChromiumBinary (Class<?> externalLogger) throws Exception {
		try {	
			// An empty path always throws, even in forced mode, because there is nothing to check.
			if (StringCharUtils.isNullOrEmptyOrNothing(rawChromiumBinaryPath)) {
				throw new Exception("Pfad zur Chromium-Binary ist leer! Bitte setzen Sie für Java 'System.setProperty(\"chromium.binary.path\", <Pfad zur Binary>);'");
			}
			File chromiumBinary = new File(rawChromiumBinaryPath);
			// The backslash literal matches only Windows-style paths. Example: a missing
			// "...\chrome-win32\chrome.exe" becomes "...\chrome-win\chrome.exe", and the reverse,
			// and the new path is kept in the static field.
			if (!chromiumBinary.exists() && rawChromiumBinaryPath.endsWith("chrome-win32\\chrome.exe")) {
				rawChromiumBinaryPath = rawChromiumBinaryPath.replace("chrome-win32", "chrome-win");
				chromiumBinary = new File(rawChromiumBinaryPath);
			} else if (!chromiumBinary.exists() && rawChromiumBinaryPath.endsWith("chrome-win\\chrome.exe")) {
				rawChromiumBinaryPath = rawChromiumBinaryPath.replace("chrome-win", "chrome-win32");
				chromiumBinary = new File(rawChromiumBinaryPath);
			}
			// In forced mode a missing or non-file binary is accepted, so the caller goes on and
			// sets the path on the options unchanged.
			if (!chromiumBinary.exists() && forceUseAlterateBrowser) {
				// bei erzwungenem alternativem Browser kein Fehler
			} else if (!chromiumBinary.exists()) {
				throw new Exception("Pfad zur Chromium-Binary scheint nicht korrekt. (Existiert nicht) Bitte überprüfen Sie diesen: " + chromiumBinary.getCanonicalPath());
			}
			if (!chromiumBinary.isFile() && forceUseAlterateBrowser) {
				// bei erzwungenem alternativem Browser kein Fehler
			} else if (!chromiumBinary.isFile()) {
				throw new Exception("Pfad zur Chromium-Binary scheint nicht korrekt. (Keine Datei) Bitte überprüfen Sie diesen: " + chromiumBinary.getCanonicalPath());
			}
			if (!chromiumBinary.exists() && forceUseAlterateBrowser) {
				// bei erzwungenem alternativem Browser kein Fehler
			} else if (!chromiumBinary.exists()) {
				throw new Exception("Pfad zur Chromium-Binary scheint nicht korrekt. (Existiert nicht) Bitte überprüfen Sie diesen: " + chromiumBinary.getCanonicalPath());
			}
			if (!chromiumBinary.isFile() && forceUseAlterateBrowser) {
				// bei erzwungenem alternativem Browser kein Fehler
			} else if (!chromiumBinary.isFile()) {
				throw new Exception("Pfad zur Chromium-Binary scheint nicht korrekt. (Keine Datei) Bitte überprüfen Sie diesen: " + chromiumBinary.getCanonicalPath());
			}
		} catch (Exception error) {
			// Quits the shared driver, which may be a session already started in this call, and
			// then rethrows; the stack trace of the original error is not kept.
			SeleniumUtils.quitBrowserDriver(driver, externalLogger); 
			throw new Exception(error.getMessage());
		}
	}

}
