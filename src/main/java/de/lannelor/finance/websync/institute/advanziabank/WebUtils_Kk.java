/*
 * Drives the two-factor login steps of a Selenium session for three account variants keyed by the
 * bankArt string, and maps that string to display names, log prefixes, logo file names and login
 * addresses. checkTANRequest picks the SMS option on a device-selection form if one appears within
 * one second. checkForMTAN asks the user for the code through a dialog and submits it, repeating
 * while the page shows the retry message. Both pass the resulting page source to
 * checkSeleniumResponseHasError, which fills the shared static search arrays and hands them to
 * SeleniumUtils.checkWebDriverResponse. Logging, progress and dialogs are reached only through
 * methods looked up by name on the Class objects passed in.
 */
package de.lannelor.finance.websync.institute.advanziabank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Only static helpers and constants; no instance state. The search arrays are the one piece of
 * shared mutable state.
 */
public class WebUtils_Kk {

	/*
	 * Debug/Test-Features
	 */
	final static boolean LOCAL_TRANSACTIONS_READ_TEST = false;
	final static String LOCAL_TEST_DOWNLOAD_CURRENT_PATH = "/Users/exampleuser/Desktop/Kontoauszug_current.pdf"; 
	final static String LOACAL_TEST_DOWNLOAD_ARCHIV_PATH = "/Users/exampleuser/Desktop/Kontoauszug_archiv.pdf";
	
	/*
	 * Cookies
	 */
	final static String COOKIE_DETECT_PATH 		= "#usercentrics-root,#focus-lock-id";
	final static String COOKIE_ACCEPT_PATH 		= "button[data-testid='uc-accept-all-button']";
	
	/*
	 * Ladebalken
	 */
	final static String LOADER_CATCHSTRING 			= "DummyCatchString";
	final static String LOADER_EXCLUSIONS 			= "DummyExclutionCatchString";
	/**
	 * Matches the loader div only while its inline style does not contain 'display: none;', so it
	 * finds the loader only while it is shown. Every click call in this class passes the four
	 * LOADER values together to SeleniumUtils.
	 */
	final static String LOADER_PATH 				= "//div[@id='loader' and not(contains(@style,'display: none;'))]";
	final static String LOADER_TEXT 				= "Anfrage wird bearbeitet";
	
	/*
	 * Parse-Strings
	 */
	
	/**
	 * - Bei einer Anfage, welche nicht zum Ziel führt (z.B. bei einer falschen Adresse oder Zugangs-ID)
	 * kann die Bank eine Fehlermeldung innerhalb eines Elementes anzeigen. 
	 * - Diese XPath-Ausdrücke werden zum Suchen dieser Elemente verwendet. 
	 */	
	protected static final String[] xpathSearchString = new String[1];	
	/**
	 * Both arrays are final one-element arrays, so only their slots change; each error check
	 * writes the same values into them again.
	 */
	protected static final String[] xpathSearchStringExclusion = new String[1];
	
	
	// methods =======================================================
	/*
	 * protected static ======================================================
	 */	
	protected static void setSerchStrings() {
		
		// Elemente, welche bei einem Fehler eine Meldung tragen
		xpathSearchString[0] = ".//div[contains(@class,'alert-content') and not(ancestor::div[contains(@style,'display:none')]) and not(ancestor::div[@hidden]) and not(ancestor::div[contains(@style,'display: none')])]";
	}
	
	/**
	 * Unlike the entry in xpathSearchString, the exclusion entry is a plain text fragment, not an
	 * XPath expression.
	 */
	protected static void setSerchExclusionStrings() {
		// Elemente, welche einen fälschlicherweise gefunden Fehler tragen (s.o.)
		xpathSearchStringExclusion[0] = "Sie sind bereits registriert";
	}
	
	/*
	 * public static ===========================================================================
	 */
	
	/**
	 * Untersucht eine erhaltene Reponse nach einer möglichen Fehlermeldung.
	 * 
	 * Hierfür wird die "responsePageAsString"
	 *	auf die übergebenen "xpathSearchString" untersucht ... 
	 *	Sollte etws gefunden werden, wird die Methodenausführung abgebrochen!
	 */
	public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver,
			String bankArt, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		try {
			// Both setters run before every check, so the arrays are filled even on the first
			// call; no static initializer fills them.
			setSerchStrings();
			setSerchExclusionStrings();
			
			// getLogIdent, getLongName and getLogoPath throw for an unknown bankArt; that
			// exception ends in the catch below like any failure of the check itself.
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, getLogIdent(bankArt), getLongName(bankArt),
					getLogoPath(bankArt), xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface); 
		} catch (Exception error) {
			// Rethrowing keeps only the message; the original exception type and stack trace are
			// dropped.
			throw new Exception(error.getMessage());			
		}
	}

	/**
	 * Untersucht die Seite auf einen 2-Faktor-Auth-Request und führt diesen aus.
	 */
	static WebDriver checkTANRequest(WebDriver seleniumWebDriver, String bankArt,
			Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		
		// The lookup sits outside the try blocks, so a NoSuchMethodException reaches the caller
		// unwrapped.
		Method LogDebug 		= externalLogger.getMethod("debug", new Class<?>[] {String.class});
		
		// With this one-second wait, a missing selection form costs about one second and then
		// counts as "no selection required".
		WebDriverWait wait 		= new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

		final String getLogMethod 		= "[checkTANRequest] ";
		final String tanArt				= "Auswahl";
		final String selectFormPath		= "//form[contains(@id,'device-list-form')]"; 
		final String selectMenuPath 	= "//div[contains(@id,'device-dropdown-button')]";
		final String optionPath 		= "//a[contains(.,'SMS')]";
		final String confirmPath 		= "//button[@id='nextButton']";
		
		// Marks exceptions that already carry their final message, so the outer catch rethrows
		// them as they are instead of adding the tanArt prefix and a stack trace.
		boolean isSelfException = false;	
		
		try {
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
			try {
				// Only this wait can raise the TimeoutException caught at the end of the inner
				// block; failures in the clicks below are turned into plain Exceptions first, so
				// they are never mistaken for an absent form.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(selectFormPath)));
				
				try {
					//Dropdown-Menü öffnen
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "selectMenu", selectMenuPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, 
							LOADER_TEXT, true, externalLogger);
					
					//Option auswählen
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "selectOption", optionPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, 
							LOADER_TEXT, true, externalLogger);
					
					//Absenden
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "sendConfirm", confirmPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, 
							LOADER_TEXT, true, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
				}
				String pageAfterLoginResponse = null;
				
				// Source read after the confirm click, so the error check sees the page that
				// follows the selection.
				pageAfterLoginResponse = seleniumWebDriver.getPageSource();
				
				try {
					checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, bankArt, externalLogger, 
							externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
				
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Auswahl gestartet ... untersuche Verfahrens-Abfrage ...");
				
			} catch (TimeoutException noAuth) {				
					// An absent form is not an error: the method logs it and returns the driver
					// unchanged.
					LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + tanArt + "' wird NICHT (direkt) abgefragt oder hat sich geändert? mache weiter ...");
			}			
		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			}
			else { 
				// Reached for unflagged failures, for example a failing reflective log call; the
				// full stack trace goes into the message.
				throw new Exception(tanArt + "-Verarbeitung fehlerhaft: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
			}
		} 	
		// Returns the same driver object it received; the method only changes the page state.
		return seleniumWebDriver;		
	}

	/**
	 * Handles the one-time-code form if it appears within one second. Each loop pass asks the user
	 * for a code, types and submits it, then either warns and repeats on the retry message or runs
	 * the general error check. Cancelling the dialog ends the method with its own message.
	 */
	static WebDriver checkForMTAN(WebDriver seleniumWebDriver, String bankArt, Class<?> externalLogger, 
			Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		
		Method LogInfo 			= externalLogger.getMethod("info", new Class<?>[] {String.class});
		Method LogError 		= externalLogger.getMethod("error", new Class<?>[] {String.class});
		Method LogDebug 		= externalLogger.getMethod("debug", new Class<?>[] {String.class});
		Method MonitorLog 		= externalProgressMonitor.getMethod("log", new Class<?>[] {String.class});
		
		Method DialogWarn 		= externalDialogInterface.getMethod("warn", new Class<?>[] {String.class, String.class});
		// Expects a method taking three Strings and returning a String, since the result is cast
		// to String below.
		Method DialogAskTan		= externalDialogInterface.getMethod("askTAN", new Class<?>[] {String.class, String.class, String.class});
		
		WebDriverWait wait 		= new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

		final String getLogMethod 	= "[checkForMTAN] ";
		final String tanArt			= "mobileTAN";
		final String detectTANformPath		= "//form[contains(@id,'otp-login')]"; 
		final String secTextPath	= "//label[contains(@class,'otp-info')]";
		final String tanInputPath	= "//input[contains(@id,'otp-input-1')]";
		final String submitTanPath	= "//button[contains(@id,'login')]";
		
		boolean isSelfException = false;	
		
		try {
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
			try {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
				
				WebElement tanForm = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "tanForm: " + tanForm);
				
				LogInfo.invoke(LogInfo, "[WebSync:Advanzia] " + getLogMethod + "" + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");			
				MonitorLog.invoke(MonitorLog, tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
				
				// Label text shown in the code dialog as its second argument, read once before the
				// loop and reused on every retry.
				final String secText = seleniumWebDriver.findElement(By.xpath(secTextPath)).getText().trim();
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "secText: " + secText);
				
				/**
				 * Beginn der Eingabe-Schleife (wiederholt bei falscher TAN)
				 */
				boolean retryInput = false;
				// Continues only while retryInput is true, i.e. only after the retry message was
				// found; every other outcome either leaves the loop or throws.
				do {
					String userTanInput = null;
					try {
						// Exceptions thrown inside the dialog arrive wrapped in
						// InvocationTargetException; any other reflective failure falls through to
						// the outer catch.
						userTanInput = (String) DialogAskTan.invoke(DialogAskTan, new Object[] { tanArt, secText, "institutlogo-advanziabank.png" });
					} catch (InvocationTargetException error) {
						isSelfException = true;
						// A user cancel is recognised by the exception name in the cause's text
						// and gets a short message; any other dialog failure is logged with its
						// stack trace first.
						if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
							throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
						} else {
							LogError.invoke(LogError, "[WebSync:Advanzia] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
							throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
						}
					}
					
					// The input is looked up anew in each pass rather than once before the loop.
					WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "tanInput: " + tanInput);
					
					tanInput.click();
					// The click gives the field focus; sendKeys then types the code the user
					// entered.
					tanInput.sendKeys(new CharSequence[] { userTanInput });
					

					//Absenden
					SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
					try {
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTan", submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, 
								LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
					}
					String pageAfterTanResponse = null;
					
					pageAfterTanResponse = seleniumWebDriver.getPageSource();
					
					//Prüfen, ob die TAN sofort als falsch ausgewertet wird (das wäre unschön)
					try {
						// Searches without a wait, so the retry message counts only if it is
						// already on the page; when absent, findElement throws
						// NoSuchElementException and the success branch runs.
						WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath("//*[contains(.,'Bitte versuchen Sie es erneut')]"));
						LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "checkWrongTAN: " + checkWrongTAN);
						
						DialogWarn.invoke(DialogWarn, new Object[] { "Fehlermeldung der Advanzia Bank S.A.:\n\n\n"
								+ "Die eingegebene " + tanArt + " ist falsch.\nBitte versuchen Sie es erneut.",
								"institutlogo-advanziabank.png" });
						// Triggers another pass: new dialog, new input lookup, new submit.
						retryInput = true;
						
					} catch (TimeoutException | NoSuchElementException e) {
						// No retry message: the general error check decides, and any error it
						// finds leaves the loop by exception.
						retryInput = false;
						
						try {
							checkSeleniumResponseHasError(pageAfterTanResponse, seleniumWebDriver, bankArt, externalLogger, 
									externalProgressMonitor, externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error.getMessage());
						}
					}				
				} while (retryInput);
			} catch (TimeoutException noTANauth) {				
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");
			}		
			
		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			}
			else { 
				throw new Exception(tanArt + "-Verarbeitung fehlerhaft: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
			}
		} 	
		return seleniumWebDriver;		
	}

	/**
	 * Accepts exactly three bankArt values. Any other value throws, and a null bankArt fails in
	 * equals with a NullPointerException; both are caught and rethrown with the 'shortName'
	 * prefix. The other getters below follow the same pattern.
	 */
	public static String getShortName(String bankArt) throws Exception {
		String shortName = null;
		try {
			if (bankArt.equals("Kreditkarte")) {
				shortName = "Advanzia";
			} else if (bankArt.equals("free.at")) {
				shortName = "free.at";
			} else if (bankArt.equals("gebührenfrei.de")) {
				shortName = "gebührenfrei.de";
			} else {
				throw new Exception("Unbekannten Kontoanbieter angegeben");
			}	
		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'shortName' fehlerhaft: " + logerror.getMessage());
		}
		return shortName;
	}
	
	/**
	 * Long display name; checkSeleniumResponseHasError passes it to the response check.
	 */
	public static String getLongName(String bankArt) throws Exception {
		String longName = null;
		try {
			if (bankArt.equals("Kreditkarte")) {
				longName = "Advanzia Bank S.A.";
			} else if (bankArt.equals("free.at")) {
				longName = "free.at (Advanzia Bank)";
			} else if (bankArt.equals("gebührenfrei.de")) {
				longName = "gebührenfrei.de (Advanzia Bank)";
			} else {
				throw new Exception("Unbekannten Kontoanbieter angegeben");
			}	
		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'longName' fehlerhaft: " + logerror.getMessage());
		}
		return longName;
	}
	
	/**
	 * Each prefix ends with a space so callers can append text directly.
	 */
	public static String getLogIdent(String bankArt) throws Exception {
		String logIdent = null;
		try {
			if (bankArt.equals("Kreditkarte")) {
				logIdent = "[WebSync:Advanzia] ";
			} else if (bankArt.equals("free.at")) {
				logIdent = "[WebSync:free.at] ";
			} else if (bankArt.equals("gebührenfrei.de")) {
				logIdent = "[WebSync:gebührenfrei.de] ";
			} else {
				throw new Exception("Unbekannten Kontoanbieter angegeben");
			}	
		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'logIdent' fehlerhaft: " + logerror.getMessage());
		}
		return logIdent;
	}
	
	/**
	 * Logo file name per variant, used by checkSeleniumResponseHasError for the response check.
	 */
	public static String getLogoPath(String bankArt) throws Exception {
		String logoPath = null;
		try {
			if (bankArt.equals("Kreditkarte")) {
				logoPath = "institutlogo-advanziabank.png";
			} else if (bankArt.equals("free.at")) {
				logoPath = "institutlogo-free.png";
			} else if (bankArt.equals("gebührenfrei.de")) {
				logoPath = "institutlogo-gebuehrenfrei.png";
			} else {
				throw new Exception("Unbekannten Kontoanbieter angegeben");
			}	
		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'logoPath' fehlerhaft: " + logerror.getMessage());
		}
		return logoPath;
	}
	
	/**
	 * Same three-way mapping, returning the login address; its catch message names 'loginURL'.
	 */
	public static String getLoginURL(String bankArt) throws Exception {
		String logoPath = null;
		try {
			if (bankArt.equals("Kreditkarte")) {
				logoPath = "https://mein.advanzia.com/b2b/de/";
			} else if (bankArt.equals("free.at")) {
				logoPath = "https://mein.free.at/b2c/de-AT/";
			} else if (bankArt.equals("gebührenfrei.de")) {
				logoPath = "https://mein.gebuhrenfrei.com/b2c/de/";
			} else {
				throw new Exception("Unbekannten Kontoanbieter angegeben");
			}	
		} catch (Exception logerror) {
			throw new Exception("Setzen der Ident-Variable 'loginURL' fehlerhaft: " + logerror.getMessage());
		}
		return logoPath;
	}
}
