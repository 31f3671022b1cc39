package de.lannelor.finance.websync.institute.n26;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Drives the N26 web app through Selenium to submit one SEPA transfer. The steps are: close bank
 * messages, fill the form, check the form alerts, take a screenshot, enter the PIN, and wait for
 * app approval.
 */
public class WebPush {

	public static String getSecAuthMeth()  {
		return secAuthMeth;
	}
	
	/**
	 * The value is static, so it applies to every later transfer in the process, and it is read
	 * once per transfer at the verification step.
	 */
	public static void setSecAuthMeth(String secAuthMeth) {
		WebPush.secAuthMeth = secAuthMeth;
	}
	
	private static String secAuthMeth = "PIN";

	/*
	 * Fills in and submits an N26 SEPA transfer via Selenium, authenticated by PIN and banking app approval
	 */
	public static void transfer(WebDriver seleniumWebDriver, String kontonummer, String gegenkontoName, String gegenkontoIBAN,
	String gegenkontoBIC, String betrag, String verwendungszweck, String termin, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		
		//Init logging methods, progress monitor and dialog interface via reflection
		Method LogInfo = externalLogger.getMethod("info", String.class);
		// The handles are looked up by name and parameter types, so a missing method fails here
		// before any page is touched. They are invoked with the Method object as target. Java
		// ignores the target only for static methods, so the passed classes must provide these as
		// static methods.
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		Method DialogError = externalDialogInterface.getMethod("error", String.class, String.class);
		Method DialogAskPIN = externalDialogInterface.getMethod("askPINforTransaction", String.class, String.class, String.class);
		
		//Init logging
		String getLogMethod = "[sendTrans] "; 
		
		//Init markers
		String pageResponse;		
		
		//Logging preprocessed arguments
		LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "Originale Auftragsdaten wie vom Programm übergeben (Auftragskonto, IBAN, BIC und Betrag sind aber schon getrimmt)");
		LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "Auftragskonto (IBAN):             "+gegenkontoName);
		LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "Auftragskonto (IBAN):             "+kontonummer);
		LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "Gegenkonto (IBAN):                "+gegenkontoIBAN);
		LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "Gegenkonto (BIC):                 "+gegenkontoBIC);
		LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "Auftragsdaten (Betrag):           "+betrag);
		LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "Auftragsdaten (Verwendungszweck): "+verwendungszweck);
		LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "Auftragsdaten (Termin):           "+termin);

		//Preprocessing the arguments
		kontonummer = kontonummer.replaceAll("\\s+","").trim();
		gegenkontoIBAN = gegenkontoIBAN.replaceAll("\\s+","").trim();
		gegenkontoBIC = gegenkontoBIC.replaceAll("\\s+","").trim();
		// Keeps only digits and commas, so "1.234,56 €" becomes "1234,56" and "-5,00" becomes
		// "5,00". A sign or dot separator never reaches the form.
		betrag = betrag.replaceAll("[^\\d,]","").trim();
		
		//Replace German umlauts and sharp s with ASCII transliterations
		gegenkontoName = gegenkontoName.replace("Ä", "Ae").replace("ä","ae").replace("Ö","Oe").replace("ö","oe").replace("Ü","Ue").replace("ü","ue").replace("ß","ss").trim();
		verwendungszweck = verwendungszweck.replace("Ä", "Ae").replace("ä","ae").replace("Ö","Oe").replace("ö","oe").replace("Ü","Ue").replace("ü","ue").replace("ß","ss").trim();
		
    // Define general wait timeouts
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		
		//Init for marking a self fired exception
		boolean isSelfException = false;
		
		// isSelfException marks exceptions whose message is already meant for the user. Each catch
		// below rethrows such a message unchanged and wraps anything else with its stack trace.
		// Set the flag before throwing a user-facing message, or outer catches will wrap it again.
		// The message-only rethrow drops the original stack trace.
		try {

			/* 
			 * SEPA-Überweisung einreichen (check auf Message)
			 */
			try {
				//Neu: Infos, Meldung an Kunden oder warten auf Freigabe extra Anfrage
				String messagePath = "//div[@id='mailboxtermsconditions-submitButton' or @id='welcome-process-form' or @id='datenabgleich' or contains(@class,'modal-dialog') or contains(.,'Upgrade zu N26 Smart')]";
				boolean hasAbortButton = false;
				// With no message present, wait1 times out after 1 s and the outer catch treats
				// that as OK. If a message is found and a 'Schließen' button exists, it is clicked
				// and the loop looks for the next message. If there is no such button, the
				// headline text is thrown and the whole transfer aborts. The warning dialog is
				// shown even for messages that are then closed automatically. Only 'Upgrade zu N26
				// Smart' is excluded.
				do {
					LogInfo.invoke(LogInfo,"[WebSync:N26] Prüfen ob etwas bestätigt werden muss...");
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(messagePath)));
					LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
					String formWarnText = "";
			    List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath+"//h1"));
			    for(WebElement headline: allHeadlines){
			    	String headlinetext = headline.getText();
			    	formWarnText = formWarnText + StringCharUtils.formMessageText("[WebSync:N26] ",headlinetext,externalLogger)+" ";
				  }
					LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "warnText: "+formWarnText);
					if (!formWarnText.contains("Upgrade zu N26 Smart")) {
						DialogWarn.invoke(DialogWarn,
							"Meldung der N26 Bank GmbH:"+"\n\n\n"+formWarnText.trim()+"\n\n"
			    		+"Bitte melden Sie sich am Online-Banking unter"+"\n"
			    		+"https://app.n26.com/login"+"\n"
			    		+"an und bestätigen Sie diese Meldung(en)."
							, "institutlogo-n26.png");
					}
					LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
					try {
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//button[contains(.,'Schließen')]")));
						hasAbortButton = true;
						LogWarn.invoke(LogWarn,"[WebSync:N26] Meldung(en) der Bank: "+formWarnText);
						MonitorLog.invoke(MonitorLog,"Meldung(en) der Bank: "+formWarnText);
						try {
							SeleniumUtils.clickElementHandleErrors(
								seleniumWebDriver,
								"abortButton",
								"//button[contains(.,'Schließen')]",
								WebUtils.LOADER_CATCHSTRING,
								WebUtils.LOADER_EXCLUSIONS,
								WebUtils.LOADER_PATH,
								WebUtils.LOADER_TEXT,
								true,
								externalLogger);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
						}
						//Check response error page
						try {
							WebUtils.checkSeleniumResponseHasError(
								seleniumWebDriver.getPageSource(),
								seleniumWebDriver,
								externalLogger,
								externalProgressMonitor,
								externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error.getMessage());
						}
					} catch (TimeoutException | NoSuchElementException e) {
						hasAbortButton = false;
						isSelfException = true;
						// This is a plain Exception, so the catch for Timeout/NoSuchElement below
						// does not take it. It travels to the outermost catch and, with the flag
						// set, surfaces as the headline text.
						throw new Exception(formWarnText.trim());
					}
				} while (hasAbortButton);
			}
			catch (TimeoutException | NoSuchElementException e) {
				LogInfo.invoke(LogInfo,"[WebSync:N26] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}

			/*				
			 * Weiterleitung zum SEPA-Überweisungsformular
			 */  			
			MonitorSetPercent.invoke(MonitorSetPercent,25);
			MonitorLog.invoke(MonitorLog,"SEPA-Überweisungsformular aufrufen, ausfüllen und Authentifizierung anfordern ...");
			
			try {
				seleniumWebDriver.get("https://app.n26.com/transfer");
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "transferpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
			}
			
			//Check response error page
			pageResponse = seleniumWebDriver.getPageSource();
			try {
				WebUtils.checkSeleniumResponseHasError(pageResponse,
					seleniumWebDriver,
					externalLogger,
					externalProgressMonitor,
					externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}

			/*				
			 * SEPA-Überweisungsformular
			 */
			MonitorSetPercent.invoke(MonitorSetPercent,25);
			
			String resNamePath, resIbanPath, resAmountPath, toPurposeButtonPath, resPurposePath, continueButtonPath;
			
			/*
			 * XPath Expressions für Eingabefelder
			 */
			resNamePath = "//input[@id='partner-name']";
			resIbanPath = "//input[@id='partner-iban']";
			resAmountPath = "//input[@id='transfer-amount']";
			toPurposeButtonPath = "//button[@id='transfer-reference-message']";
			resPurposePath = "//input[@id='transfer-reference-text']";
			continueButtonPath = "//button[contains(.,'Weiter')]";

			//Wait for any field to be rendered (if nothing is rendered here, fire an error)
			wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(resNamePath)));

			/*
			 * Prüfe ob der Empfänger (nach IBAN) schon ein bekannter Kontakt ist und nutze diesen.
			 * Ansonsten wird, falls andere Kontakte vorhanden sind, "Neuen Kontakt" gewählt
			 * und die Empfängerdaten werden von Hand ausgefüllt.
			 */
			try {
		    //JavaScript executor for scrolling to elements
		    JavascriptExecutor jse = (JavascriptExecutor)seleniumWebDriver;
		    	
				//Try detect contact knowns towards given counter bank account number
				try {
					//Conclusion A: contact knowns towards given counter bank account number
					String contactButtonPath =	"//p//child::button//ancestor::p//child::span[contains(.,'"+gegenkontoIBAN+"') or contains(.,'"+StringCharUtils.ibanAddSpaces(gegenkontoIBAN)+"')]";
					//Wait for an expected element to be rendered (if nothing is rendered here, fire an error)
					LogInfo.invoke(LogInfo,"[WebSync:N26] " + getLogMethod + "Prüfe auf bereits vorhandenen Kontakt...");
		    	// Matches the IBAN both in compact form and in the spaced form produced by
		    	// ibanAddSpaces. On a match the contact is clicked. The name, IBAN and first
		    	// 'Weiter' steps are then skipped, and the given name is ignored.
		    	wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(contactButtonPath))); //this throws an exeption if not found
					MonitorLog.invoke(MonitorLog,"Für diese Gegenkonto-IBAN ist ein Kontakt vorhanden. Da dieser genutzt wird, wird der angegebene Name nun nicht übernommen!");
					LogInfo.invoke(LogInfo,"[WebSync:N26] " + getLogMethod + "Für diese Gegenkonto-IBAN ist ein Kontakt vorhanden. Da dieser genutzt wird, wird der angegebene Name nun nicht übernommen!");
					try {
						SeleniumUtils.clickElementHandleErrors(
							seleniumWebDriver,
							"contactButton",
							contactButtonPath,
							WebUtils.LOADER_CATCHSTRING,
							WebUtils.LOADER_EXCLUSIONS,
							WebUtils.LOADER_PATH,
							WebUtils.LOADER_TEXT,
							true,
							externalLogger);
					} catch (Exception error) {
						// The flag is not set, so the catch around the form filling wraps this
						// with "Fehler beim Setzen der Auftrags-Werte" and the stack trace.
						throw new Exception(error.getMessage());
					}
				} catch (TimeoutException | NoSuchElementException e) {
					//Conclusion B: there are some contacts but not the wanted one, or no contacts at all
					LogInfo.invoke(LogInfo,"[WebSync:N26] " + getLogMethod + "Kein bekannter Kontakt vorhanden, verarbeite Daten manuell...");
					try {
						// A paragraph with a button and a span containing a space, excluding the
						// amount line, indicates a contact list. In that case 'Neuen Kontakt' is
						// clicked to open the blank form. A timeout means the blank form is
						// already shown, and it is ignored.
						String contactButtonPath =
							"//p[not(contains(.,'Betrag'))]//"+ //not to catch amount string
							"child::button//"+            //any button
							"ancestor::p//"+              //in a button child of any paragraph
							"child::span[contains(.,' ') ]"+        //get spans that are contained in this paragraph to get content
							"//ancestor::p";              //get the whole paragraph of the contents span
						LogInfo.invoke(LogInfo,"[WebSync:N26] " + getLogMethod + "Prüfe ob ein anderer Kontakt vorhanden ist...");
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(contactButtonPath))); //this throws an exeption if not found
						try {
							SeleniumUtils.clickElementHandleErrors(
								seleniumWebDriver,
								"newContactButton",
								"//button[contains(.,'Neuen Kontakt')]",
								WebUtils.LOADER_CATCHSTRING,
								WebUtils.LOADER_EXCLUSIONS,
								WebUtils.LOADER_PATH,
								WebUtils.LOADER_TEXT,
								true,
								externalLogger);
						} catch (Exception error) {
							throw new Exception(error.getMessage());
						}
					} catch (TimeoutException | NoSuchElementException e2) {
						//it's ok if there are no other contacts at all
					}

					//Recipient name field
					//<input id="partner-name"
					WebElement resNameField = seleniumWebDriver.findElement(By.id("partner-name"));
					LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "resNameField: "+resNameField);
					
					//Scroll to element
					jse.executeScript("arguments[0].scrollIntoView(true);",resNameField);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
		    	
					//Only fill out if editable
					if (resNameField.isEnabled()) {
						//Klick name field
						SeleniumUtils.clickElementHandleErrors(
							seleniumWebDriver,
							"resNameField",
							resNamePath,
							WebUtils.LOADER_CATCHSTRING,
							WebUtils.LOADER_EXCLUSIONS,
							WebUtils.LOADER_PATH,
							WebUtils.LOADER_TEXT,
							true,
							externalLogger);
						//Send Keys to recipiant name field
						resNameField.sendKeys(gegenkontoName);
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					}
					
					//Recipient iban field
					//<input id="partner-iban"
					WebElement resIbanField = seleniumWebDriver.findElement(By.id("partner-iban"));
					LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "resIban: "+resIbanPath);
					
					//Scroll to element
					jse.executeScript("arguments[0].scrollIntoView(true);",resIbanField);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					
					//Only fill out if editable
					if (resIbanField.isEnabled()) {
						//Klick iban field
						SeleniumUtils.clickElementHandleErrors(
							seleniumWebDriver,
							"resIbanField",
							resIbanPath,
							WebUtils.LOADER_CATCHSTRING,
							WebUtils.LOADER_EXCLUSIONS,
							WebUtils.LOADER_PATH,
							WebUtils.LOADER_TEXT,
							true,
							externalLogger);
						//Send Keys to recipiant iban field
						resIbanField.sendKeys(gegenkontoIBAN);
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					} else { //the partner iban is not editable -> preset by bank
						//On an erroneous banking web page with gegenkontoIBAN is not the same as the fixed target toIban, kill the process =>
						if (!resIbanField.getAttribute("value").equals(StringCharUtils.ibanAddSpaces(gegenkontoIBAN))) {
							// A disabled IBAN field means the recipient is fixed by the page. Its
							// value is compared with the spaced form of gegenkontoIBAN, and a
							// mismatch aborts before any amount is entered.
							isSelfException = true;
							throw new Exception ("Dieses Konto unterstützt das Gegenkonto als Empfänger nicht. Fest vorgegebene IBAN ist: "+resIbanField.getAttribute("value")+" ("+resNameField.getAttribute("value")+")");
						}
					}
					
					try {
						SeleniumUtils.clickElementHandleErrors(
							seleniumWebDriver,
							"continueButton",
							continueButtonPath,
							WebUtils.LOADER_CATCHSTRING,
							WebUtils.LOADER_EXCLUSIONS,
							WebUtils.LOADER_PATH,
							WebUtils.LOADER_TEXT,
							true,
							externalLogger);
					} catch (Exception error) {
						throw new Exception(error.getMessage());
					}
					
					//Check response error page
					String pageNewContact = seleniumWebDriver.getPageSource();
					try {
						WebUtils.checkSeleniumResponseHasError(pageNewContact,
							seleniumWebDriver,
							externalLogger,
							externalProgressMonitor,
							externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
				}
				
				/*
				 * Eingabe des Betrags
				 */
				//Amount field:
	    	//<input id="transfer-amount" class="form-field__input"
		    //Input: value="0" type="text" spellcheck="false" maxlength="9" size="7">
				WebElement resAmountField = seleniumWebDriver.findElement(By.id("transfer-amount"));
				LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "resAmount: "+resAmountField);
				
				//Scroll to element
				jse.executeScript("arguments[0].scrollIntoView(true);",resAmountField);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				
				//Only click if editable
				if (resAmountField.isEnabled()) {
					//Klick amount field
					SeleniumUtils.clickElementHandleErrors(
						seleniumWebDriver,
						"resAmountField",
						resAmountPath,
						WebUtils.LOADER_CATCHSTRING,
						WebUtils.LOADER_EXCLUSIONS,
						WebUtils.LOADER_PATH,
						WebUtils.LOADER_TEXT,
						true,
						externalLogger);
				}
	    	
				//Send Keys to amount field
				resAmountField.sendKeys(betrag);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
	    	
				/*
				 * Eingabe des Verwendungszwecks
				 */
				//Klick on button to get user message field:
				//<button id="transfer-reference-message" ...>
				try {
					SeleniumUtils.clickElementHandleErrors(
						seleniumWebDriver,
						"toPurposeButtonPath",
						toPurposeButtonPath,
						WebUtils.LOADER_CATCHSTRING,
						WebUtils.LOADER_EXCLUSIONS,
						WebUtils.LOADER_PATH,
						WebUtils.LOADER_TEXT,
						true,
						externalLogger);
				} catch (Exception error) {
					throw new Exception(error.getMessage());
				}
	    	
				//Purpose field
				WebElement resPurposeField = seleniumWebDriver.findElement(By.id("transfer-reference-text"));
				LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "resPurposeField: "+resPurposePath);
				
				//Send Keys to purpose field
				resPurposeField.sendKeys(verwendungszweck);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				// A fixed pause after the purpose text, before the alert spans are read.
				Thread.sleep(500);//kurz warten
			}
			catch (Exception error) {
				if (isSelfException) throw new Exception(error.getMessage());
				isSelfException = true;
				throw new Exception ("Fehler beim Setzen der Auftrags-Werte (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}
			
			/*
			 * Prüfe Fehler (Daten wohl fehlerhaft; oder Fehler ignoriert?)
			 */
			MonitorSetPercent.invoke(MonitorSetPercent,35);
			
			// All of the transfer after the form check runs inside the catch of this try. An empty
			// alert list is turned into a NoSuchElementException to enter that catch, while any
			// alert text aborts the transfer. Exceptions thrown inside that catch are not caught
			// by it; they go to the catch at the end of this try.
			try {					

				//xPath Expression für alle Fehlertexte (irgendwas muss da stehen)
				String xpe = "//div[@role='alert']//span[text()!='']";
			    
				//Versuche alle Fehlertexte zu erhalten
				List<WebElement> errorTextObjects = seleniumWebDriver.findElements(By.xpath(xpe));
				//Wenn gefunden, dann verarbeite alle und breche ab
				if (errorTextObjects.size()<=0) {
					//Wenn keine Elemente vorhanden sind, dann springe nach unten
					throw new NoSuchElementException("");
				}
				String formatedMessageText = "";
				for(WebElement errorTextObject: errorTextObjects){
					String errorText = errorTextObject.getText();
					LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "errorTextObject (getText): " + errorText);
					//Fallback to innerHTML if getText() is empty
					if (StringCharUtils.isNullOrEmptyOrNothing(errorText)) {
						LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "diese xPathExpression ist aber beim Auslesen mit Selenium leer und liefert keinen Text ... versuche noch alternativ den CSS-InnerHTML ...");
						// getText() can be empty for elements Selenium considers hidden. The
						// innerHTML with tags stripped is used instead. If that is empty too, an
						// empty line is still appended.
						errorText = errorTextObject.getAttribute("innerHTML");
						//filter out if html-tags
						errorText = errorText.replaceAll("\\<.*?\\>", "").trim();
						if (StringCharUtils.isNullOrEmptyOrNothing(errorText)) {
							LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "diese xPathExpression ist aber scheinbar wirklich leer und liefert keinen Text ...");
						} else {
							LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "diese xPathExpression enthält den innerHTML (ohne HTML-Tags!) also nur Text: " + errorText);
						}
					}
					// Each message is prefixed with a newline. The trim in the thrown message
					// removes the leading one.
					formatedMessageText = formatedMessageText + "\n" + errorText;
				}
				DialogError.invoke(DialogError,
					"(Werte im Überweisungsformular sind fehlerhaft)\n\nFehlermeldung(en) der N26 Bank GmbH:\n\n" + formatedMessageText
					,"institutlogo-n26.png");
				isSelfException = true;
				throw new Exception("(Werte im Überweisungsformular sind fehlerhaft) Fehlermeldung(en) des Servers: "+formatedMessageText.trim());

			} catch (TimeoutException | NoSuchElementException e) {
				//Keine Fehler gefunden, weiter zum nächsten Schritt
				LogInfo.invoke(LogInfo,"[WebSync:N26] " + getLogMethod + "OK. Überweisung-Form wurde wohl plausibel ausgefüllt, keine Fehler gefunden...");					
						
				/*
				 * Weiter button des Überweisungsformulars
				 */
				//Zweiter Weiter-Button
				try {
					// Clicks the second 'Weiter' in document order. An error thrown here has no
					// sibling catch and ends up as "WebDriver-Fehler" in the enclosing catch.
					SeleniumUtils.clickElementHandleErrors(
						seleniumWebDriver,
						"continueButton",
						"("+continueButtonPath+")[2]",
						WebUtils.LOADER_CATCHSTRING,
						WebUtils.LOADER_EXCLUSIONS,
						WebUtils.LOADER_PATH,
						WebUtils.LOADER_TEXT,
						true,
						externalLogger);
				} catch (Exception error) {
					throw new Exception(error.getMessage());
				}
				
				//Check response error page
				String pageBeforeTransSend = seleniumWebDriver.getPageSource();
				try {
					WebUtils.checkSeleniumResponseHasError(pageBeforeTransSend,
						seleniumWebDriver,
						externalLogger,
						externalProgressMonitor,
						externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
					
				/*
				 * Warte auf Sicht-Kontrolle (Screenshot)
				 */
				MonitorSetPercent.invoke(MonitorSetPercent,50);
				
				//Take a screenshot for visual verification by the user
				TakesScreenshot screenshotObject = null;
				String screenShotBASE64 = null;
				String tempScreenshotPath = null;
				String currentSourceToView = null;
				try {
					screenshotObject=((TakesScreenshot)seleniumWebDriver);
					//take the sreenshot
					File screenShotFile = screenshotObject.getScreenshotAs(OutputType.FILE);
					//move file to temporary folder
					tempScreenshotPath = System.getProperty("java.io.tmpdir")+File.separator + "syncWebClient_ScreenCaptureTmp"+File.separator + "n26" + String.valueOf(new Date().getTime()) + "-transfer.png";
					FileUtils.moveFile(screenShotFile, new File(tempScreenshotPath));
					// print it as string
					String screenShotRawBASE64 = screenshotObject.getScreenshotAs(OutputType.BASE64);
					LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "screenShotRawBASE64: " + screenShotRawBASE64);
					// Add the data URI header
					screenShotBASE64 = "data:image/png;base64," + screenShotRawBASE64;
					LogTrace.invoke(LogTrace,"[WebSync:N26] " + getLogMethod + "screenShotBASE64: " + screenShotBASE64);
					//use temp-file for the visual verification in the gui
					currentSourceToView = tempScreenshotPath;
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Sichtkontrollseite konnte nicht erstellt werden; Errorseite vermutlich erstellt: "+ExceptionUtils.getStackTrace(error));
				}

				MonitorSetPercent.invoke(MonitorSetPercent,55);
				
				/*
				 * Überweisung auf Webpage Bestätigen und durch Authentifizierung Freigeben
				 */
				//Ask the user for the PIN
				String pin = null;

				/*
				 * PIN-Abfrage
				 */
				if ( getSecAuthMeth().equals("PIN") ) {
					//Get user input PIN
					try {
						//Put together values as info for user
						String userInfoText =
							"Identitätsüberprüfung: Gib deine PIN zur Bestätigung ein."+"\n"
							+"Bitte beachte, dass du diese Transaktion noch auf deinem verknüpften Gerät bestätigen muss."+"\n\n"
							+"Empfänger: "+gegenkontoName+"\n"
							+"Empfänger IBAN: "+gegenkontoIBAN+"\n"
							+"Auftragsdatum: "+new SimpleDateFormat("dd.MM.yyyy").format(new Date().getTime())+"\n" // heute
							+"Betrag: "+betrag+"" + System.getProperty("line.separator");
						pin = (String)DialogAskPIN.invoke(DialogAskPIN, userInfoText, currentSourceToView, "institutlogo-n26.png");
					} catch (InvocationTargetException error) {
						isSelfException = true;
						// Cancellation is recognised by the exception class name in the first line
						// of the root cause trace. Any other failure inside the dialog is logged
						// and rethrown as a dialog error.
						if (ExceptionUtils.getRootCauseStackTrace(error)[0].contains("OperationCanceledException")) {
							throw new Exception("Angabe der Bestätigungs-PIN vom Benutzer abgebrochen (OperationCanceledException)");
						} else {
							LogError.invoke(LogError,"[WebSync:N26] " + getLogMethod + "DialogAskPIN fehlerhaft:" + ExceptionUtils.getStackTrace(error));					
							throw new Exception("DialogAskPIN fehlerhaft: "+ error.getMessage());
						}
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("Angabe der Bestätigungs-PIN vom Benutzer abgebrochen oder DialogAskPIN fehlerhaft: " + ExceptionUtils.getStackTrace(error));
					} finally {
						//remove screenshot temp file
						if (currentSourceToView.contains("syncWebClient")) {
							try {
								FileUtils.forceDelete(new File(currentSourceToView).getParentFile());
							} catch (Exception error) {
								LogError.invoke(LogError,"[WebSync:N26] " + getLogMethod + "Löschen der Sichtkontrolle fehlgeschlagen: " + error.getMessage());	
							}
						}
					}
				
					MonitorLog.invoke(MonitorLog,"Authentifiziere Auftrag mit angegebener PIN ...");
					
					//XPath expressions for the PIN form
					String tanInputPath              = "//input[contains(@id,'pin')]";
					String submitTransferPath           = "//button[contains(.,'Verifizierung senden')]";
					String detectPINformPath         = "//input[contains(@id,'pin')]";
					
					//Wait for the PIN form (throws if not found)
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPINformPath)));
					//Enter the PIN
					WebElement pinInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "pinInput: "+pinInput);
					pinInput.click(); //important: activation of the first field
					// The PIN goes only into the first matching input. tanInputPath and
					// detectPINformPath select the same element.
					pinInput.sendKeys(pin);
					
					// Authorize
					try {
						SeleniumUtils.clickElementHandleErrors(
							seleniumWebDriver,
							"submitTransfer",
							submitTransferPath,
							WebUtils.LOADER_CATCHSTRING,
							WebUtils.LOADER_EXCLUSIONS,
							WebUtils.LOADER_PATH,
							WebUtils.LOADER_TEXT,
							true,
							externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
					}

					//Check response error page
					String pageAfterTransSend = seleniumWebDriver.getPageSource();
					try {
						WebUtils.checkSeleniumResponseHasError(pageAfterTransSend,
							seleniumWebDriver,
							externalLogger,
							externalProgressMonitor,
							externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
			
					/*
					 * Prüfe auf erfolgreiche PIN-Authentifizierung, warte dann auf Smart PhoneApp Freigabe
					 */
					//Wait for an expected element to be rendered (if nothing is rendered here, fire an error)
					MonitorSetPercent.invoke(MonitorSetPercent,70);
					// This text is the marker for the PIN being accepted. The polling loop below
					// also treats it as "approval still pending". Once it is gone the loop ends,
					// whether the app confirmed or rejected the transfer. That is why the success
					// message that follows warns about transactions deleted in the app.
					String successPinAuthPath =  "//span[contains(.,'Auf deinem verknüpften Gerät ')]";
					try {
						// A 10 s timeout here aborts, yet the transfer may already have been
						// submitted. That is why the message asks for an online check.
						LogDebug.invoke(LogDebug,"[WebSync:N26] " + getLogMethod + "Auftrag wohl erfolgreich mit PIN bestätigt, warte nun auf Banking-App Freigabe: "+wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successPinAuthPath))));
					} catch (TimeoutException | NoSuchElementException e1) {
						isSelfException = true;
						throw new Exception("Erfolgreiche Ausführung des Auftrags konnte nicht bestätigt werden! Bitte online prüfen. (Falls dennoch ausgeführt: Wenn notwendig, bitte dem Entwickler im Forum melden!)" + ExceptionUtils.getStackTrace(e1));
					} catch (Exception error) {
						//is maybe self
						if (isSelfException) throw new Exception(error.getMessage());
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: "+ ExceptionUtils.getStackTrace(error));
					}
					
					//Warte auf Nutzeraktion
					try {
						// The loop ends when findElement no longer finds the marker, not when it
						// finds something new.
						WebElement waiterCheck = null;
						MonitorLog.invoke(MonitorLog,"Warte auf Banking-App Freigabe ...");
						int rounds=0;
						Thread.sleep(3000); //wait 3 seconds first
						boolean waitBankingApp = true;
						//loop while authentication of user still ongoing
						do {
							try {
								//Check whether the waiting element is still shown
			    			waiterCheck = seleniumWebDriver.findElement(By.xpath(successPinAuthPath));
			    		} catch (TimeoutException | NoSuchElementException e1) {
			    			waitBankingApp = false;
							}
							if (waitBankingApp) {
								LogInfo.invoke(LogInfo,"[WebSync:N26] Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
								Thread.sleep(3000); //wait 3 seconds
								rounds++;
							}
							// Timeout arithmetic: 3 s initial sleep plus 79 rounds of 3 s gives
							// 240 s, or 4 minutes. rounds only grows while the marker is still
							// shown. The check still runs in the final pass, but it cannot fire
							// there, because rounds was already checked at its current value.
							if (rounds>=79) { //79 rounds * 3 seconds + 3 seconds first = 240 seconds (4 minuts)
								isSelfException = true;
								throw new Exception("Banking-App Authentifizierung auch nach 4 Minuten nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen!");
							}
						} while (waitBankingApp);
						// Reached only after the marker has disappeared within the 4-minute limit.
						MonitorLog.invoke(MonitorLog,"OK. Onlinebanking-Seite wartet nicht mehr auf Banking-App Freigabe.");
						MonitorLog.invoke(MonitorLog,"INFO: Sollte die Transaktion in der App von Ihnen aber gelöscht und nicht bestätigt worden sein, sollte diese auch in der Bankingsoftware gelöscht werden!");
						LogInfo.invoke(LogInfo,"[WebSync:N26] " + getLogMethod + "OK. Onlinebanking-Seite wartet nicht mehr auf Banking-App Freigabe."+"\n"+"Sollte die Transaktion in der App von Ihnen aber gelöscht und nicht bestätigt worden sein, sollte diese auch in der Bankingsoftware gelöscht werden!");
					} catch (Exception error) {
						if (isSelfException) throw new Exception(error.getMessage());
						isSelfException = true; 
						throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: "+ ExceptionUtils.getStackTrace(error));
					}
					MonitorSetPercent.invoke(MonitorSetPercent,85);
		
				} else {
					//Unknown verification method
					isSelfException = true;
					throw new Exception("Verifizierungs-Verfahren nicht bekannt (Bitte dem Entwickler im Forum melden)");
				}
				
			}
			catch (Exception error) {
				//is maybe self
				if (isSelfException) throw new Exception(error.getMessage());
				throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
			}
		}
		catch (Exception error) {
			//is maybe self
			if (isSelfException) throw new Exception(error.getMessage());
			throw new Exception("Exception beim Ausführen des Auftrags: "+ExceptionUtils.getStackTrace(error));
		}

	}
}
