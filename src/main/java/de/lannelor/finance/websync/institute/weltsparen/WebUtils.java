/*
 * Detects error pages and the mTAN step after a WeltSparen login in a Selenium session.
 * checkForMTAN waits briefly for the mTAN form. If the form appears, it loops: it asks the user
 * for a TAN through an external dialog, types and submits it, then either repeats on a wrong-TAN
 * notice or hands the page source to checkSeleniumResponseHasError. That check handles one
 * reference-account text itself and otherwise fills the shared static xpath arrays and delegates
 * to SeleniumUtils.checkWebDriverResponse. Logger and dialog arrive as classes whose methods are
 * looked up and called by reflection.
 */
package de.lannelor.finance.websync.institute.weltsparen;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebUtils {
	
	final static String COOKIE_DETECT_PATH = "#usercentrics-root,#uc-center-container";
	final static String COOKIE_ACCEPT_PATH = "button[data-testid='uc-accept-all-button']";
	/**
	 * These loader values are passed unchanged to SeleniumUtils.clickElementHandleErrors when the
	 * TAN is submitted; they are static and not final, so a change made anywhere affects every
	 * later submit.
	 */
	static String LOADER_CATCHSTRING = "progress-circle";
	static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
	static String LOADER_PATH = "//*[contains(@class,'loadingPlaceholder') or contains(@class,'fa-loading') or contains(@class,'fa-loading')]";
	static String LOADER_TEXT = "DummyLoaderText";
	/**
	 * Single-slot arrays shared by all calls; setSerchStrings and setSerchExclusionStrings must
	 * run before the arrays go to SeleniumUtils.checkWebDriverResponse, otherwise slot 0 is still
	 * null.
	 */
	protected static String[] xpathSearchString = new String[1];
	protected static String[] xpathSearchStringExclusion = new String[1];
	
	protected static void setSerchStrings () {
		xpathSearchString[0] = "//div[contains(@class,'alert') or contains(@id,'ErrorNotice')]";
    }
		
	protected static void setSerchExclusionStrings () {
		xpathSearchStringExclusion[0] = "Dummy";
	}
	
	/**
	 * Throws with a German explanation when the page demands a reference account, after logging it
	 * and showing a warning dialog; every other page goes to SeleniumUtils.checkWebDriverResponse
	 * with the xpath arrays. The reflected debug(String) and warn(String, String) are invoked with
	 * the Method object as receiver, which only works when they are static.
	 */
	public static void checkSeleniumResponseHasError (String responsePageAsString, WebDriver seleniumWebDriver, 
														Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		// common Info for WebDriverError - Search
		String logIdent = "[WebSync:WeltSparen] ";
		String longName = "WeltSparen - Raisin GmbH";
		String getLogMethod = "[checkSeleniumResponseHasError] ";
		// Matched as a plain substring of the whole page source, so any change in the page's
		// wording makes this branch stop applying.
		if (responsePageAsString.contains("Das Referenzkonto - üblicherweise Ihr Hausbankkonto - ist das Konto, auf das Auszahlungen von Ihrem WeltSpar-Konto ausschließlich erfolgen können. Dies dient dem maximalen Schutz Ihrer Gelder. Es muss ein Girokonto auf Ihren Namen")) {
			String formErrorText = "Es muss ein Girokonto, auf Ihren Namen lautend, als Referenzkonto auf das Auszahlungen von Ihrem WeltSpar-Konto erfolgen können, angegeben werden! Loggen Sie sich im Online-Banking ein und geben Sie Ihr Referenzkonto an.";
			LogDebug.invoke(LogDebug, logIdent + getLogMethod + "errorText: " + formErrorText);
			DialogWarn.invoke(DialogWarn, "Meldung der " + longName + ":\n\n\n" + formErrorText, "institutlogo-weltsparen.png");
			throw new Exception(formErrorText);
		}
		
		try {
			// The shared arrays are filled right before the delegated check, so it always sees the
			// current xpaths.
			setSerchStrings ();
			setSerchExclusionStrings ();
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, "institutlogo-weltsparen.png", xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
		} 
		catch (Exception error) {
			// Only the message is kept; the type and stack trace of the delegated failure are
			// dropped.
			throw new Exception(error.getMessage());
		}
	}
	
	/**
	 * Returns the driver it received once the mTAN step is done or found absent; throws on a user
	 * cancel, a dialog fault, a failed submit or an error page after submission.
	 */
	public static WebDriver checkForMTAN (WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalDialogInterface, Class<?> externalProgressMonitor) throws Exception {
		// external Methods/Calls
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
		// common Info for WebDriverError - Search
		String logIdent = "[WebSync:WeltSparen] ";
		String getLogMethod = "[checkSeleniumResponseHasError] ";
	    // Two seconds is both the time the form has to appear before the step counts as absent and
	    // the wait for the security text in each round.
	    WebDriverWait wait2 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));
	    // Set before rethrowing errors this method raises itself, so the inner catch forwards
	    // their message unchanged instead of wrapping it with a stack trace.
	    boolean isSelfException = false;
	    String tanArt = "mobileTAN";
	    String detectTANformPath = "//*[contains(.,'eine mTAN einzutragen')]";
		String secTextPath = "//div[contains(@class,'styles_otpWrapper')]//span";
		String tanInputPath = "//input[@id='otp-code']";
		// The XPath index [2] picks the second button, in document order, that matches either
		// condition.
		String submitTanPath = "(//button[contains(@class,'styles_primary') or contains(.,'Bestätigen')])[2]";
		boolean retryInput = false;

		LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
	    try {
			// Only a timeout of this first wait reaches the outer catch and skips the mTAN step; a
			// timeout inside the inner try is caught there and wrapped as a step failure.
			LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: " + wait2.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));
			LogDebug.invoke(LogDebug, logIdent + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
	        try {
	        	do {
			        // Each round reads the security text fresh, so a new challenge shown after a
			        // wrong TAN is what the dialog receives.
			        wait2.until(ExpectedConditions.presenceOfElementLocated(By.xpath(secTextPath)));
		        	String secText = seleniumWebDriver.findElement(By.xpath(secTextPath)).getText().trim();
		        	String userTanInput = null;
		        	try {
		        		// The dialog's own exception arrives wrapped in InvocationTargetException,
		        		// so its cause is inspected to tell a user cancel from a dialog fault.
		        		userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, "institutlogo-weltsparen.png");
	        		} catch (InvocationTargetException error) { 
	        			isSelfException=true;
	        			// a cancel by the user arrives as OperationCanceledException in the cause
	        			if (StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) == false && error.getCause().toString().contains("OperationCanceledException")) {
							throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
	        			} else {
	        				LogError.invoke(LogError, logIdent + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
	        				throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
	        			}
	        		}
					WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "tanInput: " + tanInput);
					tanInput.click();
					tanInput.clear();
                    // Clears the field a second way after clear(): END moves the caret to the end
                    // and six backspaces remove up to six leftover characters before the TAN is
                    // typed.
                    new Actions(seleniumWebDriver).click(tanInput).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).perform();
					tanInput.sendKeys(userTanInput);
					Thread.sleep(1000);
					JavascriptExecutor jsExecutor = (JavascriptExecutor) seleniumWebDriver;
				    jsExecutor.executeScript("window.scrollTo(0, document.body.scrollHeight);");
					try {
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN", submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
					} catch (Exception error) { 
						isSelfException=true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
					// Prüfn ob die mTAN wieder eine Falsche war 
					try {
						// This lookup does not go through wait2, so the notice must already be
						// present when the submit returns; absence throws NoSuchElementException
						// and counts as an accepted TAN.
						WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath("//div[contains(.,'eingegebene mTAN ist nicht korrekt')]"));
						LogDebug.invoke(LogDebug, logIdent + getLogMethod + "checkWrongTAN: " + checkWrongTAN);
						DialogWarn.invoke(DialogWarn, "Fehlermeldung der WeltSparen - Raisin GmbH:\n\n\n" + "Die eingegebene " + tanArt + " ist falsch.", "institutlogo-weltsparen.png");
						// A wrong TAN repeats the loop with a fresh security text and dialog; the
						// shown code sets no limit on rounds.
						retryInput = true;
					} catch(TimeoutException | NoSuchElementException e) { // bei i.O. wird die Exception-Nachricht unterdrückt
						retryInput = false;
					}
					String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource();
					// The page error check runs only once the TAN was accepted.
					if (!retryInput) {
						try {
							checkSeleniumResponseHasError (pageAfter2FLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error.getMessage());
						} 
					}
	        	} while (retryInput);
	        } catch (Exception secError) {
				// Own errors keep their message. Anything else is wrapped with the step name and
				// full stack trace, for example a Selenium timeout inside the loop or a reflection
				// failure.
				if (isSelfException) {
					throw new Exception(secError.getMessage());
				} else {
					throw new Exception("Sicherheitsverfahren '" + tanArt + "' fehlerhaft: " + ExceptionUtils.getStackTrace(secError));
				}
			}
       } 
	   catch(TimeoutException noSecondSec) { // bei i.O. wird die Exception-Nachricht unterdrückt
		   // The form did not appear within two seconds; the step is skipped and the driver is
		   // returned unchanged.
		   LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + noSecondSec.getMessage());
	   }
		return seleniumWebDriver;
	}

}
