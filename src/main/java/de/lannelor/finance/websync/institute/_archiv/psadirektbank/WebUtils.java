/*
 * Detects error or maintenance pages from the PSA Direktbank site and carries out the mobileTAN
 * step of the login in a Selenium browser. Both public methods reach the caller's logger and
 * dialogs by looking up methods by name on the passed classes and invoking them reflectively, with
 * the Method object itself as receiver. checkForMTAN runs a loop: read the prompt, ask the user
 * for a TAN, type it, click submit, then pass the new page to checkSeleniumResponseHasError. The
 * loop repeats while the TAN field reappears. The static XPath arrays are shared state, refilled
 * on every check before being handed to SeleniumUtils.
 */
package de.lannelor.finance.websync.institute._archiv.psadirektbank;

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

public class WebUtils
{
	// Parameter für Überprüfungen in "checkSeleniumResponseHasError"
	// Elemente, die für einen Fehler sprechen  (darf nicht null oder leer sein)
	protected static String[] xpathSearchString = new String[1];
	// Ausnahmen von den Fehlerelementen  (muss nicht gefüllt werden; null oder leer führt nicht zur Anwendung)
	protected static String[] xpathSearchStringExclusion = new String[2];

	// Lade-Anzeige beim Klicken
	static String LOADER_PATH = "//div[@class='animsition-loading']";
	static String LOADER_TEXT = "button__busy";
	static String LOADER_CATCHSTRING = "button__busy";
	static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";

	/**
	 * Sets the XPath to match a div whose class contains form-error, whose text is not empty and
	 * which is not hidden by an inline display:none style.
	 */
	protected static void setSerchStrings()
	{	xpathSearchString[0] = "//div[contains(@class,'form-error') and text()!='' and not(contains(@style,'display: none;'))]";
	}

	protected static void setSerchExclusionStrings()
	{
		xpathSearchStringExclusion[0] = "Hier können Sie sich Ihre Kontoumsätze anzeigen lassen";
		xpathSearchStringExclusion[1] = "Es wurden keine Daten gefunden";
	}

	/**
	 * Throws whenever the page shows the bank's notice or SeleniumUtils reports an error, and
	 * returns normally otherwise. A thrown exception is how callers learn that the page is bad.
	 */
	public static void checkSeleniumResponseHasError(final String responsePageAsString, final WebDriver seleniumWebDriver, final Class<?> externalLogger, final Class<?> externalProgressMonitor, final Class<?> externalDialogInterface) throws Exception
	{
		//Methods to call functions externally (should always be possible) //
		final Method LogDebug = externalLogger.getMethod("debug", new Class[]{String.class});
		final Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[]{String.class,String.class});

    	// Die ersten Parameter sind für die Fehlerbehandlung wenn eine Ausnahme vorliegt
		final String logIdent = "[WebSync:PSADirektbank] ";
		final String longName = "PSA Direktbank";

		// Für den speziellen Fehler einer Wartung der Bank
		final String getLogMethod = "[checkSeleniumResponseHasError] ";

		// The notice branch shows the bank's own text to the user and then always throws, so the
		// generic XPath check never runs for such a page.
		if (responsePageAsString.contains("SEHR GEEHRTE KUNDEN"))
		{
			final int MsgIDXstartMain = responsePageAsString.indexOf("SEHR GEEHRTE KUNDEN");
			// Skips past the first `">` after the marker, so the text starts inside the tag that
			// follows. For `KUNDEN,</b><p class="m">Wartung</b>` the extract is `Wartung`, ending
			// at the next `</b>`.
			final int MsgIDXstart = responsePageAsString.indexOf("\">", MsgIDXstartMain)+2;
			LogDebug.invoke(LogDebug,logIdent + getLogMethod + "MsgIDXstart: " + MsgIDXstart);
			final int MsgIDXend = responsePageAsString.indexOf("</b>", MsgIDXstart);
			LogDebug.invoke(LogDebug,logIdent + getLogMethod + "MsgErrorIDXend: " + MsgIDXend);
			final String errorText = "SEHR GEEHRTE KUNDEN,</b><br><br>" + responsePageAsString.substring(MsgIDXstart, MsgIDXend);
			LogDebug.invoke(LogDebug,logIdent + getLogMethod + "errorText: " + errorText);

			DialogWarn.invoke(DialogWarn,"Meldung der PSA Direktbank:" + "\n\n\n" + errorText, "institutlogo-psadirektbank.png");
        	throw new Exception("Webseite ist im Moment nicht verfügbar, vermutlich aufgrund von Wartungsarbeiten. Meldung der Bank wurde angezeigt");
		}
		else
		{
			try
			{
				// Both arrays are refilled immediately before the delegation, so the check does
				// not depend on any earlier call having set them.
				setSerchStrings();
				setSerchExclusionStrings();
				SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, "institutlogo-psadirektbank.png", xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error)
			{
				// Only the message is carried over; the original exception type and stack trace
				// are dropped.
				throw new Exception(error.getMessage());
			}
		}
	}

	/**
	 * Returns the driver it was given, left either on the page after the TAN submit or unchanged
	 * when no TAN form appears.
	 */
	public static WebDriver checkForMTAN(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalDialogInterface, Class<?> externalProgressMonitor) throws Exception
	{
		//Methods to call functions externally (should always be possible) //
		final Method LogError = externalLogger.getMethod("error", new Class[]{String.class});
		final Method LogDebug = externalLogger.getMethod("debug", new Class[]{String.class});
		final Method DialogAskTan = externalDialogInterface.getMethod("askTAN", new Class[]{String.class,String.class,String.class});

		final String getLogMethod = "[checkSeleniumResponseHasError] ";
        final WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

        // Marks exceptions this method has already worded itself. The catch at the end of the
        // inner block then passes their message through instead of wrapping it in a stack-trace
        // message.
        boolean isSelfException = false;
        
        final String tanArt = "mobileTAN";
        final String detectTANformPath = "//input[@id='contentForm:tanInput']";
        final String secTextPath = "(//div[contains(.,'Zum sicheren Login')]//div[contains(@class,'text-left')])[1]";
        final String tanInputPath = "//input[@id='contentForm:tanInput']";
        final String submitTanPath = "//a[contains(@class,'btn-submit')]";
        boolean retryInput = false;

		LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
        try
        {
        	// Waits up to 10 s for the TAN field. Only a timeout here reaches the outer
        	// TimeoutException catch, which means no TAN is requested. Timeouts inside the inner
        	// block are caught there and rethrown as plain Exceptions.
        	LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] " + getLogMethod + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: " + wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));
			LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] " + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");

        	try
        	{
        		// Sicherheitselement gefunden, also wird durchgeklickt
        		do
        		{
        			// Angefragtes TANFormat/Text auslesen
        			final String secText = seleniumWebDriver.findElement(By.xpath(secTextPath)).getText().trim();
        			
		        	//Dialog in externem Teil aufrufen (Sicherheitsdialog)
    				String userTanInput = null;
    				try
    				{
    					// The dialog's return value is cast to String and typed into the field as
    					// is.
    					userTanInput = (String) DialogAskTan.invoke(DialogAskTan,tanArt, secText, "institutlogo-psadirektbank.png");
    				}
    				catch (InvocationTargetException error)
    		    	{
    					isSelfException = true;
    		    		// The dialog's own exception arrives wrapped as the cause. A cancel is
    		    		// recognised by the text OperationCanceledException in the cause's string
    		    		// form.
    		    		if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException"))
    		    		{
    		    			// Ausnahme-Exception weitergeben
    		    			throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
    		    		}
    		    		else
    		    		{
    		    			LogError.invoke(LogError,"[WebSync:PSADirektbank] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
							throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
    		    		}
    		    	}

	        		// Eingabe im Sicherheitselement ersetzen und speichern
	        		// Element benötigt klick, weil es sonst "Element not interactable" mistake gibt!
	        		final WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
	        		LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] " + getLogMethod + "tanInput: " + tanInput);
	        		tanInput.click();
					tanInput.sendKeys(userTanInput);
					Thread.sleep(1000);

	        		// Scroll to Element, sonst kein Klick möglich ...
	        		final WebElement selectElement = seleniumWebDriver.findElement(By.xpath(submitTanPath));
	        		final JavascriptExecutor jsExecutor = (JavascriptExecutor)seleniumWebDriver;
	        		// Erst nach ganz unten scrollen, sonst wird falscher Screenbereich angezeigt
	        		jsExecutor.executeScript("window.scrollTo(document.body.scrollHeight,1920)");
	        		// scrollIntoView(true) lines the submit link's top up with the top of the
	        		// viewport before the click.
	        		jsExecutor.executeScript("arguments[0].scrollIntoView(true);", selectElement);

	        		try
					{
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,"submitTAN" ,submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
					}
	        		catch (Exception error)
	        		{
	        			isSelfException = true;
	        			throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
	        		}

		        	// Ergebnis aktualisieren
		        	final String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource();

		        	// Prüfen auf Fehler und Behandeln; Notwendige Messageinformationen sind in SeleniumUtils gesetzt und müssen neu im Wrapper geladen und abgeglichen werden
		        	try
		        	{
		        		// Rejected TANs, form errors or a maintenance notice after the submit end
		        		// the whole method here through the rethrown exception.
		        		WebUtils.checkSeleniumResponseHasError(pageAfter2FLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
		        	}
		        	catch (Exception error)
		        	{
		        		// Fehler (Exception) von Prüfmethode annehmen
		        		isSelfException = true;
		        		throw new Exception(error.getMessage());
		        	}

		        	try
		        	{
		        		// Erneut auf Sicherheitselement prüfen
		        		// Erfolg bzw. weitere Sicherheitsabfrage wird in das While gekorzelt
		        		wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
		        		retryInput = true;
		        	}
		        	catch (TimeoutException noSecondSec)
		        	{
		        		retryInput = false;
		        	}
        		}
        		while (retryInput);
        	}
        	catch (Exception secError)
    		{
        		if (isSelfException)
				{
					throw new Exception (secError.getMessage());
				}
				else
				{
					// Reached for unexpected failures such as a missing prompt or input element;
					// the full stack trace goes into the message.
					throw new Exception ("Sicherheitsverfahren '" + tanArt + "' fehlerhaft: " + ExceptionUtils.getStackTrace(secError));
				}
    		}
        }
        catch (TimeoutException noSecondSec)
        {
        	// Wenn nicht gefunden, nichts tun und weiter machen
			LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] " + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + noSecondSec.getMessage());
        }


		return seleniumWebDriver;
	}

}
