/*
 * Submits a SEPA bank transfer by driving a logged-in browser session through the bank's web form,
 * with logging, progress updates and the mTAN prompt done through callback classes found by
 * reflection. The single static method first normalizes the order data and then runs in a fixed
 * order. It opens the transfer page, checks that the ordering IBAN appears there and fills the
 * form. It then clicks check and confirm, screenshots the review page for the mTAN dialog, types
 * the returned mTAN, submits it and looks for the success text. Each step that fails throws, and
 * one outer handler decides how the message is wrapped.
 */
package de.lannelor.finance.websync.institute.fidorbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

public class WebPush {
	/**
	 * The three Class arguments must provide static methods with the signatures looked up below.
	 * Each call passes the Method object itself as the receiver, and Method.invoke ignores the
	 * receiver only for static methods. The lookups run before the try block, so a missing method
	 * escapes as a plain NoSuchMethodException without the wrapping done by the outer catch.
	 */
	static public void transfer (WebDriver seleniumWebDriver, String iban, String gegenkontoName, String gegenkontoIBAN, String gegenkontoBIC, String betrag, String verwendungszweck, String termin, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception 
	{
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete",	int.class);
		Method DialogAskMTAN = externalDialogInterface.getMethod("askMTANforTransaction", String.class, String.class, String.class);
		
		String getLogMethod="[sendTrans] ";
		// Trace output shows the values exactly as passed in, before the normalization below.
		LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Originale Auftragsdaten wie vom Programm übergeben (Auftragskonto, IBAN, BIC und Betrag sind aber schon getrimmt)");
		LogTrace.invoke (LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Auftragskonto (IBAN):             " + iban);
		LogTrace.invoke (LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Gegenkonto (IBAN):                " + gegenkontoIBAN);
		LogTrace.invoke (LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Gegenkonto (BIC):                 " + gegenkontoBIC);
		LogTrace.invoke (LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Auftragsdaten (Betrag):           " + betrag);
		LogTrace.invoke (LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Auftragsdaten (Verwendungszweck): " + verwendungszweck);
		LogTrace.invoke (LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Auftragsdaten (Termin):           " + termin);	
		
		// IBANs and BIC lose all whitespace, so "DE12 3456" becomes "DE123456". This matters
		// because the IBAN is later matched literally against the page text.
		iban = iban.replaceAll("\\s+", "").trim();
		gegenkontoIBAN = gegenkontoIBAN.replaceAll("\\s+", "").trim();
		gegenkontoBIC = gegenkontoBIC.replaceAll("\\s+", "").trim();
		// Keeps only digits and commas, so "1.234,56 EUR" becomes "1234,56". The comma is then the
		// only separator the form-filling step splits on.
		betrag = betrag.replaceAll("[^\\d,]","").trim();
		// German umlauts and ß are spelled out in the purpose text, e.g. "Gebühr für März" becomes
		// "Gebuehr fuer Maerz".
		verwendungszweck = verwendungszweck
				.replace("Ä", "Ae").replace("ä", "ae")
				.replace("Ö", "Oe").replace("ö", "oe")
				.replace("Ü", "Ue").replace("ü", "ue")
				.replace("ß", "ss")
				.trim();
		
		// Set to true just before each deliberate throw. The outer catch then passes that message
		// on as it is, instead of prefixing it and appending a stack trace.
		boolean isSelfException = false;
		try {	
			// Navigate to bank transfer page and do first fill
			MonitorLog.invoke (MonitorLog, "SEPA-Überweisungsformular aufrufen, ausfüllen und mTAN anfordern ..."); 
			String getPageURL = "https://banking.fidor.de/smart-account/bank_transfers/new";
			LogInfo.invoke(LogInfo, "[WebSync:FidorBank] "+getLogMethod+"SEPA-Überweisungsformular aufrufen ... (GET "+getPageURL+")");
			try {
				seleniumWebDriver.get(getPageURL);			
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				LogDebug.invoke (LogDebug, "[WebSync:FidorBank] "+getLogMethod+"transpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode()); // ID of browsertab
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +  ExceptionUtils.getStackTrace(error));
			}
			// The source is captured before the cookie banner is closed, and the label check below
			// works on this snapshot.
			String transferPageXML = seleniumWebDriver.getPageSource();
			
			// Handle response of transfer page beeing accessed
			try  {
				// The helper throws when the page shows an error. Only its message is kept, behind
				// a new prefix.
				WebUtils.checkSeleniumResponseHasError(transferPageXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: "+error.getMessage());
			}
			
			// Close cookie law if needed
			String cookieDetectPath = "#usercentrics-root,#focus-lock-id";
			String cookieAcceptPath = "button[data-testid='uc-save-button']";
			SeleniumUtils.closeCookieLaw (seleniumWebDriver, "[WebSync:FidorBank] ", "Fidor Bank AG", 
					"institutlogo-fidorbank.png", cookieDetectPath, cookieAcceptPath, 
					WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
														
			// This throw leaves isSelfException false, so its text reaches the caller wrapped by
			// the generic prefix and stack trace.
			if (!transferPageXML.contains("Kontonummer: ")) {
				throw new Exception("Auf der Seite konnte kein Auftragskonto-Feld gefunden werden. Falsche oder andere Seite");
			}		
		
			// Check the banking account (the IBAN has to follow "Kontonummer: " on the page)
			try {	
				// The XPath only matches a div whose text contains the label directly followed by
				// the space-free IBAN. Any difference in spacing or a different account makes the
				// lookup fail with NoSuchElementException.
				String auftragskonto = StringCharUtils.shrinkString (seleniumWebDriver
						.findElement(By.xpath("//div[contains(.,'Kontonummer: "+ iban + "')]"))
						.getText());			
				LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Auftragskonto: "+auftragskonto);
			} catch (NoSuchElementException accError) {
				isSelfException = true;
				throw new Exception("Das hinterlegte Auftragskonto entspricht nicht Ihrer IBAN in der SEPA-Überweisung");
			}
			
			// Fill the formTransfer form with the transfer data
			try {
				seleniumWebDriver.findElement(By.name("bank_transfer[rec_holder]")).sendKeys(gegenkontoName);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				seleniumWebDriver.findElement(By.name("bank_transfer[rec_iban]")).sendKeys(gegenkontoIBAN);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				// With "1234,56" the euro field gets "1234" and the cent field below gets "56". An
				// amount without a comma has no element [1], and the resulting exception is
				// reported by the catch below as a form error.
				seleniumWebDriver.findElement(By.name("bank_transfer[amount_pre_decimal_place]")).sendKeys(betrag.split(",")[0].trim()); // Vorkommastellen des Währungsbetrags
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				// The cleanup chain works on the value already reduced to digits and commas by the
				// earlier normalization.
				seleniumWebDriver.findElement(By.name("bank_transfer[amount_decimal_place]"))
				 	.sendKeys(betrag.split(",")[1].replaceAll("[A-Za-z]+", "")
				 								  .replaceAll("\\.", "")
				 								  .replaceAll(",", ".")
				 								  .replaceAll("&nbsp;", "")
				 								  .replaceAll("\u00A0", "")
				 								  .replaceAll("&euro;", "")
				 								  .replaceAll("EUR", "")
				 								  .replaceAll("€", "")
				 								  .replaceAll("\\s", "")
				 								  .trim()); // Nachkommastellen des Währungsbetrags
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				seleniumWebDriver.findElement(By.name("bank_transfer[subject]")).sendKeys(verwendungszweck);	
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehler beim Setzen des formTransfer-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + error.getMessage()); 																			
			}
	
			// FORCE a click to the submit button to check the transfer
			LogInfo.invoke (LogInfo, "[WebSync:FidorBank] "+getLogMethod+"Überweisung-Form wird abgesendet und die Daten geprüft ..."); 
			try {
				// Clicks the check button, passing the shared loader settings to the click helper.
				// The page then shows the review step whose source is checked next.
				SeleniumUtils.clickElementHandleErrors (seleniumWebDriver, "checkTransfer",
						"//input[@value='Überweisung prüfen']", 
						WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);	
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +  ExceptionUtils.getStackTrace(error));
			}
			String pageResponse = seleniumWebDriver.getPageSource();

			// Handle response of FORCED click button
			try  {
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			// Progress is reported as 45 after the check step and 55 once the screenshot exists.
			MonitorSetPercent.invoke (MonitorSetPercent, 45);

			TakesScreenshot screenshotObject = null;
			String screenShotBASE64 = null;
			String tempScreenshotPath = null;
			String currentSourceToView = null;
			try {
				// The cast requires a driver that can take screenshots. Otherwise the
				// ClassCastException lands in the catch below.
				screenshotObject = (TakesScreenshot) seleniumWebDriver;			
				File screenShotFile = screenshotObject.getScreenshotAs(OutputType.FILE);
				// The file lands in a fixed subfolder of the system temp directory and is made
				// unique by the current time in milliseconds. The finally block after the mTAN
				// dialog deletes that whole subfolder.
				tempScreenshotPath = System.getProperty("java.io.tmpdir") 
						+ File.separator 
						+ "syncWebClient_ScreenCaptureTmp" + File.separator 
						+ "santander"
						+String.valueOf(new java.util.Date().getTime())
						+"-transfer.png";
				FileUtils.moveFile(screenShotFile, new File(tempScreenshotPath));
				// A second capture is taken as Base64 and written only to the trace log. The
				// dialog receives the file path stored in currentSourceToView.
				String screenShotRawBASE64 = screenshotObject.getScreenshotAs(OutputType.BASE64);
				LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"screenShotRawBASE64: " + screenShotRawBASE64);	
				screenShotBASE64 = "data:image/png;base64," + screenShotRawBASE64;	
				LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"screenShotBASE64: " + screenShotBASE64);	
				currentSourceToView = tempScreenshotPath; 
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Sichtkontrollseite konnte nicht erstellt werden; Errorseite vermutlich erstellt: " + ExceptionUtils.getStackTrace(error));
			}
			MonitorSetPercent.invoke (MonitorSetPercent, 55);
						
			// FORCE a click to the submit button to CONFIRM the transfer
			LogInfo.invoke (LogInfo, "[WebSync:FidorBank] "+getLogMethod+"Überweisungs-Bestätigung wird abgesendet und die mTAN angefordert ..."); 
			try {
				// Confirming the reviewed transfer makes the bank send the mTAN, so the dialog
				// only opens after this page passes the error check.
				SeleniumUtils.clickElementHandleErrors (seleniumWebDriver, "confirmTransfer",
						"//input[@value='Bestätigen']", 
						WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +  ExceptionUtils.getStackTrace(error));
			}
			pageResponse = seleniumWebDriver.getPageSource();
			
			// Handle response of FORCED click button
			String mTAN = null;
			try  {
			WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			
			// Get mTAN from user
			try {
				// The order date shown to the user is the current date formatted as dd.MM.yyyy,
				// not the termin parameter. The amount is the normalized string, e.g. "1234,56".
				String userInfoText = "Sie bekommen in Kürze eine mTAN per SMS auf Ihr Mobiltelefon zugeschickt.\n"
					+ "Bitte geben Sie diese ein, um die Transaktion zu bestätigen.\n\n"
					+ "Empfänger: "  +  gegenkontoName 
					+ "\nEmpfänger IBAN: "  +  gegenkontoIBAN
					+ "\nAuftragsdatum: " +  new SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date().getTime())
					+ "\nBetrag: "  +  betrag + "" + System.getProperty("line.separator")
					;
				
				// The dialog receives the info text, the screenshot path and a logo name, and
				// returns the mTAN string typed in by the user.
				mTAN = (String) DialogAskMTAN.invoke (DialogAskMTAN, userInfoText, currentSourceToView, "institutlogo-fidorbank.png");				
			} catch (InvocationTargetException error) {
				isSelfException = true;
				if (ExceptionUtils.getRootCauseStackTrace(error)[0].contains("OperationCanceledException")) {
					throw new Exception("Angabe der mTAN vom Benutzer abgebrochen (OperationCanceledException)");
				} else {
					LogError.invoke(LogError, "[WebSync:FidorBank] "+getLogMethod+"DialogAskMTAN fehlerhaft:" + ExceptionUtils.getStackTrace(error));
					throw new Exception("DialogAskMTAN fehlerhaft: " + error.getMessage());
				}
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception ("Angabe der mTAN vom Benutzer abgebrochen oder DialogAskMTAN fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			} finally {
				try {
					FileUtils.forceDelete (new File(currentSourceToView).getParentFile());
				} catch (Exception error) {
					LogError.invoke(LogError, "[WebSync:FidorBank] "+getLogMethod+"Löschen der Sichtkontrolle fehlgeschlagen: " + error.getMessage());
				}
			}
			
			// Enter and confirm the mTAN
			MonitorLog.invoke (MonitorLog, "Authentifiziere Auftrag mit angegebener mTAN ..."); 
			try {
				// Types the mTAN returned by the dialog into the field with id "tan".
				seleniumWebDriver.findElement(By.id("tan")).sendKeys(mTAN);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			} catch (Exception error) {			
				isSelfException = true;
				throw new Exception("mTAN-Eingabefeld konnte nicht gesetzt werden: " +  ExceptionUtils.getStackTrace(error));
			}
			
			try {
				SeleniumUtils.clickElementHandleErrors (seleniumWebDriver, "sendTransfer",
						"//input[@value='mTAN bestätigen']", 
						WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +  ExceptionUtils.getStackTrace(error));
			}			
			// The page after the mTAN submit is kept both for the error check and for the success
			// text test.
			String postTransferSendXML = seleniumWebDriver.getPageSource();
			LogInfo.invoke (LogInfo, "[WebSync:FidorBank] "+getLogMethod+"Überweisung mit mTAN wird abgesendet ..."); 
				
			// Handle response of send button being clicked
			try  {
			WebUtils.checkSeleniumResponseHasError(postTransferSendXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			
			// Check success page
			if (!postTransferSendXML.contains("Überweisung war erfolgreich")) {
				LogTrace.invoke (LogTrace, "[WebSync:FidorBank] "+getLogMethod+"Ergebnisseite zum unbestätigtem Auftrag:\n" + postTransferSendXML);
				isSelfException = true;
				throw new Exception ("Auftrag konnte nicht bestätigt werden. Manuelle Prüfung und Erledigt-Kennzeichnung erforderlich! (Bitte dem Entwickler im Forum melden)");
			}	
			
			// Inform terminal about finishing the order
			LogInfo.invoke (LogInfo, "[WebSync:FidorBank] "+getLogMethod+"Auftrag ausgeführt und bestätigt"); // "Order executed"
			return;
			
		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception (error.getMessage());
			} else {
				throw new Exception ("Exception beim Ausführen des Auftrags: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
