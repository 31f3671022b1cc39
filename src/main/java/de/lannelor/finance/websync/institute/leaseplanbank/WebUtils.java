/*
 * Detects error and maintenance screens of the LeasePlan Bank site in a Selenium session and runs
 * its SMS-TAN step. checkSeleniumResponseHasError scans the page source for a password-expired
 * notice and a maintenance notice; for either it shows the bank text through the dialog class and
 * throws. Otherwise it hands the page to SeleniumUtils.checkWebDriverResponse with the static
 * XPath arrays. checkForMTAN waits for the SMS login form, asks the user for a TAN, submits it,
 * runs the error check on the next page and repeats while the form keeps reappearing. Logger and
 * dialog are reached only by reflection, so the passed classes must offer public methods with the
 * looked-up names and String parameters, or getMethod throws NoSuchMethodException.
 */
package de.lannelor.finance.websync.institute.leaseplanbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebUtils {

	/**
	 * Matches the cookie banner only while no inline style hides it; both spellings, with and
	 * without a space after the colon, are excluded because a style attribute may carry either.
	 */
	static String COOKIE_DETECT_PATH = "//div[@id='onetrust-banner-sdk' and not(contains(@style,'display: none')) and not(contains(@style,'display:none'))]";
	/**
	 * Searches only below the visible banner, so any button whose id contains 'accept' matches
	 * only while the banner is shown.
	 */
	static String COOKIE_ACCEPT_PATH = COOKIE_DETECT_PATH + "//button[contains(@id,'accept')]";
	static String LOADER_CATCHSTRING = "button__busy";
	static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
	static String LOADER_PATH = "//div[@class='animsition-loading']";
	static String LOADER_TEXT = "button__busy";

	/**
	 * Shared static arrays, refilled by the two setters right before each generic check; the
	 * setters write exactly as many entries as the arrays hold, two here and one below.
	 */
	protected static String[] xpathSearchString = new String[2];

	protected static String[] xpathSearchStringExclusion = new String[1];

	protected static void setSerchStrings() {
		// A label counts only with non-empty text and no hiding inline style, so an empty or
		// hidden error label does not trigger the check.
		xpathSearchString[0] = "//label[contains(@class,'error-message') and text()!='' and not(contains(@style,'display: none')) and not(contains(@style,'display:none'))]";
		xpathSearchString[1] = "//div[contains(@class,'servicebanner') and not(contains(@style,'display: none')) and not(contains(@style,'display:none'))]";
	}

	protected static void setSerchExclusionStrings() {
		xpathSearchStringExclusion[0] = "Dummy";
	}

	/**
	 * <h1>Aufgabe der Methode</h1>
	 * Helfer-Methode um eine bestimmte HTML- bzw. JavaScript-Abfrage zu erkennen.
	 * 
	 * @param responsePageAsString
	 * @param seleniumWebDriver
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @throws Exception
	 */
	public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver,
			Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface)
			throws Exception {
		// Externe Methoden
		Method logDebug = externalLogger.getMethod("debug", String.class);
		Method dialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);

		// Lokale Variablen
		String logIdent = "[WebSync:LeasePlanBank] ";
		String longName = "LeasePlan Bank";
		String getLogMethod = "[checkSeleniumResponseHasError] ";

		// The second condition keeps the question form from counting: a page with only 'Ihr
		// Passwort ist abgelaufen.' matches, but one that also holds 'Ihr Passwort ist
		// abgelaufen?' anywhere does not.
		if (responsePageAsString.contains("Ihr Passwort ist abgelaufen")
				&& !responsePageAsString.contains("Ihr Passwort ist abgelaufen?")) {
			// If the paragraph inside the matching div is absent, findElement throws
			// NoSuchElementException before anything is logged or shown.
			String formErrorText = StringCharUtils.formMessageText(logIdent,
					seleniumWebDriver.findElement(By.xpath("//div[contains(.,'Ihr Passwort ist abgelaufen')]//p"))
							.getText(),
					externalLogger);
			logDebug.invoke(logDebug, "[WebSync:LeasePlanBank] " + getLogMethod
					+ "errorText: " + formErrorText);
			dialogWarn.invoke(dialogWarn, "Meldung der LeasePlan Bank:\n\n\n" + formErrorText,
					"institutlogo-leaseplanbank.png");
			throw new Exception("Ihr Passwort ist abgelaufen");
		}

		// Either phrase alone is enough; the text comes from the content-top div, and the thrown
		// message tells the caller the notice was already displayed.
		if (responsePageAsString.contains("Entschuldigung")
				|| responsePageAsString.contains("Wartungsarbeiten an unserem System")) {
			String formErrorText = StringCharUtils.formMessageText(logIdent,
					seleniumWebDriver.findElement(By.xpath("//div[@class='content-top']")).getText(), externalLogger);
			logDebug.invoke(logDebug, "[WebSync:LeasePlanBank] " + getLogMethod
					+ "errorText: " + formErrorText);
			dialogWarn.invoke(dialogWarn, "Meldung der LeasePlan Bank:\n\n\n" + formErrorText,
					"institutlogo-leaseplanbank.png");
			throw new Exception(
					"Webseite ist im Moment nicht verfügbar, vermutlich aufgrund von Wartungsarbeiten. Meldung der Bank wurde angezeigt");
		}

		// Reached only when neither specific notice matched.
		try {
			setSerchStrings();
			setSerchExclusionStrings();
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName,
					"institutlogo-leaseplanbank.png", xpathSearchString, xpathSearchStringExclusion, externalLogger,
					externalProgressMonitor, externalDialogInterface);
		} catch (Exception error) {
			// Only the message is passed on, so the caller loses the original exception type and
			// stack trace.
			throw new Exception(error.getMessage());
		}
	}

	/**
	 * <h1>Aufgabe der Methode</h1>
	 * Diese Methode prüft, ob ein mobileTAN-Verfahren gesetzt ist und fragt die TAN
	 * über TANAuthDialog ab
	 * 
	 * @return
	 * @throws Exception
	 */
	public static WebDriver checkForMTAN(WebDriver seleniumWebDriver, Class<?> externalLogger,
			Class<?> externalDialogInterface, Class<?> externalProgressMonitor) throws Exception {
		// Externe Methoden
		Method logError = externalLogger.getMethod("error", String.class);
		Method logDebug = externalLogger.getMethod("debug", String.class);
		Method dialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);

		// Lokale Variablen
		String getLogMethod = "[checkSeleniumResponseHasError] ";
		// One wait object serves all three lookups below, each waiting up to ten seconds; a page
		// without the SMS form therefore costs ten seconds before the method returns.
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		boolean isSelfException = false;
		String tanArt = "mobileTAN";
		// Matches any element whose text contains the phrase, ancestors included, so it works as a
		// presence test rather than a locator.
		String detectTANformPath = "//*[contains(.,'Anmelden mit SMS')]";
		String secTextPath = "//div[contains(@class,'intro')]";
		String tanInputPath = "//input[@id='VerificationCode']";
		String submitTanPath = "//button[@type='submit' and contains(.,'Weiter')]";
		boolean retryInput = false;

		logDebug.invoke(logDebug,
				"[WebSync:LeasePlanBank] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");

		// Only a TimeoutException from the first detection wait reaches the outer catch; anything
		// raised inside the inner try, timeouts included, is converted to a plain Exception there.
		try {
			logDebug.invoke(logDebug, "[WebSync:LeasePlanBank] " + getLogMethod
					+ "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: "
					+ wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));
			logDebug.invoke(logDebug,
					"[WebSync:LeasePlanBank] " + getLogMethod + tanArt
							+ " ist als Verfahren gesetzt ... Beginne Abfrage ...");

			try {

				do {
					// 2F-Text holen
					wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(secTextPath)));
					String secText = seleniumWebDriver.findElement(By.xpath(secTextPath)).getText().trim();

					// mTAN abfragen
					String userTanInput = null;
					try {
						userTanInput = (String) dialogAskTan.invoke(dialogAskTan, tanArt, secText, "institutlogo-leaseplanbank.png");
					} catch (InvocationTargetException error) {
						isSelfException = true;
						// A cancel is recognised by the class name in the cause's string form and
						// yields a short message instead of a logged stack trace.
						if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString())
								&& error.getCause().toString().contains("OperationCanceledException")) {
							// lokale weiterreichen
							throw new Exception(
									"Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
						}
						logError.invoke(logError,
								"[WebSync:LeasePlanBank] " + getLogMethod + "TANAuthDialog fehlerhaft:\n"
										+ ExceptionUtils.getStackTrace(error));
						throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
					}
					// Eingabe eintragen
					WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					logDebug.invoke(logDebug,
							"[WebSync:LeasePlanBank] " + getLogMethod + "tanInput: " + tanInput);
					tanInput.click();
					tanInput.sendKeys(userTanInput);
					// TAN senden
					Thread.sleep(1000);
					WebElement selectElement = seleniumWebDriver.findElement(By.xpath(submitTanPath));
					JavascriptExecutor jsExecutor = (JavascriptExecutor) seleniumWebDriver;
					jsExecutor.executeScript("window.scrollTo(document.body.scrollHeight,1920)");
					jsExecutor.executeScript("arguments[0].scrollIntoView(true);", selectElement);
					try {
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN", submitTanPath,
								LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
					// Seite nach dem Absenden der TAN
					String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource();
					// Fehler prüfen
					try {
						checkSeleniumResponseHasError(pageAfter2FLoginResponse, seleniumWebDriver, externalLogger,
								externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
					// TAN-Abfrage erneut angezeigt?
					try {
						// If the SMS form appears again within ten seconds, the loop asks for a
						// new TAN; a timeout means the form is gone and the loop ends.
						wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
						retryInput = true;
					} catch (TimeoutException noSecondSec) {
						retryInput = false;
					}

				} while (retryInput); // do

			} catch (Exception secError) {
				// Messages raised on purpose above pass through unchanged; anything unexpected is
				// reported as a failure of the TAN procedure with its stack trace.
				if (isSelfException) {
					throw new Exception(secError.getMessage());
				} else {
					throw new Exception("Sicherheitsverfahren '" + tanArt + "' fehlerhaft: "
							+ ExceptionUtils.getStackTrace(secError));
				}
			} // try

		} catch (TimeoutException noSecondSec) {
			// Keine TAN-Abfrage vorhanden, es wird ohne zweiten Faktor fortgefahren
			logDebug.invoke(logDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "Sicherheitsverfahren '"
					+ tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + noSecondSec.getMessage());
		}

		return seleniumWebDriver;

	}

}
