/*
 * Fills in and sends a SEPA transfer through ING online banking with Selenium, starting from a
 * page that must show the account overview. The driver must already be on that page. It cleans up
 * the order data, closes the cookie and info overlays, and checks that the debit account is
 * listed. Then it opens the transfer form, selects the account, and picks a fixed recipient or
 * types in a new one, followed by amount and purpose. It takes a screenshot for the user to review
 * and asks for approval through a dialog. After the user confirms, it submits the form and polls
 * until the Banking-App approval is done, then looks for the success text. Logging, progress and
 * the dialog are reached only by reflection on classes the caller passes in.
 */
package de.lannelor.finance.websync.institute.ingdiba;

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
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Has static members only. The chosen 2FA method lives in a static field, so it is shared by every
 * call to transfer.
 */
public class WebPush {//AKTUELLE 2FA-EINSTELLUNG: "Banking-App"

	/**
	 * Returns the 2FA method name that transfer compares against "BankingApp".
	 */
	public static String getSecAuthMeth() {return secAuthMeth;}
	public static void setSecAuthMeth(String value) {WebPush.secAuthMeth = value;}
	/**
	 * The default is "BankingApp", which is the only value transfer accepts. Any other value set
	 * through setSecAuthMeth makes transfer fail before the form is submitted.
	 */
	private static String secAuthMeth = "BankingApp";

	/**
	 * Runs one transfer from start to end and returns normally only when the success text has been
	 * found. Every failure comes out as a plain Exception whose message is meant for the user. The
	 * three Class arguments must have public methods with exactly the signatures looked up below.
	 */
	public static void transfer( WebDriver seleniumWebDriver, String kontonummer, String gegenkontoName, String gegenkontoIBAN, String gegenkontoBIC,
				 String betrag, String verwendungszweck, String termin,
				 Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// All callbacks are looked up before the try block. If a signature is missing, getMethod
		// throws NoSuchMethodException straight to the caller, before the browser is touched.
		Method LogInfo, LogError, LogDebug, LogTrace, MonitorLog, MonitorSetPercent, DialogAskBankingApp;
		LogInfo = externalLogger.getMethod("info", String.class);LogError = externalLogger.getMethod("error", String.class);LogDebug = externalLogger.getMethod("debug", String.class);LogTrace = externalLogger.getMethod("trace", String.class);
		MonitorLog = externalProgressMonitor.getMethod("log", String.class);MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);
		DialogAskBankingApp = externalDialogInterface.getMethod("askBankingAppforTransaction", String.class, String.class, String.class);
		String logTag = "[sendTrans] ";

		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Originale Auftragsdaten wie vom Programm übergeben (Auftragskonto, IBAN, BIC und Betrag sind aber schon getrimmt)");
			LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Auftragskonto (IBAN):             "+ gegenkontoName);
			LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Auftragskonto (IBAN):             "+ kontonummer);
			LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Gegenkonto (IBAN):                "+ gegenkontoIBAN);
			LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Gegenkonto (BIC):                 "+ gegenkontoBIC);
			LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Auftragsdaten (Betrag):           "+ betrag);
			LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Auftragsdaten (Verwendungszweck): "+ verwendungszweck);
			LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Auftragsdaten (Termin):           "+ termin);
		// Whitespace anywhere is removed, not only at the ends, so the IBAN also matches the
		// compact form searched for later.
		kontonummer = kontonummer.replaceAll("\\s+", "").trim(); //trim
		gegenkontoIBAN = gegenkontoIBAN.replaceAll("\\s+", "").trim(); gegenkontoBIC = gegenkontoBIC.replaceAll("\\s+", "").trim(); //trim beide
		// Only digits and commas are kept. For example, "1.234,56 EUR" becomes "1234,56", which is
		// the German decimal format typed into the amount field.
		betrag = betrag.replaceAll("[^\\d,]", "").trim(); //alles außer ZIFFERN und KOMMA durch "" ersetzen AND trimmen
		// Umlauts and ß are spelled out, so "Müller" becomes "Mueller". The same replacement is
		// applied to the purpose text on the next line.
		gegenkontoName = gegenkontoName.replace("Ä","Ae").replace("ä","ae").replace("Ö","Oe").replace("ö","oe").replace("Ü","Ue").replace("ü","ue").replace("ß","ss").trim();
		verwendungszweck = verwendungszweck.replace("Ä","Ae").replace("ä","ae").replace("Ö","Oe").replace("ö","oe").replace("Ü","Ue").replace("ü","ue").replace("ß","ss").trim();

		// The 1-second wait is used for quick yes/no presence checks. The 10-second wait is used
		// for page transitions: the form, the approval page and the success page.
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		// Set to true whenever an exception message is already meant for the user. Each catch that
		// sees the flag set passes on only error.getMessage(); otherwise it sets the flag and
		// wraps the error with a stack trace. As a result, the outer catch at the end never wraps
		// a message twice. Example: a missing account sets the flag, so the caller receives the
		// "Abbruch: ..." text unchanged.
		boolean isSelfException = false;
		try {
			// The cookie banner has to be closed first, otherwise later clicks may be blocked by
			// the overlay.
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:ING] ", "ING-DiBa AG", "institutlogo-ingdibasepa.png",
					WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
			SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);

			String detectPath = "//section[contains(@class,'insight') and @aria-hidden='false']";
			String messagePath = detectPath+"//h1";
			String closePath = "//div[contains(@class,'close')]";
			// Closes an open "insight" section, found by its aria-hidden='false' state, using its
			// close element. This clears the overview before the account check.
			SeleniumUtils.checkAndCloseInfoMessage(seleniumWebDriver, "[WebSync:ING] ", "ING-DiBa AG", "https://banking.ing.de/app/obligo", "institutlogo-ingdibasepa.png",
					detectPath, messagePath, closePath,
					WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
					externalLogger, externalProgressMonitor, externalDialogInterface);

			LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"Check ob in der Kontoübersicht die Kontonummer enthalten ist ...");
				LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"Kontonummer (formated): "+ StringCharUtils.banknumAddSpacesLikeIBAN(kontonummer));
				try {
					// The account must show up within 1 second in the same formatted form that is
					// clicked later in the account selector. If it does not, the run stops before
					// any form is opened.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//span[contains(.,'"+ StringCharUtils.banknumAddSpacesLikeIBAN(kontonummer) +"')]")));
					LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"OK - Kontonummer auf der Startseite vorhanden");
				} catch (TimeoutException | NoSuchElementException e) {
					isSelfException = true;
					throw new Exception("Abbruch: Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
				}

			MonitorSetPercent.invoke(MonitorSetPercent, 25);
			MonitorLog.invoke(MonitorLog, "SEPA-Überweisungsformular aufrufen, ausfüllen und Authentifizierung anfordern ...");
				LogInfo.invoke(LogInfo, "[WebSync:ING] "+logTag+"SEPA-Überweisungsformular aufrufen, ausfüllen und Authentifizierung anfordern ...");

			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "transferFormLink", "//ing-button[contains(.,'berweisung')]",
						WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +ExceptionUtils.getStackTrace(error));
			}
			// The page source is checked for a bank error message right after the form link is
			// clicked. Any error found there is passed on by its message only.
			String pageResponse = seleniumWebDriver.getPageSource();
			try {
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception (error.getMessage());
			}

			MonitorSetPercent.invoke(MonitorSetPercent, 25);
			LogInfo.invoke(LogInfo, "[WebSync:ING] "+logTag+"Zu belastendes Konto auswählen ...");
			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "accountSelector", "//li[contains(@class,'accountselector')]",
						WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +ExceptionUtils.getStackTrace(error));
			}
			try {
				// Selects the debit account in the opened account list by the same formatted
				// account number that was checked on the overview.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "accountSelectOption",
						"//span[contains(.,'"+ StringCharUtils.banknumAddSpacesLikeIBAN(kontonummer) +"')]",
						WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +ExceptionUtils.getStackTrace(error));
			}

			String resNamePath = "//textarea[contains(@name,'zahlungsempfaenger')]"; String resIbanPath = "//input[contains(@name,'iban')]";
			String resAmountPath = "//input[contains(@name,'betrag')]"; String resPurposePath = "//textarea[contains(@name,'verwendungszweck')]";
			String continueButtonPath = "//button[contains(@name,'next')]"; String accountSelectorPath = "//select[contains(@name,'empfaengerkonto')]";
			// Up to 10 seconds are allowed for the purpose textarea to appear. Its presence is
			// taken as the sign that the form has finished loading.
			wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(resPurposePath)));

			try {
				try {
					// Matches a recipient option holding the IBAN in either compact or spaced
					// form, because the option text may use either one.
					String contactButtonPath = "//option[contains(.,'"+gegenkontoIBAN+"') or contains(.,'"+StringCharUtils.ibanAddSpaces(gegenkontoIBAN)+"')]";

					LogInfo.invoke(LogInfo, "[WebSync:ING] "+logTag+"Prüfe auf vorgegebenes Gegenkonto...");
					// If no such option appears within 1 second, the TimeoutException leads to the
					// catch below.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(contactButtonPath)));
						MonitorLog.invoke(MonitorLog, "INFO: Für diese Gegenkonto-IBAN ist ein vorgegebenes Konto vorhanden. Da dieses genutzt wird, wird der angegebene Name nun nicht übernommen!");
						LogInfo.invoke(LogInfo, "[WebSync:ING] "+logTag+"Für diese Gegenkonto-IBAN ist ein vorgegebenes Konto vorhanden. Da dieses genutzt wird, wird der angegebene Name nun nicht übernommen!");
						// A recipient stored for this IBAN is chosen from the dropdown instead of
						// typing it in, so the given name is not used.
						Select accountSelect = new Select(seleniumWebDriver.findElement(By.xpath(accountSelectorPath)));
						LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"accountSelect: "+ accountSelect);
						for (final WebElement option : accountSelect.getOptions()) {
							if (option.getText().contains(gegenkontoIBAN) || option.getText().contains(StringCharUtils.ibanAddSpaces(gegenkontoIBAN))) {
								// The option's value attribute is parsed as the index to select.
								// Every matching option is selected in turn, so the last match
								// wins.
								accountSelect.selectByIndex(Integer.parseInt(option.getAttribute("value")));
							}
						}
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

				} catch (TimeoutException | NoSuchElementException e) {
					try {
						// If the recipient dropdown exists but holds no matching IBAN, the account
						// only allows fixed recipients and the run stops. findElement throws
						// NoSuchElementException when the dropdown is absent, and that exception
						// leads to free entry of name and IBAN instead.
						Select accountSelect = new Select(seleniumWebDriver.findElement(By.xpath(accountSelectorPath)));
						String optionsTexts="";
						for (final WebElement option : accountSelect.getOptions()) {
							// Keeps the text before the first "/" with spaces removed and adds ";
							// " after it, producing a list of the allowed IBANs for the message.
							optionsTexts += option.getText().split("/")[0].replace(" ", "")+"; ";
						}
						isSelfException = true;
						// This is a plain Exception, so the inner catch (which handles only
						// Timeout/NoSuchElement) lets it pass. With the flag already set, the
						// catch further out passes on the message unchanged.
						throw new Exception("Dieses Konto unterstützt das Gegenkonto als Empfänger nicht.\nFest vorgegebene IBANs sind: "+ optionsTexts);
					} catch (TimeoutException | NoSuchElementException e1) {
						//keine Empfängerkonto-Auswahl vorhanden: Name und IBAN direkt eintragen
						WebElement resNameField = seleniumWebDriver.findElement(By.xpath(resNamePath));
						LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"resNameField: "+ resNameField);
						resNameField.sendKeys(gegenkontoName);
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
						WebElement resIbanField = seleniumWebDriver.findElement(By.xpath(resIbanPath));
						LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"resIban: "+ resIbanPath);
						resIbanField.sendKeys(gegenkontoIBAN);

						// Typing the IBAN may make the page show an error. The page is checked
						// here before amount and purpose are entered.
						String pageNewContact = seleniumWebDriver.getPageSource();
						try {
							WebUtils.checkSeleniumResponseHasError(pageNewContact, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception (error.getMessage());
						}
					}
				}

				// Amount and purpose are filled in whichever recipient path was taken above.
				WebElement resAmountField = seleniumWebDriver.findElement(By.xpath(resAmountPath));
				LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"resAmount: "+ resAmountField);
				resAmountField.sendKeys(betrag);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

				WebElement resPurposeField = seleniumWebDriver.findElement(By.xpath(resPurposePath));
				LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"resPurposeField: "+ resPurposePath);
				resPurposeField.sendKeys(verwendungszweck);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				Thread.sleep(500);

			} catch (Exception error) {
				// A flagged error passes through with its message only. Any other error, such as a
				// missing field, is wrapped with its stack trace and an appeal to report it.
				if (isSelfException) {throw new Exception(error.getMessage());} else {isSelfException = true;}
				throw new Exception("Fehler beim Setzen der Auftrags-Werte (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: "+ ExceptionUtils.getStackTrace(error));
			}

			MonitorSetPercent.invoke(MonitorSetPercent, 35);
			// These are declared outside the try so the dialog call and its finally block can use
			// the screenshot path.
			TakesScreenshot screenshotObject = null;	String screenShotBASE64 = null;
			String tempScreenshotPath = null; String currentSourceToView = null;
			try {
				//Scrollen "oben" vor Sichtkontrolle
				try {
					// The form is scrolled so its top, the account selector, is in view, letting
					// the screenshot show the order from the start. A failure here is only logged.
					WebElement beginning = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'accountselector')]"));
					JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver; jse.executeScript("arguments[0].scrollIntoView(true);", beginning);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				} catch (Exception error) {LogError.invoke(LogError, "[WebSync:ING] "+logTag+"Scrollen zum Anfang des Formulars fehlgeschlagen: "+ error.getMessage());}

				screenshotObject = (TakesScreenshot) seleniumWebDriver; //Convert web driver object to TakeScreenshot
				File screenShotFile = screenshotObject.getScreenshotAs(OutputType.FILE);
					// The file is named with the current epoch milliseconds under
					// tmpdir/syncWebClient_ScreenCaptureTmp. The "syncWebClient" part is what the
					// cleanup in the finally block checks for.
					tempScreenshotPath = System.getProperty("java.io.tmpdir") +File.separator +"syncWebClient_ScreenCaptureTmp"+ File.separator + "ingdiba" +String.valueOf(new Date().getTime()) +"-transfer.png";
					FileUtils.moveFile(screenShotFile, new File(tempScreenshotPath));
					// This is a second, separate capture taken as Base64. It is only logged and
					// turned into a data URI, while the dialog receives the file path.
					String screenShotRawBASE64 = screenshotObject.getScreenshotAs(OutputType.BASE64);
					LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"screenShotRawBASE64: "+ screenShotRawBASE64);
					screenShotBASE64 = "data:image/png;base64,"+ screenShotRawBASE64;
					LogTrace.invoke(LogTrace, "[WebSync:ING] "+logTag+"screenShotBASE64: "+ screenShotBASE64);
				currentSourceToView = tempScreenshotPath;
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Sichtkontrollseite konnte nicht erstellt werden; Errorseite vermutlich erstellt: " +ExceptionUtils.getStackTrace(error));
			}

			MonitorSetPercent.invoke(MonitorSetPercent, 55);
			// The Banking-App method is the only one handled. The else branch stops with an
			// "unknown method" error.
			if (getSecAuthMeth().equals(("BankingApp"))) {						//2FA "BankingApp"
				try {
					// The date shown to the user is the current day in dd.MM.yyyy form, taken from
					// new Date() rather than from termin.
					String userInfoText = "Mit einem Klick auf 'Ausführen' wird der Auftrag abgesendet und somit die Authentifizierung per Banking-App angefragt.\n"
							+ "Bitte bestätigen Sie die Daten.\n\n"+ "Empfänger: "+ gegenkontoName +"\nEmpfänger IBAN: "+ gegenkontoIBAN
							+"\nAuftragsdatum: "+ new SimpleDateFormat("dd.MM.yyyy").format(new Date().getTime()) +"\nBetrag: "+ betrag + System.getProperty("line.separator");
					// Blocks until the user answers. If the dialog throws, for example on cancel,
					// Method.invoke wraps the error in an InvocationTargetException, which is
					// handled by the catch for that type below.
					DialogAskBankingApp.invoke(DialogAskBankingApp, userInfoText, currentSourceToView, "institutlogo-ingdibasepa.png");
						LogInfo.invoke(LogInfo, "[WebSync:ING] "+logTag+"Auftrag wird abgesendet und somit die Banking-APP-Freigabe angefordert ...");
						try {
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "continueButton", continueButtonPath,
									WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch (Exception error) {
							// The flag is not set here, so a failed click is wrapped by the
							// general catch below as a cancel or dialog error.
							throw new Exception (error.getMessage());
						}

					//ERNEUTE RESPONSE CHECK
					String pageBeforeTransSend = seleniumWebDriver.getPageSource();
					try {
						WebUtils.checkSeleniumResponseHasError(pageBeforeTransSend, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception (error.getMessage());
					}

					//ZWISCHENSCHRITT, WENN GERÄTE (MEHRERE HANDYS) GEWÄHLT WERDEN MÜSSEN
					try {
						// findElement throws NoSuchElementException when there is no device-choice
						// step. The catch at its end then skips straight to waiting.
						seleniumWebDriver.findElement(By.xpath("//*[contains(.,'Bitte wählen Sie Ihr Gerät')]"));
						LogInfo.invoke(LogInfo, "[WebSync:ING] "+logTag+"Mit dem vor-selektiertem Gerät weiter machen...");
						boolean hasPreSelected = false;

						List<WebElement> devices = seleniumWebDriver.findElements(By.xpath("//input[@type='radio']"));
						for (int d=1; d <= devices.size(); d++) {
								LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+getSecAuthMeth()+"Device #"+d+": "+
												"isEnabled: "+ devices.get(d-1).isEnabled() +" | isSelected: "+ devices.get(d-1).isSelected());
							// The loop only records whether any radio button is already selected.
							// It also logs each one's enabled and selected state.
							if (devices.get(d-1).isSelected()) {hasPreSelected=true ;}
						}
						//ist kein Gerät vorausgewählt, das erste wählen
						if (!hasPreSelected) {
							// With no device preselected, the first radio button on the page is
							// clicked before continuing.
							seleniumWebDriver.findElements(By.xpath("//input[@type='radio']")).get(0).click();
						}

							try {
								SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "sendButton", "//button[contains(@name,'next')]",
										WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
							} catch (Exception error) {
								isSelfException = true;
								throw new Exception("WebDriver-Fehler: " +ExceptionUtils.getStackTrace(error));
							}
					} catch (NoSuchElementException ignored) {} //keine Geräte-Auswahl vorhanden, weitermachen

					try {	//WARTEN, DASS App authentifiziert hat
						String detectTANformPath = "//*[contains(.,'den Auftrag freigeben')]";
							// Waits up to 10 s for the approval page. A timeout here is wrapped by
							// the catch below as a waiting error.
							wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
							LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"Banking-App als abfragendes 2FA-Sicherheitsverfahren erkannt");
							WebElement waiterCheck = null; //wird nur über die Exception abgefangen
						MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");
						// The first 3-second sleep comes before polling starts. Each round that
						// still finds the approval text sleeps 3 more seconds.
						int rounds = 0; Thread.sleep(3000);
						boolean waitAuthentication = true;
						do {
							// The loop ends as soon as the approval text is gone, which is read as
							// the approval being done.
							try {waiterCheck = seleniumWebDriver.findElement(By.xpath(detectTANformPath));} catch (TimeoutException | NoSuchElementException e) {waitAuthentication = false;}
							if (waitAuthentication) {
								LogInfo.invoke(LogInfo, "[WebSync:ING] "+"Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
									Thread.sleep(3000); rounds++;
							}
							// After the 3-second head start, 79 rounds of 3 seconds add up to 3 +
							// 237 = 240 seconds, which is the 4 minutes named in the message.
							if (rounds >= 79) { //FESTGELEGTE ANZAHL AN RUNDEN
								isSelfException = true;
								throw new Exception("Banking-App Authentifizierung auch nach 4 Minuten nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
							}
						} while (waitAuthentication);
					} catch (Exception error) {
						if (isSelfException) {throw new Exception(error.getMessage());} else {isSelfException = true;}
						throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: "+ ExceptionUtils.getStackTrace(error));
					}
					// The page shown after approval is checked for a bank error before looking for
					// the success text.
					pageResponse = seleniumWebDriver.getPageSource(); //Response auswerten
					try {
						WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception (error.getMessage());
					}
				} catch ( InvocationTargetException error ) { //für Reflection-Invoke von z.B. DialogAskBankingApp
					if (isSelfException) {throw new Exception(error.getMessage());} else {isSelfException = true;}
					// The first entry of the root-cause trace holds the root exception's class
					// name. A cancel in the dialog is recognized by the text
					// OperationCanceledException and reported as cancelled by the user.
					if ( ExceptionUtils.getRootCauseStackTrace(error)[0].contains("OperationCanceledException") ) {
						throw new Exception("Anfrage der Banking-APP-Freigabe vom Benutzer abgebrochen (OperationCanceledException)");
					}
					LogError.invoke(LogError, "[WebSync:ING] "+logTag+"DialogAskBankingApp fehlerhaft:"+ ExceptionUtils.getStackTrace(error) );
					throw new Exception("DialogAskBankingApp fehlerhaft: "+ error.getMessage());
				} catch (Exception error) {   //general catch Exception, DialogAskBankingApp fehlerhaft
					if (isSelfException) {throw new Exception(error.getMessage());} else {isSelfException = true;}
					throw new Exception("Anfrage der Banking-APP-Freigabe vom Benutzer abgebrochen oder DialogAskBankingApp fehlerhaft: "+ ExceptionUtils.getStackTrace(error) );
				} finally {
					// This block is only reached after the screenshot step has set
					// currentSourceToView. The whole screenshot folder, not just the file, is
					// deleted, and only when the path contains "syncWebClient". A failed delete is
					// logged without ending the transfer.
					if (currentSourceToView.contains("syncWebClient")) {//Nur wenn sicher im tmp-Verzeichnis ...
						try {FileUtils.forceDelete(new File(currentSourceToView).getParentFile());} catch (Exception error) {
							LogError.invoke(LogError, "[WebSync:ING] "+logTag+"Löschen der Sichtkontrolle fehlgeschlagen: "+ error.getMessage() );
						}
					}
				}
			} else {
				isSelfException = true;
				throw new Exception("Verifizierungs-Verfahren nicht bekannt (Bitte dem Entwickler im Forum melden)");
			}

			MonitorSetPercent.invoke(MonitorSetPercent, 70);
			String successPinAuthPath = "//*[contains(.,'Ihr Auftrag wurde angenommen')]";
			try {
				// The transfer counts as accepted only if the success text appears within 10
				// seconds. Otherwise the user is told to check online, since the order may still
				// have been executed.
				WebElement successTAN = wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successPinAuthPath)));
				LogDebug.invoke(LogDebug, "[WebSync:ING] "+logTag+"Auftrag wohl erfolgreich, da xpath: "+successPinAuthPath + successTAN );
			} catch (TimeoutException | NoSuchElementException e) {
				isSelfException = true;
				throw new Exception("Erfolgreiche Ausführung des Auftrags konnte nicht bestätigt werden! Bitte online prüfen. (Falls dennoch ausgeführt: Wenn notwendig, bitte dem Entwickler im Forum melden!)" +ExceptionUtils.getStackTrace(e));
			} catch  (Exception error) {
				if (isSelfException) {throw new Exception(error.getMessage());} else {isSelfException = true;}
				throw new Exception("WebDriver-Fehler: " +ExceptionUtils.getStackTrace(error));
			}

			MonitorSetPercent.invoke(MonitorSetPercent, 85);

		} catch (Exception error) {
			// The last layer: messages already flagged pass through unchanged, and anything else
			// is wrapped once with its stack trace.
			if (isSelfException) {throw new Exception(error.getMessage());} else {isSelfException = true;}
			throw new Exception("Exception beim Ausführen des Auftrags: "+ ExceptionUtils.getStackTrace(error));
		}
	}
}
