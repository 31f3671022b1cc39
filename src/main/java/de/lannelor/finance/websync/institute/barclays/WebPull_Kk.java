/*
 * Drives an already logged-in browser session through the bank's credit-card web portal and turns
 * the card's booked transactions into a row list for the caller. It finds the card box for the
 * given account number, switches to its tab if needed, and reads the balance and available amount.
 * It then opens the transaction overview, answers any mobile-TAN prompt through the external
 * dialog class, and sets a date range. If the page reports results, it exports them as an XLSX
 * file and reads that file into semicolon-separated text. Each dated, non-pending row becomes a
 * fixed 20-field entry; the entries are sorted and placed after a header built from the account
 * data. Logging, progress output and TAN entry all go through classes passed in at runtime and are
 * called by reflection.
 */
package de.lannelor.finance.websync.institute.barclays;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds one static method and no fields, so each call works only on the driver and classes it is
 * given.
 */
public class WebPull_Kk {
	
	/**
	 * Über Selenium alle Kontotransaktionsdaten holen
	 * @param seleniumWebDriver der Selenium-WebDriver (= Kontoübersicht nach Login)
	 * @param kontonummer die Kontonummer deren Umsätze geprüft werden sollen
	 * @param fromDateSimple Auszugsdatum von-Bis von-Bereich als String im Format "dd.mm.yyyy"
	 * @param toDateSimple Auszugsdatum von-Bis bis-Bereich als String im Format "dd.mm.yyyy"
	 * @return Liste mit allen Umsätzen
	 * @throws Exception im Fehlerfalle
	 */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String unterkonto, String fromDateSimple, String toDateSimple, final Class<?> externalLogger, final Class<?> externalProgressMonitor, final Class<?> externalDialogInterface) throws Exception {
		// Methoden-Aufrufe für Logger erzeugen
		Method LogInfo            = externalLogger.getMethod("info", new Class[]{String.class});
		// Each logger, monitor and dialog method is looked up by name and signature; getMethod
		// throws NoSuchMethodException before any browser work if a class lacks one. The Method
		// object itself is passed as the call target further down, which only works when these are
		// static methods.
		Method LogWarn            = externalLogger.getMethod("warn", new Class[]{String.class});
		Method LogError           = externalLogger.getMethod("error", new Class[]{String.class});
		Method LogDebug           = externalLogger.getMethod("debug", new Class[]{String.class});
		Method LogTrace           = externalLogger.getMethod("trace", new Class[]{String.class});
		// Methoden-Aufrufe für Progress Monitor erzeugen
		Method MonitorLog 		  = externalProgressMonitor.getMethod("log", new Class[]{String.class});
		// Methoden-Aufrufe für TAN-Dialog erzeugen
		Method DialogAskTan 	  = externalDialogInterface.getMethod("askTAN", new Class[]{String.class, String.class, String.class});

		// Prefix added to every log line so entries from this method can be told apart in a shared
		// log.
		String getLogMethod = "[getTransData] ";
		// Set to true only immediately before throwing an exception whose message is already meant
		// for the user. The outer catch then rethrows just that message instead of adding its own
		// prefix and a stack trace.
		boolean isSelfException = false;
		// Two wait lengths: the 5-second wait is used to probe for optional TAN forms, and the
		// 10-second wait for elements that must appear.
		WebDriverWait wait5 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(5));
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

		// XPaths bzw. Catch-Strings für den Ladebildschirm
		String loaderCatchString = "spinner-loading-overlay show";
		// The exclusion and text values are placeholders passed to the click helper; only the
		// catch string and the XPath describe the loading overlay.
		String loaderExclusion = "DummyExclutionCatchString";	// String Exclusion nicht nötig, sondern dummy Text egal
		String loaderPath = "//div[@class='spinner-loading-overlay show']";
		String loaderText = "DummyLoaderText";
		
		// Every step inside this block throws on failure. Nothing is retried except the TAN loop
		// and the file download, so the session has to be on the account overview page when this
		// method is called.
		try {
			// Prüfe Response des letzten Selenium-Requests
			String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
			// The page right after login is checked first, so an error page there is reported
			// before any element lookups fail in less clear ways.
			try {
				// Prüfe Response des letzten Selenium-Requests auf Fehler
				WebUtils_Kk.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				// Only the helper's message is kept; its stack trace is dropped on purpose,
				// because the flag makes the outer catch pass the text through unchanged.
				isSelfException = true;
				throw new Exception(error.getMessage());
			}

			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Check ob in der Kontoübersicht die Kontonummer enthalten ist ...");

			// Ändere Format von Kontonummer (wie im englischen auf der Webseite benötigt)
			String formatedKontonummer = StringCharUtils.banknumAddSpacesLikeIBAN(kontonummer);
			// Pfad zur entsprechenden Kontokarte (= Übersicht Kartendaten)
			String cardBoxPath = "//div[contains(@class,'single-product-container') or contains(@id,'tabModel')]"
						+"//vc-label[@id='IBANTitleLabel']//label[contains(.,'"+formatedKontonummer+"')]"
						+"//ancestor::div[contains(@class,'dashboard-box')]";
			
			// The account number is reformatted into IBAN-style spaced groups before matching,
			// because the card box's label shows it that way. The XPath climbs from that label to
			// the enclosing dashboard box, which every later balance, tab and link lookup is
			// scoped to.
			LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "checkAccountNr (formated): " + formatedKontonummer);
			try {
				// Waits up to 10 seconds for the card box to appear. A timeout is turned into a
				// user-facing message, since a missing box means either a wrong account number or
				// an unexpected page in between.
				wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(cardBoxPath)));
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "OK - Kontonummer auf der Startseite vorhanden");
			} catch (TimeoutException | NoSuchElementException e) {
				// Exception, wenn Kontonummer nicht in der Seite vorhanden
				isSelfException = true;
				// Message for the user; the timeout cause is not attached.
				throw new Exception("Abbruch: Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
			}

			// Cookie Law schließen
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Barclays] ", "Barclays Bank Ireland PLC Hamburg", "institutlogo-barclaysvisa.png", 
					WebUtils_Kk.COOKIE_DETECT_PATH, WebUtils_Kk.COOKIE_ACCEPT_PATH, WebUtils_Kk.LOADER_CATCHSTRING, WebUtils_Kk.LOADER_EXCLUSIONS, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, externalLogger);
			
			// The cookie banner is dismissed before any clicks, because an overlay could block
			// them.
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Check ob der Karten-Tab gewechselt werden muss...");

			// String Pfad für TabChange (= Tab der Karte)
			String tabPath = cardBoxPath+"//ancestor::div[contains(@id,'tabModel')]";
			// An empty tab ID together with a true active flag means no switch: this is the result
			// when the page has no tabs and the lookup below throws.
			String tabID = "";
			boolean tabIsActive = true;
			try {
				// The tab element is the nearest ancestor of the card box whose id contains
				// 'tabModel'. Its 'tab-id' attribute names the panel that the matching tab button
				// controls through aria-controls.
				tabID = seleniumWebDriver.findElement(By.xpath(tabPath)).getAttribute("tab-id");
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "current tabID: " + tabID);
				String tabClass = seleniumWebDriver.findElement(By.xpath(tabPath)).getAttribute("class");
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "current tabClass: " + tabClass);
				// A tab whose class does not contain 'active' holds a card that is not on screen,
				// so the tab button must be clicked before the box can be read.
				if(!tabClass.contains("active"))
					tabIsActive = false;
			} catch (TimeoutException | NoSuchElementException e) {
				// Exception, wenn die Seite anders aufgebaut ist
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "keine Tab-ID gefunden oder Seite anders");
			}
			try {
				// Clicks only when a tab ID was found and that tab is inactive; for example,
				// tab-id "t2" with class "tab-pane" leads to a click on
				// //button[@aria-controls='t2'].
				if (!StringCharUtils.isNullOrEmptyOrNothing(tabID) && !tabIsActive) {
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "tabButton", "//button[@aria-controls='" + tabID +"']", loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
				}
			} catch (Exception tabChange) {
				isSelfException = true;
				throw new Exception("Tab-Wechsel fehlgeschlagen: " + ExceptionUtils.getStackTrace(tabChange));
			}

			// NaN marks a value not read yet; both reads either set a number or throw, so NaN
			// never reaches the header.
			double amount = Double.NaN;
			double availableAmount = Double.NaN;
			try {
				// XPath indexes start at 1: the first amount label inside the card box is taken as
				// the card balance. The text is first normalized by the helper and then parsed
				// with Double.parseDouble.
				String amountText = seleniumWebDriver.findElement(By.xpath("("+cardBoxPath+"//vc-amount-label//label)[1]")).getText();
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "amountText: " + amountText);
				amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Auslesen des 'Kartensaldo' fehlgeschlagen: " + ExceptionUtils.getStackTrace(error));
			}
			try {
				// The second amount label in the same box is taken as the available amount.
				String availableAmountText = seleniumWebDriver.findElement(By.xpath("("+cardBoxPath+"//vc-amount-label//label)[2]")).getText();
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "availableAmountText: " + availableAmountText);
				availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger));
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Auslesen des 'Verfügbarer Betrag' fehlgeschlagen: " + ExceptionUtils.getStackTrace(error));
			}

			// String Pfad für den Link zur Umsatzübersicht
			String transPagePath = cardBoxPath+"//a[@id='TransactionOverviewMenuLabel-btn-box']";
			// The link to the transaction overview is looked up inside the card box, so the
			// overview that opens belongs to the chosen card and not to another card on the
			// dashboard.
			LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transPagePath: " + transPagePath);

			// findElement throws NoSuchElementException when the link is missing. That exception
			// is handled by the catch below, which logs the whole page source at trace level for
			// diagnosis.
			WebElement transPageLink;
			try {
				transPageLink = seleniumWebDriver.findElement(By.xpath(transPagePath));
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "transPageLink: " + transPageLink);
				
				// Link anklicken, dabei ist eventuelle ladebildschirm zu warten...
				try {
					// Clicks the link and waits for the loading overlay to go away before the page
					// is checked.
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "transPageLink", transPagePath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
				
				// Prüfe Response des letzten Selenium-Requests (= Zwischenschritt)
				pageAfterLoginResponse = seleniumWebDriver.getPageSource();
				try {
					// Prüfe Response des letzten Selenium-Requests auf Fehler
					WebUtils_Kk.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}				
			} catch (TimeoutException | NoSuchElementException e) {
				// Exception, wenn die Seite anders aufgebaut ist
				isSelfException = true;
				// The page source is fetched only for the trace log, so the cause of the missing
				// link can be seen later.
				String transPageXML = seleniumWebDriver.getPageSource();
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod +"transPageXML (Seite): \n" + transPageXML);
				throw new Exception("Link von Umsatzübersicht kann nicht gefunden werden. Vermutlich unbekannte Meldung auf der Homepage. "+
									"Bitte im Online-Banking prüfen, ansonsten im Forum melden.\n" + ExceptionUtils.getStackTrace(e));
			}			

			// Cookie Law schließen
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Barclays] ", "Barclays Bank Ireland PLC Hamburg", "institutlogo-barclaysvisa.png", 
					WebUtils_Kk.COOKIE_DETECT_PATH, WebUtils_Kk.COOKIE_ACCEPT_PATH, WebUtils_Kk.LOADER_CATCHSTRING, WebUtils_Kk.LOADER_EXCLUSIONS, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, externalLogger);

			// Nun 2fa?
			
			String tanArt = "mobileTAN";
			
			// XPaths for the mobile-TAN popup: the OTP box that shows the prompt is there, the
			// instruction label (any of three ids), the code input and the confirm button.
			String detectTANformPath = "//vc-otp-box[@id='TransactionViewOTP']";
			String secTextPath = "//vc-label[@vb-id='CheckOTPInstruction' or @vb-id='SmsSentLabel'or @vb-id='MobileNumberLabel' or @id='CheckOTPInstruction' or @id='SmsSentLabel'or @id='MobileNumberLabel']";
			String tanInputPath = "//input[@id='OTPPassword-Full-field']";
			String submitTanPath = "//vc-button-group[@id='OtpModalButtonGroup']//button[@id='btn-NextButton']";	
			// Drives the TAN loop: it stays true while the TAN form is still present after a
			// submit.
			boolean retryInput = false;

			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");

			// A TimeoutException from the first 5-second probe jumps straight to the catch at the
			// end, meaning no TAN is requested here and the flow goes on. The probe runs while the
			// log string is being built.
			try {
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: " + wait5.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
				// One pass per TAN entry. The loop repeats whenever the form is present again
				// after submitting, for example after a rejected code, and it has no fixed limit
				// on passes.
				do {
					// The first matching instruction label is shown to the user in the TAN dialog
					// so they know which code to enter.
					String secText = seleniumWebDriver.findElement(By.xpath("("+secTextPath+")[1]")).getText().trim();
					String userTanInput = null;
					try {
						// The dialog receives the TAN type, the instruction text and a logo file
						// name, and it returns the code as a String.
						userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, "institutlogo-barclaysvisa.png");
					} catch (InvocationTargetException error) {
						isSelfException = true;
						// A cancel in the dialog is recognized by the cause's text containing
						// 'OperationCanceledException' and becomes a user abort message. Any other
						// cause is logged with its stack trace and reported as a dialog failure.
						if(!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
							throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
						} else {
							LogError.invoke(LogError, "[WebSync:Barclays] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error)); 
							throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
						}
					}
					
					// The code is typed into the input after a click that moves focus to the
					// field.
					WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod +"tanInput: " + tanInput);
					// Focus auf TAN-Feld und Eckdaten für diese eintragen
					tanInput.click();
					tanInput.sendKeys(userTanInput);		
					
					// TAN-Weiter-Button anklicken, dabei ist eventuelle ladebildschirm zu warten...
					try {
						// The confirm click waits for the loading overlay, as the other clicks do.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN", submitTanPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}	

					// A fixed one-second pause before the page source is read, which gives the
					// page time to show a possible error after the TAN is submitted.
					Thread.sleep(1000);
					
					// Prüfe Response des letzten Selenium-Requests nach dem 2fa Prozess
					String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource();
					try {
						// Prüfe Response des letzten Selenium-Requests auf Fehler
						WebUtils_Kk.checkSeleniumResponseHasError(pageAfter2FLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
					
					// Prüfen ob das TAN-Formular erneut erscheint
					try {
						// If the form is still found within 5 seconds, another pass asks for a new
						// code. A timeout here ends the loop normally.
						wait5.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
						retryInput = true;
					} catch (TimeoutException noSecondSec) {
						// -> Abbruch bedeutet dann, dass kein Feld mehr vorhanden ist..
						retryInput = false;
					}					
				} while(retryInput);				
			} catch (TimeoutException noSecondSec) {
				// Exception, wenn kein TAN-Formular gefunden wurde
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + noSecondSec.getMessage());
			}
			
			// ZEITRAUM-Auswahl ermitteln und auswählen ...
			String selectPath = "//select[contains(@id,'DateRangeSelector')]";
			// The last option whose text contains 'Zeitraum' or 'Select Date Range' is chosen in
			// either page language; it is the entry that enables the start and end date fields.
			String selectOptionPath = "(//select[contains(@id,'DateRangeSelector')]//option[contains(.,'Zeitraum') or contains(.,'Select Date Range')])[last()]";
			// Waits up to 10 seconds for the range selector. A timeout here is not flagged, so it
			// reaches the caller with the generic prefix and a stack trace.
			wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(selectPath)));
			Select periodSelect = new Select(seleniumWebDriver.findElement(By.xpath(selectPath)));
			// Scroll (mit JavaScriptExecutor) zur Auswahl...
			JavascriptExecutor jsExecutor = (JavascriptExecutor) seleniumWebDriver;
			// The option is scrolled into view through JavaScript before it is selected by its
			// visible text, which is read from the same element so both always match.
			WebElement selectOption = seleniumWebDriver.findElement(By.xpath(selectOptionPath));
			String selectOptionText = selectOption.getText().trim();
			// "arguments[0]" ist die Referenz an das Webelement
			jsExecutor.executeScript("arguments[0].scrollIntoView(true);", selectOption); 
			periodSelect.selectByVisibleText(selectOptionText);

			// Warten bis der Ladebildschirm fertig ist
			SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, true, externalLogger);

			// Cookie Law aber auch bei einem Reload immer und immer wieder möglich ... ZUR SICHERHEIT NOCHMAL ALLES CLOSEN!
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Barclays] ", "Barclays Bank Ireland PLC Hamburg", "institutlogo-barclaysvisa.png", 
					WebUtils_Kk.COOKIE_DETECT_PATH, WebUtils_Kk.COOKIE_ACCEPT_PATH, WebUtils_Kk.LOADER_CATCHSTRING, WebUtils_Kk.LOADER_EXCLUSIONS, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, externalLogger);
				
			// Buttons und Elementpfade über XPATH ermitteln über die direkt von/bis Datum eintragen ...
			String dateNowSimple = null;
			// An empty end date is replaced by today's date in dd.MM.yyyy. toDateSimple is
			// overwritten as well, so the search form and the header built at the end get the same
			// end date.
			if (!StringCharUtils.isNullOrEmptyOrNothing(toDateSimple)) {
				dateNowSimple = toDateSimple;
			} else {
				// Datum jetzt als Simple Date erzeugen (dd.mm.yyyy)
				dateNowSimple = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
				toDateSimple = dateNowSimple;
			}
			try {
				String fromInputPath = "//input[contains(@id,'StartDate')]";
				String toInputPath = "//input[contains(@id,'EndDate')]";
				String filterButtonPath = "//button[@id='btn-NextButton']";
				// The helper fills the start and end date inputs and clicks the filter button. It
				// returns the driver, which replaces the local reference for all later steps.
				seleniumWebDriver = SeleniumUtils.fillDateRangeSearchFields(seleniumWebDriver, getLogMethod, "Barclays Bank Ireland PLC Hamburg", "institutlogo-barclaysvisa.png", fromDateSimple, toDateSimple, fromInputPath, toInputPath, filterButtonPath, false, WebUtils_Kk.LOADER_CATCHSTRING, WebUtils_Kk.LOADER_EXCLUSIONS, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception searchError) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(searchError));
			}

			// Prüfe Response des letzten Selenium-Requests (= Zwischenschritt)
			pageAfterLoginResponse = seleniumWebDriver.getPageSource();
			// The filtered page is checked for portal errors before a second TAN prompt is looked
			// for.
			try {
				// Prüfe Response des letzten Selenium-Requests auf Fehler
				WebUtils_Kk.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}				

			// Nun 2fa?
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
			
			// After filtering, a TAN may be requested once more. This second check submits exactly
			// one code with no retry loop, and it also treats a missing element as 'no TAN
			// requested'.
			try {
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: " + wait5.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");

				try {
					// The dialog call, the input lookup and the typing sit in one try block, so
					// any failure there, including a user cancel, is rewrapped as a TAN-input
					// WebDriver error.
					String secText = seleniumWebDriver.findElement(By.xpath("("+secTextPath+")[1]")).getText().trim();
					String userTanInput = null;
					try {
						userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, "institutlogo-barclaysvisa.png");
					} catch (InvocationTargetException error) {
						isSelfException = true;
						if(!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
							throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
						} else {
							LogError.invoke(LogError, "[WebSync:Barclays] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error)); 
							throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
						}
					}
					
					WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod +"tanInput: " + tanInput);
					// Focus auf TAN-Feld und Eckdaten für diese eintragen
					tanInput.click();
					tanInput.sendKeys(userTanInput);					
				} catch (Exception tanInputError) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler (Tan-Eingabe): " + ExceptionUtils.getStackTrace(tanInputError));
				}

				// TAN-Weiter-Button anklicken, dabei ist eventuelle ladebildschirm zu warten...
				try {
					// Submits the code and waits for the loader; the page is then checked for
					// errors once, without polling for the form again.
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN", submitTanPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}	

				// Prüfe Response des letzten Selenium-Requests nach dem 2fa Prozess
				String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource();
				try {
					// Prüfe Response des letzten Selenium-Requests auf Fehler
					WebUtils_Kk.checkSeleniumResponseHasError(pageAfter2FLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
			} catch (TimeoutException | NoSuchElementException e) {
				// Exception, wenn kein TAN-Formular gefunden wurde
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + e.getMessage());
			}
					
			// Kontoauszug bauen
			String transData = 	"Automatisch generierter Kontoauszug für ein Konto der Barclays Bank Ireland PLC Hamburg\n\n\n"+
								"Datum des Auszugs:;" + (new Date()) + "\n"+
								"Kontonummer:;" + kontonummer + "\n"+
								"Kontostand:;" + amount + "\n"+
								"Verfügbarer Betrag:;" + availableAmount + "\n";
			// Per Default keine neuen Transaktionen ...
			boolean haveNewTrans = false;
			// Abfragen ob die Meldung "Leider keine Treffer..." vorhanden ist --> Dann KEINE Transaktionen...
			try {
				// findElement throws rather than returning null when the 'no results' label is
				// missing. So the catch block below is the branch that marks the period as having
				// transactions, and the null check always passes.
				if(seleniumWebDriver.findElement(By.xpath("//label[contains(.,'Leider keine Treffer') or contains(.,'No results found')]")) != null) {
					// Explizit "Keine Transaktionen vorhanden" eintragen
					transData += 	"\nDatum;Beschreibung;Betrag EUR\n" + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
				}
			} catch (Exception waiterror) {
				// Reaching this catch is the normal case when bookings exist: it turns on the
				// export and download steps.
				haveNewTrans = true;
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] xpath //label[contains(.,'Leider keine Treffer') or contains(.,'No results found')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
			}
			// Kein Downlaod per Default
			File downloadedFile = null;
			
			// Variable für Kontoauszugstext
			String doctext = null;
			// Stays empty when nothing was downloaded; it is only used in log text.
			String doctype = "";
			
			// Cache Lokal (per default immer nur für Developement)
			boolean localTest = false;
			if (localTest) {
				haveNewTrans = true;
				String docFixTempFilePath = "/Users/localuser/Desktop/Kontoauszug.xlsx";
				downloadedFile = new File(docFixTempFilePath);
			}
			
			// Wenn Transaktionen vorhanden oder lokaler Test...
			if(haveNewTrans || localTest) {
				boolean downloadedFileIsFalse = false;
				// Counts download attempts, starting at 1; it goes up by one for each file
				// rejected by its extension.
				int downloadCount = 1;
				do {
					// und wenn NICHT als lokaler CACHE ...
					if(!localTest) {
						// Dokument downloaden...
						// Erst den "Exportieren" Button drücken (// button[@aria-label='Export document'])
						String downloadDocumentPath = "//button[@aria-label='Export document']";
						// Serves only as an existence check: findElement throws if the export
						// button is missing. The page is then scrolled to the top so the button
						// can be clicked.
						seleniumWebDriver.findElement(By.xpath(downloadDocumentPath));
						JavascriptExecutor jse = (JavascriptExecutor)seleniumWebDriver;
				       	jse.executeScript("scroll(0, 0);");

				       	// Export Button anklicken, dabei ist ladebildschirm zu warten...
						try {
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadDocumentButton", downloadDocumentPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}						
						
						// Excel Button anklicken
						String downloadButtonPath = "//button[@id='btn-btnExcel']";
						// The XLSX button appears after the export menu opens; it is scrolled into
						// view before the click.
						WebElement downloadButton = seleniumWebDriver.findElement(By.xpath(downloadButtonPath));
						jse = (JavascriptExecutor)seleniumWebDriver;
				       	jse.executeScript("arguments[0].scrollIntoView(true);", downloadButton); 
				       	
						// Export Button (den real ausklappenden) anklicken, dabei ist ladebildschirm zu warten...
						try {
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadExcelButton", downloadButtonPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}
						
						// Nun noch warten, bis der Download fertig ist ...
						LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod +"Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
						// Counts the outer polling rounds, each at least 500 ms apart. The round
						// limit caps the time spent waiting for an unfinished download.
						int downloadRounds = 0;
						do {
							Thread.sleep(500);
							int waiter = 0;
							do {
								// This takes the newest file in the directory named by the system
								// property selenium.downloads.path, which must be set. It polls
								// once a second for up to 30 tries. The outer loop repeats while
								// that file still has the .crdownload in-progress suffix, at most
								// 60 times.
								downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
								// With no file found yet, waits one second and counts the try, so
								// an empty download folder is polled for about 30 seconds.
								if(downloadedFile == null) {
									Thread.sleep(1000);
									waiter += 1;
								}
							} while((downloadedFile == null) && waiter < 30);
							// After the inner loop, either no file was found in time or the found
							// file is gone. The message names both system paths, because download
							// folders are sometimes blocked from the outside.
							if((downloadedFile == null) || (!downloadedFile.exists())) {
								isSelfException = true;
								throw new Exception("Download eines Kontoauszuges nicht erfolgreich! (" + "=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für"+
										" die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
							}
						} while(downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60);
						// Still having the in-progress suffix after the last round means the
						// download never finished.
						if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
					}
					
					// Reached with a file that exists and has a final name, or in the local-file
					// case.
					LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod +"downloaded file: " + downloadedFile.getAbsolutePath());
	
					// Dateityp des heruntergeladenen Dokuments ermitteln
					doctype = downloadedFile.getAbsolutePath().substring(downloadedFile.getAbsolutePath().lastIndexOf(".") + 1).toUpperCase();
					// Text, HTML, ASP and JS files are taken as an error page saved instead of the
					// export. Such a file is deleted and the export is repeated.
					if(doctype.toLowerCase().equals("txt") || doctype.toLowerCase().equals("htm") || doctype.toLowerCase().equals("html") || doctype.toLowerCase().equals("asp") || doctype.toLowerCase().equals("js")) {
						// Wenn ein vergebanes / kaputtes / komisches file runtergeladen wurde, dann es nochmal versuchen ...
						LogWarn.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod +"wrong downloaded file: " + downloadedFile.getAbsolutePath() + " / Falscher Dateityp, versuche es nochmals ...");
						if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
						downloadCount++;
						downloadedFileIsFalse = true;
					} else {
						// Alles Ok...
						downloadedFileIsFalse = false;
					}

					// The count starts at 1 and rises only on a rejected file, so the third
					// rejected file brings it to 4 and stops the loop; the export is tried at most
					// three times.
					if(downloadCount >= 4) {
						// Nur 3 maliger Versuch, wenn dann Abbruch
						isSelfException = true;
						throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
					}
				} while (downloadedFileIsFalse);
				
				// XLSX-Datei auf dem Dateisystem lesen
				FileInputStream fis = new FileInputStream(downloadedFile);
		
				// Finding the workbook instance for XLSX file
				XSSFWorkbook workbook = new XSSFWorkbook (fis);
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "[workbook "+doctype+"-FILE]: " + workbook);
				
				// Einlesen der Datei
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Erzeuge einen Kontoauszug aus dem " + doctype + "-Dokument ...");
		
				try {
					// Creating instance of worksheet at index 0, Das Excel Worksheet lesen
					XSSFSheet sheet = workbook.getSheetAt(0);
					
					// Iterator über den Abschnitt
					Iterator<Row> rowIt = sheet.iterator();
		
					// The sheet is flattened row by row into text with ';' after each cell and
					// '\n' after each row, which is the same shape as the default text so the same
					// parser handles both.
					doctext = "";
		            while (rowIt.hasNext()) 
		            {
		                Row row = rowIt.next();
		                // Cells are read by column index, so an empty or missing cell still
		                // leaves its ";" behind. The fixed column indexes used when parsing
		                // rely on every column being present in each transaction row.
		                for (int c = 0; c < row.getLastCellNum(); c++) {
		                	// CREATE_NULL_AS_BLANK gives a blank cell instead of null for a gap,
		                	// so toString always works and adds an empty field.
		                	Cell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
		                	doctext += cell.toString() + ";";
		                }
		                doctext += "\n";
		            }
					workbook.close();
					fis.close();
					
				} catch (Exception error) {
					// Any POI read error is wrapped with its stack trace for the log.
					isSelfException = true;
					throw new Exception("Beim Lesen der hat es Fehler gegeben (siehe Log)\n"
							+"Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
				}				
				
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "getDataExport: soeben abgeholte und ausgelesene "+doctype+"-Rechnung (text): \n" + doctext);
				if(!localTest) {
					LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "deleting downloaded transactions-file ...");
					// The downloaded statement is deleted right after reading, so the transaction
					// file does not stay in the download folder.
					FileSysUtils.forceDeleteTarget(downloadedFile);							// Datei löschen damit kein weiterer zugriff vorhanden ist ...
				}	
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "fileResponse: \n\n====================== BEGIN DATA ======================\n" + doctext  + "\n======================= END DATA =======================\n");			
				
				// Transaktionsdaten übernehmen
				transData = doctext;
			}
			
			// Logs the text that is about to be parsed, whichever source it came from.
			LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transData: \n\n====================== BEGIN DATA ======================\n" + transData  + "\n======================= END DATA =======================\n");

			// Alle Daten als String-Array mit 2 Einträgen:
			// [0] --> Kontoauszug als String
			// [1] --> Betrag als String
			String[] dataResponse = new String[2];
			dataResponse[0] = doctext;
			dataResponse[1] = Double.toString(amount);
			// Double quotes in the text are escaped first, then the text is split into rows and
			// fields using '"' as the quote character and ';' as the separator.
			String[][] matrixArrayData = StringCharUtils.data2matrixArray(transData.replace("\"", "\\\""), '\"', ';', externalLogger);

			// RAW Array initialisieren
			ArrayList transactionDataList = new ArrayList();
			// Index of the entry being filled in transactionDataList; it rises only after a row
			// has all 20 fields, so it always equals the list size before the next add.
			int arrayRowCount = 0;

			// Counts rows that are skipped as pending; the total is reported after the loop.
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Auslesen des " + doctype + "-Kontoauszugs im Zeitraum ...");

			// Init für die ungebuchten Transaktionen
			int unbookedTransCount = 0;
			
			// Array-RAW-Response nun erstmal auf "zweite Zelle nicht leer und ein Datum" prüfen ...
			for (int i = 0; i < matrixArrayData.length; i++) {
				// Decides whether a row is a transaction row. Rows without data or with an empty
				// second column are skipped, and the second column must then hold a date of
				// dot-separated numbers.
				try {
					// Zeilen auslassen, wenn matrixArrayData Feld nicht vorhanden oder zweite Zelle leer
					if (matrixArrayData[i] == null || StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1])) {
						continue;
					} else {
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
						// The date column must split on '.' into at least three parts that each
						// parse as numbers. For example, '12.03.2024' passes, a header such as
						// 'Buchungsdatum' fails with NumberFormatException, and '12.03' fails with
						// an index error; both failures skip the row.
						String[] checkColumn = matrixArrayData[i][1].split("\\.");
						float testnumber = Float.parseFloat(checkColumn[0]);
						testnumber = Float.parseFloat(checkColumn[1]);
						testnumber = Float.parseFloat(checkColumn[2]);
					}
				} catch (NumberFormatException e) {
					// Wenn diese Column NICHT AUFGEHT IN FLOAT DANN NICHT ALS UMSATZDATENZEILE!
					continue;
				} catch (ArrayIndexOutOfBoundsException e) {
					// Zeilen auslassen, wenn die Datumsspalte nicht vollständig ist
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + e.toString());
					// An incomplete date is logged at trace level before the row is skipped,
					// unlike a non-numeric value.
					continue;
				}

				// Und wenn in Spalte 7 "vorgemerkte" Transaktion steht ... ausfiltern!
				if(!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][6]) &&
						((matrixArrayData[i][6].toLowerCase().contains("vorgemerkt")))) {

					// A row whose seventh column contains 'vorgemerkt' is pending: it is only
					// counted here and is not added to the result.
					LogDebug.invoke(LogDebug, "[WebSync:Barclays] Umsatzzeile beinhaltet einen 'vorgemerkten' Umsatz und wird ausgelassen!");
					unbookedTransCount++;
				} else {
					// Aktuelle Zeile gültig für eine Umsatzdatenzeile...
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
					// Umsatzzeilen parsen
					try {
						// Each accepted row becomes a list with 20 fields in a fixed order, index
						// 0 to 19, which the sorting and header helpers below depend on.
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "Zeile der " + doctype + "-Kontoübersicht die nun verarbeitet wird: " + Arrays.toString(matrixArrayData[i]));
						transactionDataList.add(new ArrayList());	// neue Zeile im RAW-Array
						
						// 1) Buchungstag (= Ausführungsdatum!)
						String[] arraydatum = matrixArrayData[i][1].split("\\.");
						((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2],10), Integer.parseInt(arraydatum[1],10)-1, Integer.parseInt(arraydatum[0],10)));
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][0]" + "  hat nun folgenden Inhalt: (" + "Datum" + ")               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
						// 2) Wertstellung / Valuta (Fallback auf Buchungstag)
						String[] arrayvaluta;
						// Column 2 holds the value date; when it is empty, the booking date is
						// used again so the value date is never missing.
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][2])) {
							arrayvaluta = matrixArrayData[i][2].split("\\.");
						} else {
							arrayvaluta = matrixArrayData[i][1].split("\\.");
						}
						
						((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2],10), Integer.parseInt(arrayvaluta[1],10)-1, Integer.parseInt(arrayvaluta[0],10)));
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][1]" + "  hat nun folgenden Inhalt: (" + "Valuta" + ")              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
						// 3) Betrag (ohne "+" als Ausgabe gewertet)
						Double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][3].replaceAll("-",""), externalLogger));
						if (!StringCharUtils.shrinkString(matrixArrayData[i][3]).contains("+")) betrag = betrag * -1;
						((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][2]" + "  hat nun folgenden Inhalt: (" + "Betrag" + ")              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
						// 4) Saldo - nicht vorhanden
						((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][3]" + "  hat nun folgenden Inhalt: (" + "Saldo" + ")               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
						// 5) Waehrung
						((ArrayList) transactionDataList.get(arrayRowCount)).add("EUR");	// [4] Currency
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][4]" + "  hat nun folgenden Inhalt: (" + "Währung" + ")             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
						// 6) Umsatzart
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][5]);
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][5]" + "  hat nun folgenden Inhalt: (" + "Umsatzart" + ")           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
						// 7) Verwendungszweck
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][4])) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][4]));
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][6]" + "  hat nun folgenden Inhalt: (" + "Verwendungszweck"   + ")    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
						// 8) IBAN (Bei Kreditkarte Auszug leider nicht verfügbar)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [7] IBAN
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][7]" + "  hat nun folgenden Inhalt: (" + "IBAN" + ")                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
						// 9) BIC (Bei Kreditkarte Auszug leider nicht verfügbar)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [8] BIC
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][8]" + "  hat nun folgenden Inhalt: (" + "BIC" + ")                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
						// 10) Name zahlungsbeteiligter (Gegenkonto Name, bei Kreditkarte Auszug leider nicht verfügbar)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [9] Name
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][9]" + "  hat nun folgenden Inhalt: (" + "Gegenkonto-Name" + ")     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
						// 11) Kontonummer Zahlungsbeteiligter (Gegenkonto, bei Kreditkarte Auszug leider nicht verfügbar)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [10] Gegenkonto
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][10]" + " hat nun folgenden Inhalt: (" + "Gegenkonto-Nummer" + ")   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
						// 12) BLZ Zahlungsbeteiligter (bei Kreditkarte Auszug leider nicht verfügbar)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [11] Gegenkonto BLZ
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][11]" + " hat nun folgenden Inhalt: (" + "Gegenkonto-BLZ" + ")      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
						// 13) Kommentar in Buchungstext-Spalte
						String kommentarText = "";
						// Columns 7 to 13 are read without a length check, so a transaction row
						// with fewer than 14 fields causes an index error. That error is rethrown
						// below as a parse failure and ends the whole call.
						String originalAmount = StringCharUtils.shrinkString(matrixArrayData[i][8]);
						String land 		 = StringCharUtils.shrinkString(matrixArrayData[i][10]);
						String cardOwner 	 = StringCharUtils.shrinkString(matrixArrayData[i][11]);
						String cardNumber 	 = StringCharUtils.shrinkString(matrixArrayData[i][7]);
						String cardType 	 = StringCharUtils.shrinkString(matrixArrayData[i][12]);
						String payType 		 = StringCharUtils.shrinkString(matrixArrayData[i][13]);
						// Kommentar aus mehreren Inputs generieren...
						if(!StringCharUtils.isNullOrEmptyOrNothing(originalAmount) && !originalAmount.contains("€")) {
							kommentarText = "Originalbetrag: " + originalAmount;
							if(!StringCharUtils.isNullOrEmptyOrNothing(land))
								kommentarText += " (Land: " + land + ")";
						}
						// The card holder starts a new block, set off from earlier text by a blank
						// line.
						if(!StringCharUtils.isNullOrEmptyOrNothing(cardOwner)) {
							if(!StringCharUtils.isNullOrEmptyOrNothing(kommentarText))
								kommentarText += "\n\n";
							kommentarText += "Karteninhaber(in): " + cardOwner;
						}
						if(!StringCharUtils.isNullOrEmptyOrNothing(cardNumber)) {
							// When the comment has only the original amount, the card number is
							// set off by a blank line. After a card holder line it follows with a
							// single newline, and at the very start it begins with a newline.
							if(!StringCharUtils.isNullOrEmptyOrNothing(originalAmount) && StringCharUtils.isNullOrEmptyOrNothing(cardOwner))
								kommentarText += "\n\n";	// Die Bedingung stellt sicher, dass eine Lücke ist wenn NICHT schon OriginalAmount und DANN Karteninhaber da davor waren
							else
								kommentarText += "\n";
							kommentarText += "Kartennummer: " + cardNumber;
							// The card type is added in brackets after the card number only when
							// present.
							if(!StringCharUtils.isNullOrEmptyOrNothing(cardType))
								kommentarText += " (" + cardType + ")";
						}
						// The contactless payment note is added only for negative amounts;
						// checking for '-' in the amount's text matches the sign set above, so
						// credits never get this note.
						if(!StringCharUtils.isNullOrEmptyOrNothing(payType) && String.valueOf(betrag).contains("-")) {
							// Bei Payment nur MIT Betrag, also sprich Ausgabe!
							if(!StringCharUtils.isNullOrEmptyOrNothing(kommentarText))
								kommentarText += "\n\n";
							kommentarText += "Kontaktlose Bezahlung: " + payType;
						}
						((ArrayList) transactionDataList.get(arrayRowCount)).add(kommentarText);
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][12]" + " hat nun folgenden Inhalt: (" + "Kommentar" + ")           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
						// 14) Primanotakennzeichen (nicht vorhanden)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [svWert] Primanotakennzeichen
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][13]" + " hat nun folgenden Inhalt: (" + "Primanotakennzeichen" + "): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
						// 15) Kunden Referenz
						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][0]));
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][14]" + " hat nun folgenden Inhalt: (" + "Kundenreferenz"    + ")      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
						// 16) EndToEnd Referenz (Feld immer leer bei Kreditkartentransaktionen)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [svWert] endToEndReference
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][15]" + " hat nun folgenden Inhalt: (" + "EndToEnd-Referenz"  + ")   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
						// 17) Mandats-Referenz (Feld immer leer bei Kreditkartentransaktionen)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [svWert] MandatsREference
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][16]" + " hat nun folgenden Inhalt: (" + "Mandatsreferenz"    + ")     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
						// 18) Transaktions-ID (nicht vorhanden)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());	// [svWert] Transaction-ID						
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][17]" + " hat nun folgenden Inhalt: (" + "Transaktions-ID"    + ")     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
						// 19) Zeilennummer im Original-Auszug entspricht i + 1
						((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i+1));	// [svWert] Zeilennummer-Auszug						
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][18]" + " hat nun folgenden Inhalt: (" + "Zeilennummer-Auszug" + ") : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
						// 20) vorhanden? Marker
						((ArrayList) transactionDataList.get(arrayRowCount)).add(Boolean.FALSE);	// [svWert] vorhanden? Marker						
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "transactionDataList["+arrayRowCount+"][19]" + " hat nun folgenden Inhalt: (" + "vorhanden? Marker" + ")   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
						
						// Auf den nächste Eintrag (-Feld) ...
						arrayRowCount++;
					} catch (Exception error) {
						// One bad accepted row stops the whole call instead of being skipped, so a
						// partial statement is never returned.
						isSelfException = true;
						throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array"+
							" - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
					}
				}
			}

			// Nun die Log-Ausgaben zu den ungebuchten Transaktionen
			LogInfo.invoke(LogInfo, "[WebSync:Barclays] " + getLogMethod + "Anzahl an ungebuchten Transaktionen die nicht übernommen wurden: " + unbookedTransCount);
			// The progress monitor gets a note only when at least one pending row was skipped,
			// with the singular wording for exactly one.
			String logMessageUnbooked = "";
			if(unbookedTransCount == 1) {
				logMessageUnbooked = "Info: Es wurde 'eine' vorgemerkte Transaktion (noch) nicht in den Kontoauszug übernommen";
				MonitorLog.invoke(MonitorLog, logMessageUnbooked);
			} else if(unbookedTransCount > 1) {
				logMessageUnbooked = "Info: Es wurden '" + unbookedTransCount + "' vorgemerkte Transaktionen (noch) nicht in den Kontoauszug übernommen";
				MonitorLog.invoke(MonitorLog, logMessageUnbooked);
			}
			
			// Sortiere die Einträge
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "needTransPurpFusion", externalLogger, externalProgressMonitor);

			// Header Daten erzeugen
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("Barclays", kontonummer, amount, availableAmount, 0.0, fromDateSimple, toDateSimple);

			// Sortierte und gebaute Transaktionsliste anhängen
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);
			
			// Returns the header entries followed by the sorted transactions; with no bookings,
			// only the header is returned.
			return sortetBankArrayListAndData;
		} catch (Exception error) {
			// Messages the method wrote itself are passed on unchanged. Anything unexpected, such
			// as a Selenium timeout or a reflection error, gets a generic prefix and the full
			// stack trace.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}	
	
}
