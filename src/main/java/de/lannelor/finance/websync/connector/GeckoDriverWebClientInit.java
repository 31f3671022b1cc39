/*
 * Builds and returns a Firefox WebDriver session through geckodriver, configured from JVM system
 * properties captured when the class loads and from the parameters of connConfig. connConfig first
 * checks the driver binary, log file and downloads folder and publishes their paths as system
 * properties. It then builds a Firefox profile, proxy and argument list and starts the browser. If
 * the first start fails with one of several recognised WebDriver errors, it switches to an
 * alternative Firefox under the configured root path, fetching it through GeckoDriverUtils when
 * needed, and deletes that copy again once the installed browser works. The driver lives in a
 * static field, so each call replaces the one held from the previous call.
 */
package de.lannelor.finance.websync.connector;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.check.FirefoxVersion;
import de.lannelor.finance.websync.utils.webdrivertools.GeckoDriverUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ProxySelector;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Holds no instance state: every setting comes from the static fields below, which read their
 * system properties once when the class is first loaded, so later changes to those properties are
 * not seen unless connConfig reads them again itself.
 */
public class GeckoDriverWebClientInit {

	/**
	 * Prefix put in front of every message sent to the external logger; messages to the progress
	 * monitor are sent without it.
	 */
	private static final String logIdent = "[WebSync:" + GeckoDriverWebClientInit.class.getSimpleName() + "] ";
	/**
	 * Shared by all calls and returned at the end; on an early failure it still holds the driver
	 * from an earlier call, or null, and that is what the error handler passes to
	 * quitBrowserDriver.
	 */
	private static WebDriver driver = null;
	/**
	 * Not final because a missing macOS driver path is swapped to its sibling variant and written
	 * back here, so the corrected path persists for later calls.
	 */
	private static String rawGeckoDriverBinaryPath = System.getProperty("webdriver.gecko.driver");
	private static final String rawGeckoDriverLogPath = System.getProperty("geckodriver.logfile.path");
	/**
	 * Directory of the alternative Firefox; whether it exists decides between downloading, reusing
	 * or deleting that copy.
	 */
	private static final String rawFirefoxRootPath = System.getProperty("firefox.root.path");
	private static final String rawFirefoxBinaryPath = System.getProperty("firefox.binary.path");
	/**
	 * Not final because, when this property is empty, connConfig falls back to the
	 * firefox.downloads.path property and stores that value here for later calls.
	 */
	private static String rawFirefoxDownloadsPath = System.getProperty("selenium.downloads.path");
	/**
	 * Boolean.parseBoolean gives false for a missing property, so the installed Firefox is tried
	 * first unless the property reads "true", in any letter case.
	 */
	private static final boolean forceUseAlterateBrowser = Boolean.parseBoolean(System.getProperty("selenium.forceuse.alternatebrowser"));

	/**
	 * Initialisiert den GeckoDriver.
	 * Externer Logger Objekt wird benötigt.
	 * @param lowssl			true: Ignoriert SSL-Fehler der Server.<p>
	 * 							false: Erzwingt SSL-Verbindungen und validiert ihr Zertifikate der Server.
	 * @param js 				Javascript nutzen?
	 * @param websec 			Web-Sicherheit nutzen?
	 * @param ExternalLogger 	Externes Logger-Object welches beschrieben werden kann.
	 * @throws Exception		Sobald etwas beim erstellen fehlschlägt
	* @return WebDriver Objekt
	 * */
	public static WebDriver connConfig(boolean lowssl, boolean js, boolean websec, Class<?> ExternalLogger,
												  Class<?> ExternalProgressMonitor,
												  boolean appSysProxyUse, String appProxyHost, int appProxyPort,
												  String appHttpsProxyHost, int appHttpsProxyPort,
												  boolean appProxyAuthUse, String ProxyUser, String ProxyPass,
												  boolean headlessMode) throws Exception {
		// Looks up the logging entry points by reflection. Each must be a public method taking one
		// String, or getMethod throws before the try block and no cleanup runs. Every invoke below
		// passes the Method object itself as the receiver, which Method.invoke ignores only for
		// static methods, so these methods must be static.
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
		Method LogWarn = ExternalLogger.getMethod("warn", String.class);
		Method LogError = ExternalLogger.getMethod("error", String.class);
		Method LogDebug = ExternalLogger.getMethod("debug", String.class);
		Method MonitorLog = ExternalProgressMonitor.getMethod("log", String.class);

		// Set before throwing an error whose message is already written for the user; the outer
		// catch then rethrows only that message instead of wrapping it with a full stack trace.
		boolean isSelfException = false;

		try {
			LogInfo.invoke(LogInfo, logIdent + "GeckoDriver-Webclient wird vorbereitet ...");
			LogDebug.invoke(LogDebug, logIdent + "Angegebener Pfad zur GeckoDriver-Binary: "+rawGeckoDriverBinaryPath);
			String firefoxDriverBinaryPath;
			// A driver path that StringCharUtils treats as empty stops the setup at once;
			// otherwise the file must exist, be a regular file and be executable.
			if ( !StringCharUtils.isNullOrEmptyOrNothing(rawGeckoDriverBinaryPath) ) {
				// Existiert die Binary nicht, werden die Bezeichnungen der macOS-Pfadvarianten gegeneinander getauscht
				File geckoDriverBinary = new File(rawGeckoDriverBinaryPath);
				if (!geckoDriverBinary.exists()) {
					// Only paths ending in the bundled layout .../bin/<variant>/geckodriver are
					// swapped, macos with macos64 and macos-arm with macos-aarch64, in both
					// directions. For example, a missing .../bin/macos/geckodriver is retried as
					// .../bin/macos64/geckodriver. replace() substitutes every occurrence of the
					// variant name anywhere in the path, not just the last folder.
					if (rawGeckoDriverBinaryPath.endsWith("hibiscus.scripting.geckodriver"+File.separator+"bin"+File.separator+"macos"+File.separator+"geckodriver")) {
						rawGeckoDriverBinaryPath = rawGeckoDriverBinaryPath.replace("macos", "macos64");
					} else if (rawGeckoDriverBinaryPath.endsWith("hibiscus.scripting.geckodriver"+File.separator+"bin"+File.separator+"macos64"+File.separator+"geckodriver")) {
						rawGeckoDriverBinaryPath = rawGeckoDriverBinaryPath.replace("macos64", "macos");
					} else if (rawGeckoDriverBinaryPath.endsWith("hibiscus.scripting.geckodriver"+File.separator+"bin"+File.separator+"macos-arm"+File.separator+"geckodriver")) {
						rawGeckoDriverBinaryPath = rawGeckoDriverBinaryPath.replace("macos-arm", "macos-aarch64");
					} else if (rawGeckoDriverBinaryPath.endsWith("hibiscus.scripting.geckodriver"+File.separator+"bin"+File.separator+"macos-aarch64"+File.separator+"geckodriver")) {
						rawGeckoDriverBinaryPath = rawGeckoDriverBinaryPath.replace("macos-aarch64", "macos-arm");
					}
					geckoDriverBinary = new File(rawGeckoDriverBinaryPath);
					// If neither the given path nor its swapped sibling exists, setup stops with a
					// user-facing message.
					if (!geckoDriverBinary.exists()) {
						isSelfException = true;
						throw new Exception("Pfad zur GeckoDriver-Binary scheint nicht korrekt. (Existiert nicht) Bitte überprüfen Sie diesen.");
					}
				}
				// A directory at the driver path is rejected. A missing execute permission is
				// granted, and only an exception thrown by canExecute or setExecutable aborts
				// here.
				if ( geckoDriverBinary.isFile() ) {
					try {
						if ( !geckoDriverBinary.canExecute() ) {
							geckoDriverBinary.setExecutable(true);
							LogDebug.invoke(LogDebug, logIdent+"GeckoDriver-Binary wurde erfolgreich als ausfürbar markiert");
						}
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("GeckoDriver-Binary konnte nicht auf Ausführbarkeit geprüft oder gesetzt werden: " + ExceptionUtils.getStackTrace(error));
					}
				} else {
					isSelfException = true;
					throw new Exception("Pfad zur GeckoDriver-Binary scheint nicht korrekt. (Keine Datei) Bitte überprüfen Sie diesen.");
				}
				// The canonical form resolves relative segments and links, so the system property
				// set further down holds an absolute path.
				firefoxDriverBinaryPath = geckoDriverBinary.getCanonicalPath();
			} else {
				// isSelfException stays false here, so the outer catch wraps this message together
				// with its stack trace.
				throw new Exception("Pfad zur GeckoDriver-Binary ist leer! Bitte setzen Sie für Java 'System.setProperty(\"webdriver.gecko.driver\", <Pfad zur Binary>);'");
			}

			LogDebug.invoke(LogDebug, logIdent + "Angegebener Pfad zur GeckoDriver-Logdatei: " + rawGeckoDriverLogPath);
			String firefoxDriverLogPath;
			if ( !StringCharUtils.isNullOrEmptyOrNothing(rawGeckoDriverLogPath) ) {
				File rawGeckoDriverLog = new File(rawGeckoDriverLogPath);
				// A missing log file is created. A failure to create it is only logged, and the
				// following checks decide whether to abort. A path that already exists is accepted
				// without these checks.
				if ( !rawGeckoDriverLog.exists() ) {
					try {
						// createNewFile does not create missing parent directories; in that case
						// it throws, which is caught just below.
						rawGeckoDriverLog.createNewFile();    // Logdatei anlegen
					} catch (Exception error) {
						isSelfException = true;
						LogError.invoke(LogError, logIdent + "GeckoDriver-Logdatei existierte nicht und konnte aber auch nicht angelegt werden! \\u00dcberpr\u00fcfen Sie die Pfadangabe; Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
					}
					if (!rawGeckoDriverLog.isFile() || !rawGeckoDriverLog.canWrite() || !rawGeckoDriverLog.canRead()) {
						throw new Exception("Pfad zur GeckoDriver-Log scheint nicht korrekt oder kann nicht geschrieben werden. Bitte überprüfen Sie diese.");
					}
				}
				firefoxDriverLogPath = rawGeckoDriverLog.getCanonicalPath();
			} else {
				throw new Exception("Pfad zur GeckoDriver-Log ist leer! Bitte setzen Sie für Java 'System.setProperty(\"geckodriver.logfile.path\", <Pfad zum Logfile>);'");
			}

			LogDebug.invoke(LogDebug, logIdent + "Angegebener Pfad zum Firefox Downloads-Verzeichnis: " + rawFirefoxDownloadsPath);
			// The selenium.downloads.path property wins. firefox.downloads.path is read at call
			// time as a fallback, and setup aborts only if both are empty.
			if (StringCharUtils.isNullOrEmptyOrNothing(rawFirefoxDownloadsPath) ) {
				if (!StringCharUtils.isNullOrEmptyOrNothing(System.getProperty("firefox.downloads.path"))) {
					rawFirefoxDownloadsPath = System.getProperty("firefox.downloads.path");
				} else {
					throw new Exception("Pfad zur Firefox Downloads-Ordner ist leer! Bitte setzen Sie für Java 'System.setProperty(\"selenium.downloads.path\", <Pfad zum Downloads-Verzeichnis>);'");
				}
			}
			File rawFirefoxDownloadPath = new File(rawFirefoxDownloadsPath);
			// The downloads folder is emptied on every start. Whatever exists at that path, a file
			// or a folder with all its contents, is deleted and then recreated empty, so anything
			// left there from an earlier session is lost.
			if (rawFirefoxDownloadPath.exists()) {
				org.apache.commons.io.FileUtils.forceDelete(rawFirefoxDownloadPath);
			}
			// After the delete above this is always true. forceMkdir also creates missing parent
			// directories, and a failure is only logged so the permission check below can decide.
			if (!rawFirefoxDownloadPath.exists()) {
				try {
					org.apache.commons.io.FileUtils.forceMkdir(rawFirefoxDownloadPath);
				} catch (Exception error) {
					isSelfException = true;
					LogError.invoke(LogError, logIdent + "Firefox Downloads-Ordner existierte nicht und konnte aber auch nicht angelegt werden! \\u00dcberpr\u00fcfen Sie die Pfadangabe; Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				}
				// If creating the folder failed, canWrite reports false and this throws;
				// isSelfException may already be set from the catch above.
				if (!rawFirefoxDownloadPath.canWrite() || !rawFirefoxDownloadPath.canRead()) {
					throw new Exception("Pfad zur Firefox Downloads-Ordner scheint nicht korrekt oder kann nicht geschrieben werden. Bitte überprüfen Sie diese.");
				}
			}
			String firefoxDownloadsPath = rawFirefoxDownloadPath.getCanonicalPath();

			// These are global JVM properties, so they also apply to every later driver start in
			// the same process. Only webdriver.gecko.driver gets the canonical binary path; the
			// static field keeps the raw value.
			System.setProperty("webdriver.gecko.driver", firefoxDriverBinaryPath);
			System.setProperty("selenium.LOGGER", firefoxDriverLogPath);
			System.setProperty("selenium.LOGGER.level", "WARNING");
			System.setProperty("webdriver.firefox.logfile", firefoxDriverLogPath);
			System.setProperty("webdriver.firefox.verboseLogging", "true");

			// Driver Option Erzeugen
			FirefoxOptions options = new FirefoxOptions();
			FirefoxProfile profile = new FirefoxProfile();

			// Unsichere bzw. unbekannte Zertifikate nur akzeptieren, wenn lowssl gesetzt ist
			options.setAcceptInsecureCerts(lowssl);
			// The same lowssl flag drives both the options and the profile, so both layers accept
			// or reject unknown certificates together.
			profile.setAcceptUntrustedCertificates(lowssl); // Unbekanntes Zertifikat nicht mehr anzeigen
			profile.setAssumeUntrustedCertificateIssuer(lowssl); // Unbekannten Aussteller akzeptieren

			// Browser Erweiterte Einstellungen
			// Javascript Aktivieren
			profile.setPreference("javascript.enabled", js);
			// Web Sicherheit ausklammern für lokale Dateizugriffe
			profile.setPreference("security.fileuri.strict_origin_policy", websec);
			// With websec true, strict origin checks for file URIs and blocking of active mixed
			// content stay on; with false, both are relaxed.
			profile.setPreference("security.mixed_content.block_active_content", websec);
			profile.setPreference("browser.download.dir", firefoxDownloadsPath);
			// folderList 2 makes Firefox save into the custom browser.download.dir set above
			// instead of a default location.
			profile.setPreference("browser.download.folderList", 2);
			// MIME types Firefox saves straight to disk without asking; any type not listed falls
			// back to Firefox's normal handling.
			profile.setPreference("browser.helperApps.neverAsk.saveToDisk", "application/x-csv,text/plain,text/comma-separated-values,x-unkown,octet/stream,application/pdf,text/plain,application/octet-stream,application/x-pdf,application/vnd.pdf,application/vnd.openxmlformats-officedocument.spreadsheethtml,text/csv,text/html,application/x-msexcel,application/excel,application/x-excel,application/vnd.ms-excel");
			profile.setPreference("browser.download.useDownloadDir", true);
			profile.setPreference("browser.helperApps.alwaysAsk.force", false);
			profile.setPreference("browser.download.manager.useWindow", false);
			profile.setPreference("browser.download.manager.focusWhenStarting", false);
			profile.setPreference("browser.download.manager.alertOnEXEOpen", false);
			profile.setPreference("browser.download.manager.showAlertOnComplete", false);
			profile.setPreference("browser.download.manager.closeWhenDone", false);
			profile.setPreference("browser.allowpopups", false);

			// With the built-in PDF viewer disabled and application/pdf in the save list above,
			// PDF links end up as files in the downloads folder.
			profile.setPreference("pdfjs.disabled", true);
			profile.setPreference("intl.accept_languages", "de");

			options.setProfile(profile);

			// Proxy Einstellungen
			LogDebug.invoke(LogDebug, logIdent + "es wird auf eine Proxy-Konfiguration geprüft ...");
			// Chooses the proxy. The system proxy is used if requested. Otherwise a complete
			// application HTTPS pair wins over a complete HTTP pair. A host without a port, or a
			// port without a host, is rejected, and with nothing set the connection is direct. A
			// null host or a port of -1 means unset. For example, HTTP host "proxy" with port 8080
			// and HTTPS unset (null, -1) takes the HTTP branch, giving MANUAL with "proxy:8080"
			// for both HTTP and SSL. A complete HTTP pair also wins silently over a half-filled
			// HTTPS pair.
			org.openqa.selenium.Proxy proxy = new Proxy();
			if ( appSysProxyUse || (appProxyHost != null && appProxyPort != -1 && !appSysProxyUse) ||
					(appHttpsProxyHost != null && appHttpsProxyPort != -1 && !appSysProxyUse) ) {
				LogInfo.invoke(LogInfo, logIdent + "GeckoDriver Proxy-Einstellungen setzen ...");
				MonitorLog.invoke(MonitorLog, "GeckoDriver Proxy-Einstellungen setzen ...");
				LogDebug.invoke(LogDebug, logIdent + "Die Applikation nutzt den System-Proxy: " + appSysProxyUse);
				LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Host von der Applikation ist: " + appProxyHost);
				LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Port von der Applikation ist: " + appProxyPort);
				LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Host von der Applikation ist: " + appHttpsProxyHost);
				LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Port von der Applikation ist: " + appHttpsProxyPort);
				if (appSysProxyUse) {
					System.setProperty("java.net.useSystemProxies", "true");
					// Asks the default ProxySelector which proxy it picks for a fixed HTTP and a
					// fixed HTTPS address, and looks only at the first candidate of each list.
					String sysProxyInfoHTTP = ProxySelector.getDefault().select(new URI("http://www.java.de")).get(0).toString();
					String sysProxyInfoHTTPS = ProxySelector.getDefault().select(new URI("https://www.mydrive.ch")).get(0).toString();
					// Counts missing system entries: one for each scheme that reports DIRECT, plus
					// one more when neither host is usable. The extra hints are shown only when
					// the count reaches 3.
					int sysProxyFehler = 0;
					String[] sysProxyString = null;
					String[] sysProxyValuesString = null;
					String sysProxyHost = null;
					int sysProxyPort = 0;
					String sysProxyProtokol = null;
					String SysProxySetting = null;
					LogDebug.invoke(LogDebug, logIdent + "HTTP Proxy-Einstellung des Systems ist für Java: " + sysProxyInfoHTTP);
					LogDebug.invoke(LogDebug, logIdent + "HTTPS Proxy-Einstellung des Systems ist für Java: " + sysProxyInfoHTTPS);
					// If both schemes report DIRECT, no system proxy is configured, so the session
					// runs direct with only an informational note.
					if (sysProxyInfoHTTP == "DIRECT" && sysProxyInfoHTTPS == "DIRECT") {
						MonitorLog.invoke(MonitorLog, "Info-Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy im System eingetragen!");
						LogInfo.invoke(LogInfo, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy im System eingetragen!");
						proxy.setProxyType(org.openqa.selenium.Proxy.ProxyType.DIRECT);
					} else {
						if (sysProxyInfoHTTP != "DIRECT") {
							// Splits the selector's text into type and address and then into host
							// and port. For example, "HTTP @ proxyhost:3128" gives protocol
							// "HTTP", setting "proxyhost:3128", host "proxyhost" and port 3128. A
							// text without " @ " or ":" throws an index error, and a non-numeric
							// port throws NumberFormatException. Both reach the outer catch and
							// are wrapped with their stack trace.
							sysProxyValuesString = sysProxyInfoHTTP.split(" @ ");
							LogDebug.invoke(LogDebug, logIdent + "SysProxyValuesString: " + sysProxyValuesString);
							sysProxyProtokol = sysProxyValuesString[0];
							LogDebug.invoke(LogDebug, logIdent + "SysProxyProtokol: " + sysProxyProtokol);
							SysProxySetting = sysProxyValuesString[1];
							LogDebug.invoke(LogDebug, logIdent + "SysProxySetting: " + SysProxySetting);
							sysProxyString = SysProxySetting.split(":");
							LogDebug.invoke(LogDebug, logIdent + "SysProxyString: " + sysProxyString);
							sysProxyHost = sysProxyString[0];
							LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Host des Systems ist für Java: " + sysProxyHost);
							sysProxyPort = Integer.parseInt(sysProxyString[1]);
							LogDebug.invoke(LogDebug, logIdent + "HTTP-Proxy Port des Systems ist für Java: " + sysProxyPort);
						} else {
							MonitorLog.invoke(MonitorLog, "Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTP im System eingetragen!");
							LogWarn.invoke(LogWarn, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTP im System eingetragen!");
							sysProxyFehler = sysProxyFehler + 1;
						}

						String sysHttpsProxyHost = null;
						int sysHttpsProxyPort = 0;
						if (sysProxyInfoHTTPS != "DIRECT") {
							// Same parsing as for HTTP, applied to the HTTPS answer.
							String[] SysHttpsProxyValuesString = sysProxyInfoHTTPS.split(" @ ");
							LogDebug.invoke(LogDebug, logIdent + "SysHttpsProxyValuesString: " + SysHttpsProxyValuesString);
							String SysHttpsProxyProtokol = SysHttpsProxyValuesString[0];
							LogDebug.invoke(LogDebug, logIdent + "SysHttpsProxyProtokol: " + SysHttpsProxyProtokol);
							String SysHttpsProxySetting = SysHttpsProxyValuesString[1];
							LogDebug.invoke(LogDebug, logIdent + "SysHttpsProxySetting: " + SysHttpsProxySetting);
							String[] SysHttpsProxyString = SysHttpsProxySetting.split(":");
							LogDebug.invoke(LogDebug, logIdent + "SysHttpsProxyString: " + SysHttpsProxyString);
							sysHttpsProxyHost = SysHttpsProxyString[0];
							LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Host des Systems ist für Java: " + sysHttpsProxyHost);
							sysHttpsProxyPort = Integer.parseInt(SysHttpsProxyString[1]);
							LogDebug.invoke(LogDebug, logIdent + "HTTPS-Proxy Port des Systems ist für Java: " + sysHttpsProxyPort);
						} else {
							MonitorLog.invoke(MonitorLog, "Warnung: Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTPS im System eingetragen!");
							LogWarn.invoke(LogWarn, logIdent + "Systemproxy-Einstellungen verwenden ist in der Applikation eingestellt, es ist aber kein Proxy für HTTPS im System eingetragen!");
							sysProxyFehler = sysProxyFehler + 1;
						}

						// Either usable system entry sets the proxy type to SYSTEM without copying
						// host or port, so the browser follows the system settings itself. The
						// parsed values only decide which message is shown, with HTTPS preferred
						// over HTTP.
						if (sysHttpsProxyHost != null && sysHttpsProxyPort != -1) {
							proxy.setProxyType(Proxy.ProxyType.SYSTEM);
							MonitorLog.invoke(MonitorLog, "OK: Es wird der HTTPS-Proxy vom System benutzt");
							LogInfo.invoke(LogInfo, logIdent + "Es wird der HTTPS-Proxy vom System benutzt");
						} else if (sysProxyHost != null && sysProxyPort != -1) {
							proxy.setProxyType(Proxy.ProxyType.SYSTEM);
							MonitorLog.invoke(MonitorLog, "Warnung: Es wird der HTTP-Proxy vom System benutzt. Sollte dieser kein HTTPS unterstüczen gibt es Fehler!");
							LogWarn.invoke(LogWarn, logIdent + "Es wird der HTTP-Proxy vom System benutzt. Sollte dieser kein HTTPS unterstüczen gibt es Fehler!");
						} else {
							sysProxyFehler = sysProxyFehler + 1;
							if (sysProxyFehler == 3) {
								MonitorLog.invoke(MonitorLog, "Warnungs-INFO: Es sieht so aus als würden Sie eigentlich keinen Proxy verwenden ...");
								MonitorLog.invoke(MonitorLog, "Warnungs-INFO: ... entfernen Sie daher womöglich einfach den Hacken der Proxykonfiguration ...");
								MonitorLog.invoke(MonitorLog, "Warnungs-INFO: ... 'System-Einstellungen verwenden' in den Programm-Einstellungen, um diesen Fehler zu beheben");
							}
							throw new Exception("Systemproxy-Einstellungen verwenden ist gewählt: aber bei diesen fehlt offensichtlich ein Eintrag!");
						}
					}
				} else if (appHttpsProxyHost != null && appHttpsProxyPort != -1 && !appSysProxyUse) {
					// The application's HTTPS proxy is used for both plain HTTP and SSL traffic.
					proxy.setProxyType(Proxy.ProxyType.MANUAL);
					proxy.setHttpProxy(appHttpsProxyHost + ":" + appHttpsProxyPort);
					proxy.setSslProxy(appHttpsProxyHost + ":" + appHttpsProxyPort);
					MonitorLog.invoke(MonitorLog, "OK: Es wird der HTTPS-Proxy von der Applikation benutzt");
					LogInfo.invoke(LogInfo, logIdent + "Es wird der HTTPS-Proxy von der Applikation benutzt");
				} else if (appProxyHost != null && appProxyPort != -1 && !appSysProxyUse){
					// Only an HTTP proxy is configured, so it is also used for SSL, which is why a
					// warning is shown.
					proxy.setProxyType(Proxy.ProxyType.MANUAL);
					proxy.setHttpProxy(appProxyHost + ":" + appProxyPort);
					proxy.setSslProxy(appProxyHost + ":" + appProxyPort);
					MonitorLog.invoke(MonitorLog, "Warnung: Es wird der HTTP-Proxy von der Applikation benutzt. Sollte dieser kein HTTPS unterstüczen gibt es Fehler!");
					LogWarn.invoke(LogWarn, logIdent + "Es wird der HTTP-Proxy von der Applikation benutzt. Sollte dieser kein HTTPS unterstüczen gibt es Fehler!");
				}
			} else if (appProxyHost != null && appProxyPort == -1 && !appSysProxyUse) {
				throw new Exception("Es ist ein HTTP-Proxy eingetragen aber die Port-Einstellung fehlt!");
			} else if (appProxyHost == null && appProxyPort != -1 && !appSysProxyUse) {
				throw new Exception("Es ist ein HTTP-Proxy-Port eingetragen aber die Host-Einstellung fehlt!");
			} else if (appHttpsProxyHost != null && appHttpsProxyPort == -1 && !appSysProxyUse) {
				throw new Exception("Es ist ein HTTPS-Proxy eingetragen aber die Port-Einstellung fehlt!");
			} else if (appHttpsProxyHost == null && appHttpsProxyPort != -1 && !appSysProxyUse) {
				throw new Exception("Es ist ein HTTPS-Proxy-Port eingetragen aber die Host-Einstellung fehlt!");
			} else {
				proxy.setProxyType(Proxy.ProxyType.DIRECT);
				LogDebug.invoke(LogDebug, logIdent + "... es ist auf keine aktive Weise ein Proxy eingestellt");
			}

			LogDebug.invoke(LogDebug, logIdent + "Erzeugtes Proxy-Objekt::: Type: " + proxy.getProxyType() + " ::: HTTP: "+ proxy.getHttpProxy() + " ::: HTTPS: "+ proxy.getSslProxy() + " ::: noProxy: " +proxy.getNoProxy());
			options.setProxy(proxy);

			// Collects extra browser switches, which are added in one call after the headless and
			// window-size arguments; those go straight onto the options and so come first.
			List<String> comlineArgs = new ArrayList<>();
			// Standort bestimmen deaktivieren
			comlineArgs.add("--disable-geolocation");
			// Benachrichtigungen deaktivieren
			comlineArgs.add("--disable-notifications");
			// GPU Funktionen Deaktivieren
			comlineArgs.add("--disable-gpu");
			// Chrome Messages
			comlineArgs.add("--disable-infobars");
			// Passwort-Generierung deaktivieren
			comlineArgs.add("--disable-password-generation");
			// Do Not synch
			comlineArgs.add("--disable-sync");
			// Headless
			if (headlessMode) {options.addArguments("-headless");}
			// Fenstergröße 1920x1080
			options.addArguments("--window-size=1920,1080");
			// Both the combined --window-size switch and the separate width and height switches
			// are passed; the size is set again on the running window near the end.
			options.addArguments("--width=1920");
			options.addArguments("--height=1080");
			// Fenster Maximieren
			comlineArgs.add("--start-maximized");
			// Web Sicherheit Dektivieren für lokale Dateizugriffe
			if (websec) {} else { comlineArgs.add("--disable-web-security");}
			// DNS-Prefetching deaktivieren
			comlineArgs.add("--dns-prefetch-disable");
			// Sandbox deaktivieren
			comlineArgs.add("--no-sandbox");

			options.addArguments(comlineArgs);

			// ownFirefoxIsUsed becomes true once the options point at the alternative binary and
			// decides at the end whether that copy may be deleted. freshFirefox marks a start
			// after a download or a failed second attempt, which skips the version check.
			boolean ownFirefoxIsUsed = false;
			boolean freshFirefox = false;
			// The root path is required even when the installed Firefox works, because its
			// existence steers both the fallback and the cleanup.
			if (StringCharUtils.isNullOrEmptyOrNothing(rawFirefoxRootPath)) {
				throw new Exception("Ablage-Pfad zu alternativem Firefox ist leer! Bitte setzen Sie für Java 'System.setProperty(\"firefox.root.path\", <Ablagepfad>);'");
			} else {
				File extractRootPath = new File(rawFirefoxRootPath);
				// An existing but empty root directory is deleted, so the later exists() checks on
				// this path mean that an alternative Firefox has actually been extracted there.
				if (extractRootPath.exists() && extractRootPath.list().length < 1) {
					LogDebug.invoke(LogDebug, logIdent + "Lerres Verzeichnis des alternativen Firefox wird entfernt ...");
					org.apache.commons.io.FileUtils.forceDelete(extractRootPath);
				}
				try {
					// Per Property erzwungene Nutzung des alternativen Firefox
					if (forceUseAlterateBrowser) {
						ownFirefoxIsUsed = true;
						LogInfo.invoke(LogInfo, logIdent + "Nutzung des alternativen Firefox-Browser wurde erzwungen. (Property(\"selenium.forceuse.alternatebrowser\") = true)");
						MonitorLog.invoke(MonitorLog, "Nutzung des alternativen Firefox-Browser wurde erzwungen. (Property(\"selenium.forceuse.alternatebrowser\") = true)");
						if (new File(rawFirefoxBinaryPath).exists()) {
							LogDebug.invoke(LogDebug, logIdent + "Setze Pfad zur alternativen Firefox-Binary: " + rawFirefoxBinaryPath);
							options.setBinary(rawFirefoxBinaryPath);
							ownFirefoxIsUsed = true;
						} else {
							throw new WebDriverException("Cannot find firefox binary in PATH");
						}
						try {
							GeckoDriverUtils.secuityCheckOfBrowser(ExternalLogger, ExternalProgressMonitor);
						} catch (Exception checkerror) {
							isSelfException = true;
							throw new Exception(checkerror.getMessage());
						}
					}
					// With no binary set, Selenium starts the installed Firefox.
					driver = new FirefoxDriver(options);
				} catch (WebDriverException driverException) {
					// Keeps only the first line of the error message, splitting at most once. For
					// example, "Cannot find firefox binary in PATH" followed by build details
					// becomes just that first sentence.
					String shortException = driverException.getMessage().split("\r\n|\r|\n|"+System.lineSeparator(),2)[0];
					LogDebug.invoke(LogDebug, logIdent + "Erst-Initialisierung von Firefox fehlgeschlagen, reagiere auf Exception:  " + shortException);
					// Only these recognised failures, or an empty first line, lead to the
					// alternative Firefox. Any other WebDriverException goes to the else branch,
					// which deletes an unforced alternative copy and rethrows.
					if (shortException.contains("Cannot find firefox binary in PATH") ||
							shortException.contains("firefox not reachable") ||
							shortException.contains("Firefox version must be ") ||
							shortException.contains("Process unexpectedly closed ") ||
							shortException.contains("connection refused") ||
							StringCharUtils.isNullOrEmptyOrNothing(shortException)) {
						try {
							// Downloads a copy when the root path is missing and the installed
							// Firefox is absent, unreachable, the wrong version or crashed. When
							// the root path exists, the copy already there is reused. A "Cannot
							// find" or "not reachable" error with an existing root skips this
							// block and goes straight to the reuse below.
							if (!extractRootPath.exists() || shortException.contains("Firefox version must be ")) {
								String errorMsg = shortException.trim();
								LogDebug.invoke(LogDebug, logIdent + "errorMsg: " + errorMsg);
								if (!extractRootPath.exists() && (
										shortException.contains("Firefox version must be ") ||
												shortException.contains("Process unexpectedly closed ") ||
												shortException.contains("connection refused") ||
												StringCharUtils.isNullOrEmptyOrNothing(shortException))) {
									LogWarn.invoke(LogWarn, logIdent + "Firefox liegt in einer nicht kompatiblen Version vor (Fehler: " +
											errorMsg + "). Dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt wenn Firefox in einer kompatiblen Version gefunden wird!)");
									MonitorLog.invoke(MonitorLog, "Hinweis: Firefox liegt in einer nicht kompatiblen Version vor (Fehler: " +
											errorMsg + ") ...");
									MonitorLog.invoke(MonitorLog, "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Firefox in einer kompatiblen Version gefunden wird!)");
									try {
										GeckoDriverUtils.getFirefoxBrowser(ExternalLogger, ExternalProgressMonitor);
										freshFirefox = true;
									} catch (Exception geckoutilserr) {
										throw new Exception(geckoutilserr.getMessage());
									}
								} else if (extractRootPath.exists() && (
										shortException.contains("Firefox version must be ") ||
												shortException.contains("Process unexpectedly closed ") ||
												shortException.contains("connection refused") ||
												StringCharUtils.isNullOrEmptyOrNothing(shortException))) {
									LogWarn.invoke(LogWarn, logIdent + "Firefox liegt in einer nicht kompatiblen Version vor (Fehler: " +
											errorMsg + "). Daher wird nun der automatisch nachgeladene Firefox verwendet ... (dieser wird wieder entfernt, wenn Firefox in einer kompatiblen Version gefunden wird!)");
									MonitorLog.invoke(MonitorLog, "Hinweis: Firefox liegt in einer nicht kompatiblen Version vor (Fehler: " +
											errorMsg + ") ...");
									MonitorLog.invoke(MonitorLog, "... daher wird nun der automatisch nachgeladene Firefox verwendet ... (dieser wird wieder entfernt wenn Firefox in einer kompatiblen Version gefunden wird!)");
								} else {
									LogWarn.invoke(LogWarn, logIdent + "Firefox konnte nicht gefunden werden. Dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Firefox gefunden wird!)");
									MonitorLog.invoke(MonitorLog, "Hinweis: Firefox konnte nicht gefunden werden ...");
									MonitorLog.invoke(MonitorLog, "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Firefox gefunden wird!)");
									try {
										GeckoDriverUtils.getFirefoxBrowser(ExternalLogger, ExternalProgressMonitor);
										freshFirefox = true;
									} catch (Exception geckoutilserr) {
										throw new Exception(geckoutilserr.getMessage());
									}
								}
							}
							// From here the session runs on the alternative binary: the browser
							// passes the security check first, then gets a second start attempt.
							LogDebug.invoke(LogDebug, logIdent + "Setze Pfad zur alternativen Firefox-Binary: " + rawFirefoxBinaryPath);
							options.setBinary(rawFirefoxBinaryPath);
							ownFirefoxIsUsed = true;
							try {
								GeckoDriverUtils.secuityCheckOfBrowser(ExternalLogger, ExternalProgressMonitor);
							} catch (Exception checkerror) {
								isSelfException = true;
								throw new Exception(checkerror.getMessage());
							}
							try {
								driver = new FirefoxDriver(options);
							} catch	(Exception ownFirefoxDriverException) {
								// Same first-line extraction as above, for the second attempt.
								String shortExceptionOwnFirefox = ownFirefoxDriverException.getMessage().split("\r\n|\r|\n|"+System.lineSeparator(),2)[0];
								LogDebug.invoke(LogDebug, logIdent + "Initialisierung des alternativen Firefox fehlgeschlagen, reagiere auf Exception:  " + shortExceptionOwnFirefox);
								// A version mismatch counts only when a copy exists, while a
								// crash, a refused connection or an empty message always cause a
								// new download. Otherwise a missing root also causes a download,
								// and any other error leaves the copy as it is.
								if ((extractRootPath.exists() && shortExceptionOwnFirefox.contains("Firefox version must be ")) ||
										shortExceptionOwnFirefox.contains("Process unexpectedly closed ") ||
										shortExceptionOwnFirefox.contains("connection refused") ||
										StringCharUtils.isNullOrEmptyOrNothing(shortExceptionOwnFirefox)) {
									LogWarn.invoke(LogWarn, logIdent + "Alternativer Firefox liegt in einer nicht kompatiblen Version vor (Fehler: " +
											shortExceptionOwnFirefox + "). Dieser wird daher nun automatisch aktualisiert ... (und wird wieder entfernt, wenn Firefox in einer kompatiblen Version gefunden wird!)");
									MonitorLog.invoke(MonitorLog, "Hinweis: Alternativer Firefox liegt in einer nicht kompatiblen Version vor (Fehler: " +
											shortExceptionOwnFirefox + ") ...");
									MonitorLog.invoke(MonitorLog, "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Firefox in einer kompatiblen Version gefunden wird!)");
									try {
										GeckoDriverUtils.getFirefoxBrowser(ExternalLogger, ExternalProgressMonitor);
										freshFirefox = true;
									} catch (Exception geckoutilserr) {
										throw new Exception(geckoutilserr.getMessage());
									}
								} else if (!extractRootPath.exists()) {
									LogWarn.invoke(LogWarn, logIdent + "Alternativer Firefox konnte nicht gefunden werden. Dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Firefox gefunden wird!)");
									MonitorLog.invoke(MonitorLog, "Hinweis: Alternativer Firefox konnte nicht gefunden werden ...");
									MonitorLog.invoke(MonitorLog, "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt, wenn Firefox gefunden wird!)");
									try {
										GeckoDriverUtils.getFirefoxBrowser(ExternalLogger, ExternalProgressMonitor);
										freshFirefox = true;
									} catch (Exception geckoutilserr) {
										throw new Exception(geckoutilserr.getMessage());
									}
								}
								// Set whether or not a download happened, so any failed second
								// attempt also skips the later version check.
								freshFirefox = true;
								// The third start runs in every case; if it fails, the exception
								// goes to the catch below.
								if (true != false) {
									driver = new FirefoxDriver(options);
								}
							}
						} catch (Exception loaderror) {
							// Every failure in the fallback is wrapped with its stack trace and
							// marked as user-facing, so the outer catch passes this message on
							// unchanged.
							isSelfException = true;
							throw new Exception("Lades des alternativen Firefox fehlgeschlagen! " +  ExceptionUtils.getStackTrace(loaderror));
						}
					} else {
						// For an unrecognised error, an existing alternative copy is deleted
						// unless its use was forced.
						if (extractRootPath.exists() && !forceUseAlterateBrowser) {
							LogInfo.invoke(LogInfo, logIdent + "Hinweis: Firefox gefunden. Alternativer Firefox wird daher nun wieder entfernt ...");
							MonitorLog.invoke(MonitorLog, "Hinweis: Firefox gefunden. Alternativer Firefox wird daher nun wieder entfernt ...");
							FileUtils.forceDelete(extractRootPath);
						}
						// isSelfException stays false, so the outer catch adds the full stack
						// trace.
						throw new Exception(driverException);
					}
				}

			}
			try {
				// Runs the version check only for a session not started on a freshly fetched copy.
				// Any failure quits the current driver. The message
				// "newDownloadHaveToReinitialize" restarts on the alternative binary after the
				// security check, and any other message is rethrown as a user-facing error.
				if (!freshFirefox) {FirefoxVersion.checkAndSet((RemoteWebDriver) driver, ExternalLogger, ExternalProgressMonitor);}
			} catch (Exception versionErr) {
				SeleniumUtils.quitBrowserDriver(driver, ExternalLogger);
				if (versionErr.getMessage().equals("newDownloadHaveToReinitialize")) {
					options.setBinary(rawFirefoxBinaryPath);
					ownFirefoxIsUsed = true;
					try {
						GeckoDriverUtils.secuityCheckOfBrowser(ExternalLogger, ExternalProgressMonitor);
					} catch (Exception checkerror) {
						isSelfException = true;
						throw new Exception(checkerror.getMessage());
					}
					driver = new FirefoxDriver(options);
				} else {
					isSelfException = true;
					throw new Exception(versionErr.getMessage());
				}
			}
			// If a copy still exists but the session does not run on it, the installed Firefox
			// works, so the copy is deleted. For example, a first start that succeeds with an
			// older copy still on disk ends with that copy removed here.
			if (new File(rawFirefoxRootPath).exists() && !ownFirefoxIsUsed) {
				LogInfo.invoke(LogInfo, logIdent + "Hinweis: Firefox gefunden. Alternativer Firefox wird daher nun wieder entfernt ...");
				MonitorLog.invoke(MonitorLog, "Hinweis: Firefox gefunden. Alternativer Firefox wird daher nun wieder entfernt ...");
				FileUtils.forceDelete(new File(rawFirefoxRootPath));
			}
			TimeUnit.SECONDS.sleep(1);
			// The 2-second script timeout and the 90-second page-load timeout apply to every later
			// script run and page navigation on this driver.
			driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(2));
			driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(90));
			// Settle Window Size of Browser on Autoresizing
			driver.manage().window().setSize(new Dimension(1920, 1080));
			// The fixed 1920x1080 size is set before maximize, so the window keeps that size
			// wherever maximize changes nothing.
			driver.manage().window().maximize();
			LogInfo.invoke(LogInfo, logIdent + "Session-ID: " + ((RemoteWebDriver) driver).getSessionId());
			LogInfo.invoke(LogInfo, logIdent + "GeckoDriver-Webclient wurde erfolgreich vorbereitet");
		} catch (Exception error) {
			SeleniumUtils.quitBrowserDriver(driver, ExternalLogger);
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Erstellen des WebClient fehlgeschlagen!\nStacktrace: " + ExceptionUtils.getStackTrace(error));
			}
		}
		// Returns the same instance that is kept in the static field.
		return driver;
	}
}
