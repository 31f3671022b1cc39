package de.lannelor.finance.websync.institute.onvistabank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Selenium helpers for the onvista login. They provide a generic error scan of a page and handle
 * two second-factor methods: app approval and SMS TAN.
 */
public class WebUtils{

	// Errorsuch-Angaben für ganze HTML-Seite
	static String COOKIE_DETECT_PATH="//*[@id='popin_tc_privacy']";
	static String COOKIE_ACCEPT_PATH="//button[@id='popin_tc_privacy_button']";
	static String LOADER_CATCHSTRING="DummyCatchString";
	static String LOADER_EXCLUSIONS="DummyExclutionCatchString";
	static String LOADER_PATH="//*[name()='svg' and contains(@id,'loader')]//ancestor::div[@class='overlay']";
	static String LOADER_TEXT="DummyLoaderText";

	/**
	 * These static arrays are shared and refilled before each error check. Their sizes must match
	 * the entries set below (2 and 1), or an ArrayIndexOutOfBoundsException follows.
	 */
	protected static String[] xpathSearchString=new String[2];
	protected static String[] xpathSearchStringExclusion=new String[1];

	/**
	 * A red alert box or a maintenance notice on a page counts as an error.
	 */
	protected static void setSerchStrings() {
		xpathSearchString[0] = "//div[contains(@class,'alert-danger')]";
		xpathSearchString[1] = "//strong[contains(.,'Wartungsarbeiten')]";
	}

	protected static void setSerchExclusionStrings() {
		xpathSearchStringExclusion[0] = "DummyExclusion";
	}

	/**
	 * Runs the shared page-error check with this institute's search strings. Any failure is
	 * rethrown as a plain Exception carrying only the message, so the original type and stack
	 * trace are lost.
	 */
	public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		String logIdent=InstitutOptions.LOGIDENT;
		String longName=InstitutOptions.LONG_NAME;
		try {
			// Errorsuch-Strings für einzelne WebElemnte (die auch vor kommen dürfen)
			setSerchStrings();
			setSerchExclusionStrings();
			// Eigentliche Error-Such-Methode mit übergebenen Strings (für das Element in dem wir ggf. den Error vermuten)
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, InstitutOptions.LOGO_PATH, xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
			return;
		} catch (Exception error){
			throw new Exception(error.getMessage());
		}
	}

	// ### Auf App-SicherheitsVERFAHREN testen (WANN IMMER DIE SICH ÄNDERN, VON MTAN BIS APP
	static boolean checkForBankingApp(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// ### Hauptsächlich je Institut anzupassende Variablen ###
		// Benötigte Logger, Progress-Monitoren + Dialog-Fenster
		Method LogInfo 				= externalLogger.getMethod("info", String.class);
		Method LogDebug 			= externalLogger.getMethod("debug", String.class);
		Method MonitorLog 			= externalProgressMonitor.getMethod("log", String.class);

		// WebDriver-Wait
		WebDriverWait wait;
		// The 2-second timeout decides how quickly a page without app approval falls through to
		// false.
		wait 						= new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));

		// Beliebiger Name der Methode für die Log-Ausgaben
		String getLogMethod 		= "[waitBankingApp] ";
		// z.B. 'MobileTAN' oder 'PhotoTAN' etc.
		String tanArt 				= "BankingApp";
		// XPath-Auswahl zum Erkennen der App-Auswahl Box
		String detectAppAuthPath	= "//p[contains(.,'Auftrags in der App Hanseatic Bank Secure')]";
		String detectVerifiPath		= "//div[contains(.,'Der Vorgang wird nun validiert')]";
		String detectAbortPath		= "//p[contains(.,'Der Vorgang wurde abgebrochen')]";

		// Interner Wert, für nachträglich geworfene Exceptions (Muss immer am Anfang auf 'false' gesetzt werden)
		boolean isSelfException = false;
		// ### Ende der je Institut anzupassende Variablen ###

		// ### Eigentlicher Programmcode ###
		try {
			// Text für Log-Datei
			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+"Prüfen auf "+tanArt+"-Verfahren der Zwei-Faktor-Authentifizierung ...");
			// Returns false if the app-approval text is not found within the wait. Returns true
			// once neither the approval text nor the validation text is on the page.
			try {
				// XPath-Auswahl zu finden (macht ggf. erst hier Probleme/Warnmeldungen wenn nicht angerufen)
				SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);

				// A TimeoutException here means the app method is not in use. It is caught below
				// and yields false.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectAppAuthPath)));

				LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT+getLogMethod+"Warte auf Banking-App Freigabe ...");
				MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");

				// Zähler
				int rounds = 0;
				// Schleife bis die Freigabe-Anzeige verschwindet, höchstens 39 Runden
				Thread.sleep(3000L);
				boolean showWaiting = true;
				boolean validating = false;
				// Each round checks the approval, validation and abort texts in that order, then
				// the round limit, then the page-error scan.
				while(true) {
					WebElement waiterCheckElement = null;
					try{
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAppAuthPath));
						showWaiting = true;
					} catch(NoSuchElementException noMoreWaiting){
						showWaiting = false;
					}
					try{
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectVerifiPath));
						validating = true;
					} catch(NoSuchElementException noMoreWaiting){
						validating = false;
					}
					try{
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAbortPath));
						isSelfException = true;
						// This is not a NoSuchElementException, so it escapes the inner catches.
						// The outer handler keeps only its message because isSelfException is set.
						throw new Exception("Banking-App Authentifizierung: Der Vorgang wurde abgebrochen");
					} catch(NoSuchElementException noMoreWaiting){
					}
					if(showWaiting){
						LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT+getLogMethod+"Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
						// The 3-second sleep happens only while the approval text is shown.
						// Validation rounds wait on the loader overlay instead.
						Thread.sleep(3000L);
					}
					else if(validating){
						LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT+getLogMethod+"Validierung des Vorgang im gange ...");
						MonitorLog.invoke(MonitorLog, "Validierung des Vorgang im gange ...");
						SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
					}
					else{
						showWaiting = false;
						validating = false;
					}
					// Zählen
					rounds++;

					// Gives up after 39 rounds. If every round waits, that is 3 s initial sleep +
					// 39 × 3 s = 120 s.
					if(rounds >= 39){
						isSelfException = true;
						throw new Exception("Banking-App Authentifizierung auch nach 120 Sekunden nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
					}

					// Response-Page parsen auf Fehlermeldungen (grundlegend bei jedem WebElement durchführen !)
					try {
						// The scan also runs in the round that would return true, so a page
						// showing an alert fails instead of succeeding.
						checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}

					if(!showWaiting && !validating)
						return true;
				} // while(true)
			} catch(TimeoutException noAuth){
				// Text für Log-Datei
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+tanArt+"' wird NICHT (direkt) abgefragt oder hat sich geändert? mache weiter ...");
				// Verfahren wird nicht (ohne Auswahl) benützt
				return false;
			}
		} catch (Exception error) {
			// isSelfException marks exceptions raised deliberately above. Those pass on just their
			// message; any other exception is wrapped with its stack trace.
			if(isSelfException)
				throw new Exception(error.getMessage());
			else
				isSelfException = true;
				throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: "+ExceptionUtils.getStackTrace(error));
			}
	} // checkForBankingApp

	// ### Auf SicherheitsVERFAHREN testen (WANN IMMER DIE SICH ÄNDERN, VON MTAN BIS APP
	static boolean checkForMTAN(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// ### Hauptsächlich je Institut anzupassende Variablen ###
		// Benötigte Logger, Progress-Monitoren + Dialog-Fenster
		Method LogError 				= externalLogger.getMethod("error", String.class);
		Method LogDebug 			= externalLogger.getMethod("debug", String.class);
		Method DialogWarn 			= externalDialogInterface.getMethod("warn", String.class, String.class);
		Method DialogAskTan 			= externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);

		// WebDriver-Wait
		WebDriverWait wait;
		// If the SMS TAN legend is not present within 1 second, the method returns false.
		wait 						= new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

		// Beliebiger Name der Methode die den MTAN behandelt
		String getLogMethod 		= "[checkForMTAN] ";

		// z.B. 'MobileTAN' oder 'PhotoTAN' etc.
		String tanArt 				= "mobileTAN";

		// TANForm-Parsing und Eigentliche Anmeldung
		String detectTANformPath	= "//legend[contains(.,'smsTAN')]";
		String secTextPath 			= "//p[contains(.,'hinterlegte Mobilnummer')]";
		String submitTanPath		= "//button[@data-test-id='continue']";
		String tanInputPath 		= "//input[@data-test-id='input-sms']";

		// Interner Wert, für nachträglich geworfene Exceptions (Muss immer am Anfang auf 'false' gesetzt werden)
		boolean isSelfException 	= false;
		// ### Ende der je Institut anzupassende Variablen ###


		// ### Eigentlicher Programmcode ###
		try {
			// Text für Log-Datei
			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+"Prüfen auf "+tanArt+"-Verfahren der Zwei-Faktor-Authentifizierung ...");
			// Returns false if no SMS TAN form appears. Otherwise it asks the user for a TAN,
			// submits it, repeats while the page reports a wrong TAN, and then returns true.
			try {

				// XPath-Auswahl zu finden (macht ggf. erst hier Probleme/Warnmeldungen wenn nicht angerufen)
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
				WebElement tanForm = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+"tanForm: "+tanForm);

				// Text für Log-Datei
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+tanArt+" ist als Verfahren gesetzt ... Beginne Abfrage ...");

				// TAN-Formular anklicken
				try {
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "tanForm", detectTANformPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
				} catch (Exception error){
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
				}
				// Aktuelle (Fehler)-Nachricht des WebDrivers
				final String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
				// Response-Page parsen auf Fehlermeldungen (grundlegend bei jedem WebElement durchführen !)
				try {
					checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}

				// ### !!! ANPASSEN BEI TAN-WEBELEMENTEN !!! ###
				// String der Authentifizierungsanweisung
				String secText = seleniumWebDriver.findElement(By.xpath("("+secTextPath+")")).getText().trim().replace(" Bitte geben Sie Ihre Tan innerhalb des angezeigten Zeitlimits ein.","");
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+"secText: "+secText);


				// The dialog, input and submit steps repeat each time the wrong-TAN message
				// appears. A cancel by the user ends the loop with an exception.
				boolean retryInput 		= false;
				do{

					// ### !!! ANPASSEN BEI TAN-WEBELEMENTEN !!! ###
					// TAN Authentifizierungs-Textfeld (z.B. bei 'mTAN':'Sms-Tan eingeben')
					String userTanInput 	= null;
					try {
						userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, InstitutOptions.LOGO_PATH);
					} catch (InvocationTargetException error){
						isSelfException = true;
						// A cancel is recognised only by the cause's text containing
						// "OperationCanceledException". Any other dialog failure is logged and
						// rethrown.
						if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
							throw new Exception("Abbruch der "+tanArt+"-Eingabe durch Benutzer (OperationCanceledException)");
						} else {
							LogError.invoke(LogError, InstitutOptions.LOGIDENT+getLogMethod+"TANAuthDialog fehlerhaft:\n"+ExceptionUtils.getStackTrace(error));
							throw new Exception("TANAuthDialog fehlerhaft: "+error.getMessage());
						}
					}

					// TAN ------------------
					final WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+"tanInput: "+tanInput);
					tanInput.click();
					tanInput.clear();
					// Besides clear(), the field is emptied with keys. END followed by six
					// BACK_SPACEs removes up to six characters left from an earlier attempt before
					// the new TAN is typed.
					new Actions(seleniumWebDriver).click(tanInput).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.perform();

					tanInput.sendKeys(userTanInput);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

					// Senden!
					try {
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTan", submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
					} catch (Exception error){
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
					}

					// Aktuelle (Fehler)-Nachricht des WebDrivers
					final String pageAfterTanResponse = seleniumWebDriver.getPageSource();

					// findElement throws NoSuchElementException when the wrong-TAN text is absent,
					// and that ends the loop.
					try {
						// Bei falscher TAN Warnung anzeigen und Eingabe wiederholen
						WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath("//*[contains(.,'Ihre smsTAN ist falsch')]"));
						LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+"checkWrongTAN: "+checkWrongTAN);
						DialogWarn.invoke(DialogWarn, "Fehlermeldung der "+InstitutOptions.LONG_NAME+":\n\n\nDie eingegebene "+tanArt+" ist falsch.", InstitutOptions.LOGO_PATH);
						retryInput = true;
					} catch(TimeoutException | NoSuchElementException e){
						retryInput = false;
					}
					// The general error scan runs only after an accepted TAN, so a wrong-TAN page
					// leads to a retry rather than an abort.
					if (!retryInput){
						// Response-Page parsen auf Fehlermeldungen (grundlegend bei jedem WebElement durchführen !)
						try {
							checkSeleniumResponseHasError(pageAfterTanResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error.getMessage());
						}
					}
				} while (retryInput); // do-while: '$tanInput'

				return true;

			} catch(TimeoutException noTANauth){
				// Text für Log-Datei
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT+getLogMethod+"Sicherheitsverfahren '"+tanArt+"' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");
				// Verfahren wird nicht (ohne Auswahl) benützt
				return false;
			}

		} catch (Exception error) {
			if(isSelfException)
				throw new Exception(error.getMessage());
			else
				throw new Exception(tanArt+"-Verarbeitung fehlerhaft: "+ExceptionUtils.getStackTrace(error));
		}


	} // checkForMTAN
}
