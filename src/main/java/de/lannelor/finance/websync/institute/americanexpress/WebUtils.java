package de.lannelor.finance.websync.institute.americanexpress;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.Page;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebUtils {

	/**
	 * These four loader values are handed to every clickElementHandleErrors call in this class.
	 */
	static String LOADER_CATCHSTRING = "progress-circle";
	static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
	static String LOADER_PATH = "//div[contains(@class,'progress-circle')]";
	static String LOADER_TEXT = "DummyLoaderText";

	/**
	 * xPath-Expressions, mit denen die Response auf Warnungen, Error oder Fehlermeldungen durchsucht wird.
	 * Werden durch die Methode setSerchStrings() gesetzt.
	 */
	protected static String[] xpathSearchString = new String[8];

	/**
	 * Setzt die Strings zu Auffangen von Warnungen, Error oder Fehlermeldungen in AMEX.
	 */
	protected static void setSerchStrings() {
		// Each expression only matches elements with non-empty text, so empty placeholder
		// containers do not count as errors.
		xpathSearchString[0] = "//div[@id='alertMsg' and text()!='']";
		xpathSearchString[1] = "//span[@id='alertMsg' and text()!='']";
		xpathSearchString[2] = "//div[@id='errormsg' and text()!='']";
		xpathSearchString[3] = "//div[@id='alertMsg']/child::div" + "[text()!='']";
		// The trailing [1] keeps only the first matching paragraph.
		xpathSearchString[4] = "(//p[@aria-live='polite' and contains(.,'Es tut uns Leid') and contains(.,'nicht verfügbar')])[1]";
		// DE - 1. nur alert in Response eingrenzen, wenn es eine Alertbox ist:
		xpathSearchString[5] = "//div[contains(@class,'alert') and not(contains(@class,'alert-neutral')) and not(contains(@class,'marketing')) and not(contains(@class,'css-'))]";
		// DE - 2. vmtl. umständlich, aber wohl so ist es richtig:
		xpathSearchString[6] = "(//form[@name='sorry_form']//ancestor::table)[2]";
		xpathSearchString[7] = "//div[@role='alert']";
	}

	/**
	 * Size 10 matches the ten fixed indices set in setSerchExclusionStrings.
	 */
	protected static String[] xpathSearchStringExclusion = new String[10];

	/**
	 * Setzt die Strings zu Ausnahme-Aufnahme von beim Durchsuchen der Seiten in AMEX.
	 */
	protected static void setSerchExclusionStrings() {
		// These entries are plain text fragments, unlike the XPath expressions in
		// xpathSearchString. Indices 0 to 9 fill the array of size 10 exactly.
		xpathSearchStringExclusion[0] = "erhalten sie Ihre Abrechnung in Papierformat";
		xpathSearchStringExclusion[1] = "Offer";
		xpathSearchStringExclusion[2] = "ExtraPunkte";
		xpathSearchStringExclusion[3] = "Gold empfehlen";
		xpathSearchStringExclusion[4] = "keine Angebote";
		xpathSearchStringExclusion[5] = "in Raten";
		xpathSearchStringExclusion[6] = "kostenlos anmelden";
		xpathSearchStringExclusion[7] = "Zinsen";
		xpathSearchStringExclusion[8] = "tzlichen Links momentan nicht verf";
		xpathSearchStringExclusion[9] = "Entdecken Sie";
	}

	/**
	 * Prüft die Selenium-Response auf den Inhalt von Warnungen, Error oder Fehlermeldungen.<br>
	 * Die überprüften XPath-Statements werden durch die Methode setSerch[Exclusion]Strings() festgelegt. 
	 * 
	 * @param responsePageAsString		Response Seite als String, um ggf. Ausnahmefenster mit einzubeziehen.
	 * @param seleniumWebDriver			Response Seite, um diese über xPath zu durchsuchen und Fehler aufzufangen.
	 * @param externalLogger			ext. Logger-Klasse, um Fehler zu protokollieren.
	 * @param externalProgressMonitor	ext. Progressmonitor-Klasse
	 * @param externalDialogInterface	ext. Dialoginterface
	 * @see WebUtils#checkHTMLUnitResponseHasError(String, Page, Class, Class)
	 */
	public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver,
			Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		String logIdent = "[WebSync:AMEX] ";
		String longName = "American Express";
		try {
			// jeweilige search Strings initialisieren:
			setSerchStrings();
			setSerchExclusionStrings();
			// The setters are called before every check, so the shared static arrays always hold
			// these entries. Adding an entry means enlarging the array, since the setters write
			// fixed indices.
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, "institutlogo-americanexpress.png",
					xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
		} catch (Exception error) {
			String errMsg = error.getMessage();
			// Messages containing both "title" and "message" get a hint appended that a page
			// probably failed to load.
			if (errMsg.contains("title") && errMsg.contains("message")) {
				errMsg += "\n\nDieser Fehler bedeuted vermutlich, dass eine Seite nicht geladen werden konnte.\n"
						+ "Bitte versuchen Sie es später noch einmal.";
			}
			// Only the message is passed on. The original exception type and stack trace are
			// dropped.
			throw new Exception(errMsg);
		}
	}
	
	/**
	 * Prüft die HTMLUnit-Response auf den Inhalt von Warnungen, Error oder Fehlermeldungen.<br>
	 * Die überprüften XPath-Statements werden durch die Methode setSerch[Exclusion]Strings() festgelegt. 
	 * 
	 * @param pageResponse				Response Seite als String, um ggf. Ausnahmefenster mit einzubeziehen.
	 * @param currentPage				Response Seite, um diese über xPath zu durchsuchen und Fehler aufzufangen.
	 * @param externalLogger			ext. Logger-Klasse, um Fehler zu protokollieren.
	 * @param externalDialogInterface	ext. Dialoginterface
	 * @see WebUtils#checkSeleniumResponseHasError(String, WebDriver, Class, Class, Class)
	 */
	public static void checkHTMLUnitResponseHasError(String pageResponse, Page currentPage,
			Class<?> externalLogger, Class<?> externalDialogInterface) throws Exception {
		
		
		String logIdent = "[WebSync:AMEX] ";
		String longName = "American Express";
		try {
			// jeweilige search Strings initialisieren:
			setSerchStrings();
			setSerchExclusionStrings();
			HTMLUnitUtils.checkHTMLUnitWebClientResponse(pageResponse, currentPage,
					logIdent, longName, "institutlogo-americanexpress.png",
					xpathSearchString, xpathSearchStringExclusion, 
					externalLogger, externalDialogInterface);
		} catch (Exception error) {
			// Only the message is passed on, without the original exception type or stack trace.
			throw new Exception(error.getMessage());
		}
	}
	
	/**
	 * Überprüft, ob beim SeleniumDriver die Abfrage eines einmaligen Bestätigungscodes angestoßen ist, ...<br>
	 * ... der zusätzlich (per E-Mail oder SMS) abgefragt werden muss, bevor das Auslesen der Buchungen starten kann.<br>
	 * <br>
	 * @param seleniumWebDriver			aktueller SeleniumDriver.
	 * @param isAlternateAuthOption		"true" für Zustellung per E-Mail, sonst per SMS.
	 * @param externalLogger			ext. Logger-Klasse, um Fehler zu protokollieren.
	 * @param externalDialogInterface	ext. Dialoginterface
	 * @param externalProgressMonitor	ext. Progressmonitor-Klasse
	 * @return	{@linkplain org.openqa.selenium.WebDriver selenium-response} des SeleniumDriver.<br>
	 * 
	 * @see #checkSeleniumResponseHasError(String, WebDriver, Class, Class, Class)
	 */
	public static WebDriver checkForAuthCode(WebDriver seleniumWebDriver, String isAlternateAuthOption,
			Class<?> externalLogger, Class<?> externalDialogInterface, Class<?> externalProgressMonitor) throws Exception {
		
		// Logger-Funktionen einbinden:
		final Method LogInfo = externalLogger.getMethod("info", String.class);
    final Method LogError = externalLogger.getMethod("error", String.class);
    final Method LogDebug = externalLogger.getMethod("debug", String.class);
    
    // ProgressMonitor loggen (zum Dialog):
    final Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
    // TAN-Dialog einbinden:
		final Method DialogAskTan = externalDialogInterface.getMethod("askTAN",
				String.class, String.class, String.class);
    
		String getLogMethod = "[checkSeleniumResponseHasError] ";
		
		// Max. Wartezeit bis Kontrolle der Auth durchgeführt wird / nicht mehr vorliegt:
		WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
		WebDriverWait wait7 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(7));
		
		// Once set, this flag stays true for the rest of the call, and the loop's catch uses it to
		// decide how to rethrow.
		boolean isSelfException = false;
		String tanArt = "authCode";
		String detectTANformPath = "//h2[contains(.,'Einmaliger Bestätigungscode')]";
		String secTextPath = "//p[contains(.,'Bestätigungscode')]";
		String tanInputPath = "//input[@id='question-input']";
		String submitTanPath = "//button[contains(.,'Weiter')]";
		boolean retryInput = false;
		int retryCount = 0;
		// Every reflective invoke passes the Method itself as the receiver, which works only if
		// info, error, debug, log and askTAN are static methods of the passed classes.
		LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
		try {
			LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "Gefundene Abfrage mit xPathExpression des "
					+ tanArt + "-Verfahren: " + wait7.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));
			LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + tanArt + " ist als Verfahren gesetzt ... "
					+ "Beginne Abfrage ...");
			
			
			// 2FA-Kanal wählen (E-Mail oder SMS):
			try {
    		// Only the exact string "true" selects e-mail. Every other value, including "false" or
    		// "TRUE", selects SMS.
    		if (isAlternateAuthOption.equals("true")) {
    	    LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "2FA - Option E-Mail wird gewählt ...");
    	    MonitorLog.invoke(MonitorLog, tanArt + " per E-Mail ist als Verfahren gesetzt ... Beginne Abfrage ...");
    	    // Buttonklick mit Ausnahmen:
    			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "otpChannel-Select",
    					"(//input[contains(@value,'EMAIL')])[1]", LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
    		} else {
    	    LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "2FA - Option SMS-Text wird gewählt ...");
    	    MonitorLog.invoke(MonitorLog, tanArt + " per SMS ist als Verfahren gesetzt ... Beginne Abfrage ...");
    	    // Buttonklick mit Ausnahmen:
    			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "otpChannel-Select",
    					"(//input[contains(@value,'SMS')])[1]", LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
    		}
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
    			// Buttonklick mit Ausnahmen:
    			try {
    				// After the channel is chosen, this continue click is what sends the code. It
    				// must happen before the code form is read.
    				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "continueButton",
    						"//button[contains(.,'Weiter')]", LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
    			} catch (Exception error) {
    				isSelfException = true;
    				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
    			}
      
      // Runs at most twice. It repeats only while retryInput is true, which only a reappearing
      // code form sets. The second reappearance throws instead of looping, so at most two codes
      // are ever submitted.
      do {
      	try {
      		
      		String secText = seleniumWebDriver.findElement(By.xpath(secTextPath)).getText().trim();
      		String userTanInput = null;
      		try {
      			userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, "institutlogo-americanexpress.png");
      		} catch (InvocationTargetException error) {
      			// Abbruch durch Benutzer oder Dialogfehler:
      			isSelfException = true;
      			// Cancellation is recognised only by the class name appearing in the cause's text.
      			// Any other dialog failure is logged and reported as a dialog error.
      			if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) &&
      					error.getCause().toString().contains("OperationCanceledException")) {
      				throw new Exception("Abbruch der "+tanArt+"-Eingabe durch Benutzer (OperationCanceledException)");
      			} else {
      				LogError.invoke(LogError, "[WebSync:AMEX] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
      				throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
      			}
      		}
      		
      		WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
      		LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "tanInput: " + tanInput);
      		// TAN eingeben:
      		tanInput.clear();
      		tanInput.click();
      		tanInput.clear();
      		tanInput.click();
      		tanInput.sendKeys(userTanInput);
      		// Warten
      		Thread.sleep(1000);
      		// Button für Weiter holen und hinscrollen ...
      		WebElement selectElement = seleniumWebDriver.findElement(By.xpath(submitTanPath));
          //to scroll to the element
      		JavascriptExecutor jsExecutor = (JavascriptExecutor)seleniumWebDriver;
      		// Scrolls down first, then brings the button to the top of the viewport, so the click
      		// lands on a visible element.
      		jsExecutor.executeScript ("window.scrollTo(document.body.scrollHeight,1920)");
      		jsExecutor.executeScript ("arguments[0].scrollIntoView(true);", selectElement);
      	try {
    			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN",
    					submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
      	} catch (Exception error) {
      		isSelfException = true;
    			throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
    		}
      	Thread.sleep(1000);
      	// Erscheint die Eingabe erneut, war der Code falsch:
      	try {
  				// If the code form heading shows up again within 3 seconds, the code counts as
  				// rejected. A TimeoutException here is the normal path and means the code was
  				// accepted.
  				wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
  				userTanInput = null;
  				retryInput = true;
  				retryCount++;
  				// This aborts on the second rejected code rather than the third, so the login
  				// never gets a third attempt.
  				if (retryCount == 2) {
  					retryInput = false;
  					isSelfException = true;
  					throw new Exception("mTAN zweimal falsch eingegeben (Eingabe erscheint wieder), daher Abbruch "
  							+ "bevor Konto gesperrt wird");
  				}
  			} catch (org.openqa.selenium.TimeoutException noSecondSec) {
  				userTanInput = null;
  				retryInput = false;
  			}
      	// Code akzeptiert:
      	if (!retryInput) {
      		try {
      			// Failure here is only logged, because the trust-device option is not always
      			// offered.
      			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "saveDeviceAsTrusted",
        					"//input[@id='trustDevice']", LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
      		} catch (Exception error) {
      			LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Option zum Merken des Geräts wird wohl nicht angeboten?! ...");
      		}
      		
      		// Eingabe-Feld für Gerätename:
      		WebElement deviceNameInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
      		LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "deviceNameInput: " + deviceNameInput);
      		// Warten
      		Thread.sleep(1000);
      		// Button für Weiter holen und hinscrollen ...
      		selectElement = seleniumWebDriver.findElement(By.xpath(submitTanPath));
          //to scroll to the element
      		jsExecutor = (JavascriptExecutor)seleniumWebDriver;
      		jsExecutor.executeScript ("window.scrollTo(document.body.scrollHeight,1920)");
      		jsExecutor.executeScript ("arguments[0].scrollIntoView(true);", selectElement);
        	try {
      			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitDeviceName",
      					submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
      		} catch (Exception error) {
      			isSelfException = true;
      			throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
      		}
        	// Checks the page after the device-name step. Any error found there is treated as this
        	// method's own error.
        	String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource();
        	try {
        		checkSeleniumResponseHasError(pageAfter2FLoginResponse, seleniumWebDriver, externalLogger,
    						externalProgressMonitor, externalDialogInterface);
        	} catch (Exception error) {
        		isSelfException = true;
        		throw new Exception(error.getMessage());
        	}
      	}
      	} catch (Exception secError) {
      		// Selbst gesetzte Ausnahme:
      		if (isSelfException) {
    				throw new Exception(secError.getMessage());
    			} else {
    				throw new Exception("Sicherheitsverfahren '" +tanArt+
    					"' fehlerhaft: " + ExceptionUtils.getStackTrace(secError));
    			}
      	}
      } while (retryInput);
      
		} catch (org.openqa.selenium.TimeoutException noSecondSec) {
			// Only the 7 second wait for the code form can land here. Any TimeoutException inside
			// the loop is already turned into a plain Exception by the inner catch. No 2FA form
			// means the driver is returned untouched.
			LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... "
					+ "mache weiter ..." + noSecondSec.getMessage());
		}
		
		// The same driver instance is returned whether a code was entered or no 2FA form appeared.
		return seleniumWebDriver;
	}

}
