package de.lannelor.finance.websync.institute.n26;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class WebUtils
{
	
	static String LOADER_CATCHSTRING = "DummyLoaderCatchString";
	static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";

	/**
	 * Matches the loading indicator in either wording, so waits work before and after the switch
	 * to German.
	 */
	static String LOADER_PATH = "//span[contains(.,'Lädt...') or contains(.,'Wird geladen')]";
	static String LOADER_TEXT = "Wird geladen...";
	
	
	// ----------------------------------------------------------------------------------------------------------------------
	// Hinweis zu den SerchStrings auf Länge/Position achten! In der 'OR' Funktion wird bis zum
	// ersten Auftreten geprüft (bei einer XML von Oben nach Unten), achte darauf, das normalerweise
	// vorhandene "Treffermöglichkeiten" unterhalb der aktuellen Positionierung stehen. Wenn ein
	// Suchstring irrtümlich 'zuerst' (oben in der XML) gefunden wird, obwohl ein weiterer "treffender"
	// darunter steht, wird immer der "obere" genommen!!
	protected static String[] xpathSearchString = new String[3];
	protected static String[] xpathSearchStringExclusion = new String[1];


	/**
	 * Refilled on every check with the same values, so repeated calls leave the arrays unchanged.
	 */
	protected static void setSerchStrings()
	{
		// German and English variants of the same error page; the first error check runs before
		// the language is switched to German.
		xpathSearchString[0] = "//h1[contains(.,'Hm, das ist ungew')]//parent::div";
		xpathSearchString[1] = "//h1[contains(.,'Well, that was unexpected')]//parent::div";
		// Any alert span with non-empty text counts as an error message.
		xpathSearchString[2] = "//div[@role='alert']//span[text()!='']";
	}



	// falls notwendig (siehe unten in die Funktion)
	protected static void setSerchExclusionStrings()
	{
		xpathSearchStringExclusion[0] = "Dummy"; // placeholder
	}
	// ----------------------------------------------------------------------------------------------------------------------

	
	public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver,
										      		 Class<?> external_Logger, Class<?> external_ProgressMonitor,
										      		 Class<?> external_DialogInterface)
																									throws Exception
	{
		
		String logIdent = "[WebSync:N26] ";
		String longName = "N26 Bank GmbH";

		try
		{
			
			// ----------------------------------------------------------------------------------------------------------------------
			// Aufruf auf das allg. Prüf-Modul, siehe: seleniumUtils.checkWebDriverResponse
			// ----------------------------------------------------------------------------------------------------------------------
			// Einmalig den Array mit den durchzusuchenden Strings befüllen:
			setSerchStrings();
			setSerchExclusionStrings(); // <-- wenn notwendig, sonst leere Strings als Funktion belassen
			
			// Zu befüllender Bankenname (wird nur im Fehlerfall dem Benutzer angezeigt)
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName,
												 "institutlogo-n26.png", xpathSearchString, xpathSearchStringExclusion,
												 external_Logger, external_ProgressMonitor, external_DialogInterface);
			
		}
		catch (Exception error) { throw new Exception(error.getMessage()); }
		
	}
	
	
	
	/**
	 * Asks the user for the mobileTAN, enters it and submits it with Weiter, then waits until the
	 * button spinner is gone. With authManual true, a new TAN is first requested through the same
	 * button.
	 */
	protected static void authMTAN(WebDriver seleniumWebDriver, boolean authManual,
				  				   Class<?> external_Logger, Class<?> external_ProgressMonitor,
				  				   Class<?> external_DialogInterface)
							throws Exception
	{
		// START - Pre-Init for "external units" usage
		Method LogDebug = external_Logger.getMethod("debug", String.class);
		Method LogError = external_Logger.getMethod("error", String.class);
		Method LogTrace = external_Logger.getMethod("trace", String.class);
		
		Method DialogAskTan = external_DialogInterface.getMethod("askTAN", String.class, String.class, String.class);
		// END - Pre-Init for "external units" usage
		
		String getLogMethod = "[authMTAN] ";
		String loaderCatchString = "DummyCatchString";
		String loaderExclusion = "DummyLoaderExclution";
		String loaderPath = "//span[contains(.,'Lädt...') or contains(.,'Wird geladen')]";
		String loaderText = "Wird geladen...";
		
		
		String submitButtonPath = "//button[contains(.,'Weiter')]";
		boolean isSelfException = false;
		
		try
		{
			// #############################################
			// Neue TAN anfordern ???
			// #############################################
			if (authManual)
			{
				try
				{
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "requestMTAN", submitButtonPath,
														   loaderCatchString, loaderExclusion, loaderPath,
														   loaderText, true, external_Logger);
					
					// Das Nachladen des Buttons prüfen, bis nicht mehr zu erkennen ist dass der
					// Button mit der Abfrage der TAN geladen wird (Rotierender Kreis)
					waitButtonLoader(seleniumWebDriver, submitButtonPath, external_Logger, external_ProgressMonitor, external_DialogInterface);
				}
				catch (Exception error) { throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			}
			
			
			// #############################################
			// Text des Aufforderungsdialogs lesen
			// #############################################
			String secText = seleniumWebDriver.findElement(By.xpath("//p[contains(.,'geschickt')]")).getText();
			// The prompt text and the input field are read before the dialog opens, so the user
			// sees the site's own wording.
			LogTrace.invoke(LogTrace, "[WebSync:N26] " + "secText: " + secText);
			
			// #############################################
			// TAN Eingabefeld ermitteln
			// #############################################
			WebElement inputMTAN = seleniumWebDriver.findElement(By.xpath("//input[contains(@id,'verificationCode')]"));
			LogDebug.invoke(LogDebug, "[WebSync:N26] " + "inputMTAN: " + inputMTAN);
			
			// #############################################
			// Abfrage des Benutzers nach seiner Eingabe
			// #############################################
			String userTanInput = null;
			String tanArt = "mobileTAN";
			
			try
			{
				// askTAN must be static and take the kind of TAN, the page's prompt text and the
				// logo file name. It returns the TAN the user entered.
				userTanInput = (String) DialogAskTan.invoke(DialogAskTan, new Object[]{tanArt, secText, "institutlogo-n26.png"});
			}
			catch (InvocationTargetException error)
			{
				isSelfException = true;
				
				// A cancel by the user arrives as an InvocationTargetException whose cause names
				// OperationCanceledException, and it becomes a short message. Any other dialog
				// failure is logged with its stack trace.
				if (! StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()))
				{
					if (error.getCause().toString().contains("OperationCanceledException"))
						throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
				}
				
				LogError.invoke(LogError, "[WebSync:N26] " + getLogMethod +
						  "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
				
				throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
			}
			
			
			// #############################################
			// Setzen der TAN und bestätigen mit Weiter
			// #############################################
			inputMTAN.click();
			inputMTAN.sendKeys(userTanInput);
			

			// Failures here do not set isSelfException, so the outer catch wraps them again with
			// the mobileTan prefix and a second stack trace.
			try
			{
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitMTAN", submitButtonPath,
													   loaderCatchString, loaderExclusion, loaderPath,
													   loaderText, true, external_Logger);
				
				// Das Nachladen des Buttons prüfen, bis nicht mehr zu erkennen ist dass der
				// Button mit der Abfrage der TAN geladen wird (Rotierender Kreis)
				waitButtonLoader(seleniumWebDriver, submitButtonPath, external_Logger, external_ProgressMonitor, external_DialogInterface);
			}
			catch (Exception error) { throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			
		}
		catch (Exception error)
		{
			if (isSelfException)
				throw new Exception(error.getMessage());
			else
				throw new Exception("mobileTan-Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}
	
	
		
	
	
	/**
	 * Polls every second, after a 1 s pause, and stops only when the button is gone or its markup
	 * no longer contains c-spinner.
	 */
	protected static void waitButtonLoader(WebDriver seleniumWebDriver, String buttonPath,
										   Class<?> external_Logger, Class<?> external_ProgressMonitor,
										   Class<?> external_DialogInterface
										  )
								   throws Exception
	{
		// START - Pre-Init for "external units" usage
		Method LogInfo = external_Logger.getMethod("info", String.class);
		Method LogTrace = external_Logger.getMethod("trace", String.class);
		// END - Pre-Init for "external units" usage
		
		String logIdent = "[WebSync:N26] ";
		WebElement waiterCheck = null;
		boolean waitButtonLoader = true;
		
		// warten
		Thread.sleep(1000);
		
		do
		{
			try { waiterCheck = seleniumWebDriver.findElement(By.xpath(buttonPath)); }
			catch (TimeoutException | NoSuchElementException error) { waiterCheck = null; waitButtonLoader = false; }
			
			if (waiterCheck != null)
			{
				// The button may be re-rendered between lookup and read. A stale reference is
				// fetched once more, and the spinner test below uses the new element.
				try { LogTrace.invoke(LogTrace, logIdent + "buttonCheck (outerHTML): " + waiterCheck.getAttribute("outerHTML")); }
				catch (StaleElementReferenceException refreshError)
				{
					// nochmal refreshen des Elementes versuchen
					try { waiterCheck = seleniumWebDriver.findElement(By.xpath(buttonPath)); }
					catch (TimeoutException | NoSuchElementException goneError) { waiterCheck = null; waitButtonLoader = false; }
				}
				
				// Wenn noch im Button der Ladekreis (c-spinner) ist, liegt noch "Arbeit" an!
				if (waiterCheck != null && ! waiterCheck.getAttribute("outerHTML").contains("c-spinner")) waitButtonLoader = false;
				
				// Solange der Ladekreis angezeigt wird, weiter warten
				if (waitButtonLoader)
				{
					LogInfo.invoke(LogInfo, logIdent + "Loader 'Button-Spinner' erkannt, warte 1 Sekunde ...");
					Thread.sleep(1000);
				}
			}
			else waitButtonLoader = false;
			
		} while (waitButtonLoader);
	}
	
}
