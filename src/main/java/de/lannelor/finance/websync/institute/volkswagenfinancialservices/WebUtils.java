/*
 * Automates the second-factor login step of several related online banking sites and supplies
 * per-institute display data, all selected by the blz string. The four getters map the five
 * accepted blz values to a short name, long name, log prefix and logo file, and throw for anything
 * else. PushTan and PhotoTan each wait up to 10 seconds for their own form; they return false when
 * it never appears, so a caller can try one method after the other. checkSeleniumResponseHasError
 * detects a maintenance page itself and otherwise hands the page to
 * SeleniumUtils.checkWebDriverResponse with search strings held in shared static arrays. Logging,
 * progress and dialogs are reached by reflection on caller-supplied classes.
 */
package de.lannelor.finance.websync.institute.volkswagenfinancialservices;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebUtils {

	/**
	 * These values go unchanged into every SeleniumUtils.clickElementHandleErrors call in this
	 * class; LOADER_PATH is an XPath for elements whose class attribute is exactly the
	 * LOADER_CATCHSTRING value.
	 */
	static String LOADER_EXCLUSIONS = "DummyLoaderExclution", LOADER_CATCHSTRING = "c-spinner", LOADER_PATH = "//*[@class='c-spinner']", LOADER_TEXT = "DummyLoaderText";
	/**
	 * One-slot arrays shared by all callers; they stay unfilled until the set methods below run,
	 * so they must be set before being passed to checkWebDriverResponse.
	 */
	protected static String[] xpathSearchString = new String[1], xpathSearchStringExclusion = new String[1];

	protected static void setSerchStrings() {
		xpathSearchString[0] = "//p[@class='c-error-message']";
	}

	protected static void setSerchExclusionStrings() {
		xpathSearchStringExclusion[0] = "die von Ihnen eingegebenen Suchkriterien konnte keine Transaktion gefunden werden";
	}

	/**
	 * Throws when the page is faulty and returns normally otherwise. The maintenance case is
	 * handled here and shown to the user. Every other check is delegated with this class's search
	 * strings. An unknown blz fails inside the getters before any check runs.
	 */
	public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, String blz, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// getMethod needs public methods with exactly these parameter types. Each later invoke
		// passes the Method object as its receiver, which Java ignores only for static methods.
		Method LogDebug = externalLogger.getMethod("debug", String.class); // Parameter typs
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		String getLogMethod = "[checkSeleniumResponseHasError] ";

		// Meldung d. Website bei temp. Page-Error
		// Muster: Wir arbeiten für Sie
		if (responsePageAsString.contains("Wir arbeiten f\u00fcr Sie") && responsePageAsString.contains("Zurzeit steht Ihnen das Online-Banking leider nicht zur Verf")) {
			// If the maintenance div is absent, findElement throws NoSuchElementException here,
			// before anything is logged or shown.
			String formWarnText = StringCharUtils.formMessageText(getLogIdent(blz), seleniumWebDriver.findElement(By.xpath("//div[@id='maintenance-message']")).getText(), externalLogger);

			LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + "errorText: " + formWarnText);
			DialogWarn.invoke(DialogWarn, "Meldung der " + getLongName(blz) + ":\n\n\n" + formWarnText, getLogoPath(blz));
			// This throw sits outside the try below, so its text reaches the caller without being
			// rewrapped.
			throw new Exception("Webseite ist im Moment nicht verf\u00fcgbar, vermutlich aufgrund von Wartungsarbeiten. Meldung der Bank wurde angezeigt");
		}

		try {
			setSerchStrings();// Setzt Suchstrings für Fehlersuche (aktivieren)
			setSerchExclusionStrings();// Setzt Ausschluss-Suchstrings für Fehlersuche (aktivieren)

			// Pages that pass all checks fall through, and the method returns normally.
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, getLogIdent(blz), getLongName(blz), getLogoPath(blz), xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);

		} catch (Exception error) {
			// Only the message survives; the original exception type and stack trace are dropped.
			throw new Exception(error.getMessage());
		}

	}

	/**
	 * Gets its result from a fixed chain of five equals comparisons. A null blz makes equals throw
	 * NullPointerException, which the catch rewraps like an unknown value.
	 */
	public static String getShortName(String blz) throws Exception {
		String shortName = null;
		try {
			if (blz.equals("DEMOMODE")) {
				shortName = "VWBank_DEMO";
			} else if (blz.equals("27020001")) {
				shortName = "AudiBank";
			} else if (blz.equals("27020800")) {
				shortName = "SeatBank";
			} else if (blz.equals("27020003")) {
				shortName = "SkodaBank";
			} else if (blz.equals("27020000")) {
				shortName = "VWBank";
			} else {
				// Thrown inside the try on purpose: the catch below prefixes it, giving "Setzen
				// der Ident-Variable 'shortName' fehlerhaft: Unbekannte BLZ angegeben".
				throw new Exception("Unbekannte BLZ angegeben");
			}

		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'shortName' fehlerhaft: " + logerror.getMessage());
		}
		return shortName;
	}

	/**
	 * Same five keys and error handling as getShortName. The result heads the maintenance dialog
	 * text and is passed to checkWebDriverResponse.
	 */
	public static String getLongName(String blz) throws Exception {
		String longName = null;
		try {
			if (blz.equals("DEMOMODE")) {
				longName = "Volkswagen Finacial DEMO";
			} else if (blz.equals("27020001")) {
				longName = "Audi Bank";
			} else if (blz.equals("27020800")) {
				longName = "Seat Bank";
			} else if (blz.equals("27020003")) {
				longName = "Skoda Bank";
			} else if (blz.equals("27020000")) {
				longName = "Volkswagen Bank";
			} else {
				throw new Exception("Unbekannte BLZ angegeben");
			}

		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'longName' fehlerhaft: " + logerror.getMessage());
		}
		return longName;
	}

	/**
	 * The trailing space in each prefix lets callers append a method tag such as "[WebLogin-2FA] "
	 * directly.
	 */
	public static String getLogIdent(String blz) throws Exception {
		String logIdent = null;
		try {
			if (blz.equals("DEMOMODE")) {
				logIdent = "[WebSync:VWBank DEMO] ";
			} else if (blz.equals("27020001")) {
				logIdent = "[WebSync:AudiBank] ";
			} else if (blz.equals("27020800")) {
				logIdent = "[WebSync:SeatBank] ";
			} else if (blz.equals("27020003")) {
				logIdent = "[WebSync:SkodaBank] ";
			} else if (blz.equals("27020000")) {
				logIdent = "[WebSync:VWBank] ";
			} else {
				throw new Exception("Unbekannte BLZ angegeben");
			}

		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'logIdent' fehlerhaft: " + logerror.getMessage());
		}
		return logIdent;
	}

	/**
	 * Returns a file name that is handed on to the dialog calls.
	 */
	public static String getLogoPath(String blz) throws Exception {
		String logoPath = null;
		try {
			if (blz.equals("DEMOMODE")) {
				// DEMOMODE reuses the logo of 27020000.
				logoPath = "institutlogo-volkswagenbank.png";
			} else if (blz.equals("27020001")) {
				logoPath = "institutlogo-audibank.png";
			} else if (blz.equals("27020800")) {
				logoPath = "institutlogo-seatbank.png";
			} else if (blz.equals("27020003")) {
				logoPath = "institutlogo-skodabank.png";
			} else if (blz.equals("27020000")) {
				logoPath = "institutlogo-volkswagenbank.png";
			} else {
				throw new Exception("Unbekannte BLZ angegeben");
			}

		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'logoPath' fehlerhaft: " + logerror.getMessage());
		}
		return logoPath;
	}

	/**
	 * Returns true once the pushTAN form was found, the submit button clicked and the form then
	 * vanished. Returns false if the form does not appear within 10 seconds. Throws after about
	 * four minutes without approval.
	 */
	public static boolean PushTan(WebDriver seleniumWebDriver, String blz, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		String getLogMethod = "[WebLogin-2FA] ";

		boolean isSelfException = false;

		// Used only for the first detection; the polling loop below calls findElement directly.
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		String tanArt = "pushTAN";
		String pushTanFormPath = "//*[contains(.,'Bestätigung mit pushTAN')]";
		String getTanPath = "//button[@id='submit_button']";

		try {
			try {
				LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + "Pr\u00fcfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
				// until throws TimeoutException after 10 seconds without a match, which the inner
				// catch turns into a false result.
				LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: " + wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(pushTanFormPath))));

				LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");

				try {
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "callTAN", getTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
				} catch (Exception error) {
					// Marks the error as already worded so the outer catch passes its message on
					// instead of wrapping it again.
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				WebElement waiterCheck = null;
				MonitorLog.invoke(MonitorLog, "Warte auf PushTan Freigabe ..."); // Informiert den Fortschrittsmonitor mit Text/Log
				int tanRounds = 0;
				// The first check comes 3 seconds after the click.
				Thread.sleep(3000);

				boolean waitPushTan = true;
				do {
					try {
						// The same form XPath is polled; approval is taken to have happened when
						// the form is no longer on the page.
						waiterCheck = seleniumWebDriver.findElement(By.xpath(pushTanFormPath));
					} catch (TimeoutException | NoSuchElementException e) {
						waitPushTan = false;
					}

					if (waitPushTan) {
						LogInfo.invoke(LogInfo, getLogIdent(blz) + getLogMethod + "Warte weiter auf PushTan Freigabe (weitere 3 Sekunden) ...");
						Thread.sleep(3000);
						tanRounds++;
					}

					// Worst case: the initial 3 s sleep plus 79 rounds of 3 s is 240 s, the four
					// minutes named in the message.
					if (tanRounds >= 79) {
						isSelfException = true;
						throw new Exception("PushTan Authentifizierung auch nach 4 Minuten nicht abgeschlossen. Warten auf PushTan Freigabe abgebrochen");
					}
				} while (waitPushTan);

				return true;

			} catch (TimeoutException | NoSuchElementException e) {
				// The cast holds because both caught types are subclasses of WebDriverException.
				LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + ((WebDriverException) e).getMessage());
				// Prüfung ergab, dass PushTAN NICHT abgefragt wird ... weitermachen...
				return false;
			}
		} catch (Exception error) {
			// Exceptions from this method keep their message; anything unexpected, such as a
			// reflection failure, gets a prefix and its full stack trace.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				isSelfException = true;
				throw new Exception("Warten auf PushTan Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}

	/**
	 * Reads the photoTAN image from the page, asks the user for the TAN through askImageTAN, types
	 * and submits it, then checks the resulting page. Returns false when the photoTAN form is not
	 * detected within 10 seconds.
	 */
	public static boolean PhotoTan(WebDriver seleniumWebDriver, String blz, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method DialogAskImageTan = externalDialogInterface.getMethod("askImageTAN", String.class, InputStream.class, String.class, String.class);
		String getLogMethod = "[WebLogin-2FA] ";

		boolean isSelfException = false;

		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		String tanArt = "photoTAN";
		String detectTANformPath = "//*[contains(.,'Bitte scannen Sie die photoTAN')]";
		String secTextPath = "(//div[@class='u-mt-xsmall'])[last()]";
		String tanInputPath = "//input[@id='photo-tan']";
		String submitTanPath = "//button[@id='submit_button']";
		String imageToScanPath = "//img[@id='photo-tan-cronto-image']";

		try {
			LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + "Pr\u00fcfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
			try {
				LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: " + wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));

				LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");

				// Hinweistext zur photoTAN für den Dialog
				String secText = seleniumWebDriver.findElement(By.xpath(secTextPath)).getText().trim();

				// The image may render later than the detection text, so it gets its own wait; a
				// timeout here also leads to false.
				wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(imageToScanPath)));
				// The src attribute is expected to hold inline base64 image data, which is
				// converted into a stream for the dialog.
				String base64ImageData = seleniumWebDriver.findElement(By.xpath(imageToScanPath)).getAttribute("src").trim();
				LogTrace.invoke(LogTrace, getLogIdent(blz) + getLogMethod + "base64ImageData: " + base64ImageData);

				InputStream streamImage = StringCharUtils.base64ImagetoInputStream(base64ImageData, externalLogger);
				LogTrace.invoke(LogTrace, getLogIdent(blz) + getLogMethod + "streamImage (InputStream): " + streamImage);

				String userTanInput = null;
				try {
					// The dialog's return value is the TAN the user typed, or it throws if the
					// user cancels.
					userTanInput = (String) DialogAskImageTan.invoke(DialogAskImageTan, tanArt, streamImage, secText, getLogoPath(blz));
				} catch (InvocationTargetException error) {
					isSelfException = true;
					// A cancel is recognised only by the cause's toString containing
					// "OperationCanceledException"; other dialog failures are logged with a stack
					// trace.
					if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
						throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
					} else {
						LogError.invoke(LogError, getLogIdent(blz) + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
						throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
					}
				}

				// A missing input field throws NoSuchElementException, which is caught below and
				// also gives false.
				WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
				LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + "tanInput: " + tanInput);

				tanInput.click();
				tanInput.sendKeys(userTanInput);

				try {
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN", submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				// The page source after submission goes through the same error check, so a
				// rejected TAN surfaces as an exception, not as true.
				String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
				try {
					checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, blz, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}

				return true;
			} catch (TimeoutException | NoSuchElementException e) {
				LogDebug.invoke(LogDebug, getLogIdent(blz) + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + ((WebDriverException) e).getMessage());
				// Prüfung ergab, dass PhotoTAN NICHT abgefragt wird ... weitermachen...
				return false;
			}
		} catch (Exception error) {
			// Messages worded by this method pass through as they are; other failures are logged
			// with a stack trace and prefixed.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				LogError.invoke(LogError, getLogIdent(blz) + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
			}
		}
	}
}
