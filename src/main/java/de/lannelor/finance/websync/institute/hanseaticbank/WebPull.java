/*
 * Scrapes one Hanseatic Bank account through a Selenium session that is expected to be on the
 * bank's account overview, and returns a header list followed by sorted transaction rows.
 * getTransData first clicks away bank notice dialogs and checks that the account number is listed.
 * It then reads the current and available balance from the account page, opens the account detail
 * page, and loads older entries if needed, passing a second-factor prompt when one appears. Each
 * transaction block is turned into a semicolon-separated line. That text is parsed back into a
 * matrix, rows starting with a dotted date become 20-element lists, and StatementWorker sorts them
 * and adds the header.
 */
package de.lannelor.finance.websync.institute.hanseaticbank;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds only the static scraping routine; there is no instance state, so every piece of context
 * travels through the method parameters.
 */
public class WebPull {

	/**
	 * Returns the list from StatementWorker.createBankArrayListHeader with the sorted transaction
	 * rows appended. fromDateSimple must be in dd.MM.yyyy form, because it is parsed with that
	 * pattern and a ParseException ends the run. Logger, progress monitor and dialog classes are
	 * reached only by reflection, so they need public methods with the exact names and String
	 * parameters looked up below. Every failure is rethrown as a plain Exception: the message
	 * alone when this method raised it, otherwise a message plus the full stack trace.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String unterkonto, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// All six lookups run before any page work, so a callback class missing one of these
		// signatures fails at once with NoSuchMethodException, which is not inside the try and
		// therefore propagates unwrapped.
		final java.lang.reflect.Method LogInfo = externalLogger.getMethod("info", new Class[] {String.class });
		final java.lang.reflect.Method LogWarn = externalLogger.getMethod("warn", new Class[] {String.class });
		final java.lang.reflect.Method LogDebug = externalLogger.getMethod("debug", new Class[] {String.class });
		final java.lang.reflect.Method LogTrace = externalLogger.getMethod("trace", new Class[] {String.class });
		final java.lang.reflect.Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[] {String.class, String.class });
		final java.lang.reflect.Method MonitorLog = externalProgressMonitor.getMethod("log", new Class[] {String.class });

		// Prefix put in front of most log lines, so entries from this routine can be told apart
		// from those of other steps.
		String getLogMethod = "[getTransData] ";
		// Set just before each exception this method creates itself. The outer catch uses it to
		// pass such messages on unchanged, while unexpected Selenium or parsing errors are wrapped
		// with their stack trace.
		boolean isSelfException = false;


		// A one-second wait, used wherever absence is the normal case: no notice dialog, no close
		// button, or a missing account link. Keeping it short means these negative checks cost
		// about a second each.
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		
		try {
			try {
				// A notice is any centered modal. Its title supplies the text, and its close
				// button is searched for only inside that modal.
				String detectPath = "//div[contains(@class,'modal-dialog-centered')]";
				String messagePath = detectPath + "//*[@class='modal-title']";
				String closePath = detectPath + "//button[contains(@class,'close')]";
				boolean hasAbortButton = false;
				// close bank notices one after another until no more dialog is shown
				do {
					LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] Prüfen ob etwas bestätigt werden muss...");
					// Once no further modal shows up within a second, the TimeoutException escapes
					// the loop and is caught below as "no notice". This is how the loop ends after
					// the last notice has been closed.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPath)));
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
					
					String formWarnText = "";
					
					List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath));
					for (WebElement headline : allHeadlines) {
						String headlinetext = headline.getText();
						// Titles are joined with a trailing space each, so two notices "A" and "B"
						// give "A B " before the trim used in the messages.
						formWarnText = formWarnText + StringCharUtils.formMessageText("[WebSync:HanseaticBank] ", headlinetext, externalLogger) + " ";
					}

					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "warnText: " + formWarnText);

					// A notice whose title contains "Freigabeverfahren verwalten" is skipped
					// silently. Any other notice first shows the user a warning dialog with the
					// bank's logo image name, and the method then still tries to close it.
					if (!formWarnText.contains("Freigabeverfahren verwalten")) {
						DialogWarn.invoke(DialogWarn, "Meldung der Hanseatic Bank:\n\n\n" + formWarnText.trim() + "\n\nBitte melden Sie sich am Online-Banking unter\n" + "https://meine.hanseaticbank.de/de/register/sign-in" + "\nan und bestätigen Sie diese Meldung(en)." , "institutlogo-hanseaticbank.png");
					}

					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");

					try {
						// A notice without a close button cannot be skipped automatically. It
						// aborts the run with the notice text, because the user has to act on it
						// in the browser.
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closePath)));
					} catch(org.openqa.selenium.TimeoutException|org.openqa.selenium.NoSuchElementException e) {
						hasAbortButton = false;
						isSelfException = true;
						throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: " + formWarnText.trim());
					}

					// Reached only when a close button exists, so the loop repeats after every
					// successful close until a wait times out.
					hasAbortButton = true;

					LogWarn.invoke(LogWarn, "[WebSync:HanseaticBank] Meldung(en) der Bank: " + formWarnText);
					MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);

					try {
						// The loader constants from WebUtils are handed over so the click helper
						// can wait for the page's loading indicator after clicking.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", closePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}

					try {
						// After closing a notice, the new page source is checked for a bank error
						// page. Its message is kept without a stack trace.
						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
				} while(hasAbortButton);
			} catch(org.openqa.selenium.TimeoutException|org.openqa.selenium.NoSuchElementException e) {
				LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}

			String transData = "";
			// NaN marks a balance that has not been read yet. Both values are always set by the
			// scraping branch or that branch throws, but the localTest branch leaves them NaN.
			double amount = Double.NaN;
			double availableAmount = Double.NaN;

			// A fixed switch: when true, the statement text is read from a local CSV file, and all
			// browser navigation and balance reading is skipped.
			final boolean localTest = false;
			if(!localTest) {
				LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "Check ob in der Kontoübersicht die Kontonummer enthalten ist ...");
				LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "Kontonummer (formated): " + kontonummer);
 				
				try {
					// The account number is inserted into the XPath as a substring test inside
					// single quotes, so any link whose text contains it counts as found.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//a[contains(.,'" + kontonummer + "')]")));
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "OK - Kontonummer auf der Startseite vorhanden");
				} catch(org.openqa.selenium.TimeoutException|org.openqa.selenium.NoSuchElementException e) {
					isSelfException = true;
					throw new Exception("Abbruch: Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
				}

				LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] " + getLogMethod + "Account-Seite aufrufen ...");

				try {
					// Navigation is followed by a wait on the loader element, so the balance
					// fields are read only after the page has finished loading.
					seleniumWebDriver.get(InstitutOptions.ACCOUNT_URL);
					SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				String dataPageResponse = seleniumWebDriver.getPageSource();
				try {
					WebUtils.checkSeleniumResponseHasError(dataPageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Fehler auf der Login-Seite: " + ExceptionUtils.getStackTrace(error));
				}

				 LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] " + getLogMethod + "Karte aufrufen ...");
				 
				 try {
					 // Selects the tab whose text contains the account number. Without this click,
					 // the balance fields below could belong to another account or card.
					 SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "cardTabButton", "//div[@data-test-id='button-tab']//div[contains(.,'" + kontonummer + "')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}

				try {
					String amountText = seleniumWebDriver.findElement(By.xpath("//div[contains(@data-test-id,'current-balance')]")).getText().trim();
					LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "amountText: " + amountText);
					// parseAndFormatAmount turns the displayed amount into text that
					// Double.parseDouble accepts. A failure in either step aborts with the German
					// label of the field that failed.
					amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Auslesen des 'Kontostand' fehlgeschlagen: " + error.getMessage());
				}

				try {
					String availableAmountText = seleniumWebDriver.findElement(By.xpath("//div[contains(@data-test-id,'available-amount')]")).getText().trim();
					LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "availableAmountText: " + availableAmountText);
					availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger));
				} catch (Exception error) {					
					isSelfException = true;
					throw new Exception("Auslesen des 'Verfügbarer Betrag' fehlgeschlagen: " + error.getMessage());
				}
				
				LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "Amount: " + amount);
				LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "availableAmount: " + availableAmount);

				String returnToAccountOverviewnPath = "//a[@data-test-id='link-account-overview']";

				
				// The link is scrolled into view by script before the helper clicks it;
				// findElement throws NoSuchElementException here if it is missing, and that error
				// is wrapped by the outer catch.
				WebElement returnToAccountOverview = seleniumWebDriver.findElement(By.xpath(returnToAccountOverviewnPath));
				JavascriptExecutor jse = (JavascriptExecutor)seleniumWebDriver;
				jse.executeScript("arguments[0].scrollIntoView(true);", returnToAccountOverview);

				try {		
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "returnToAccountOverview", returnToAccountOverviewnPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch(Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}


				String moreButtonPath = "//button[@data-test-id='load-more-button']";
				boolean more = false;
				SimpleDateFormat gerDateFormat = new SimpleDateFormat("dd.MM.yyyy");
				// Parsed with the default time zone at local midnight, so fromDateMillis is the
				// start of the requested first day. Transactions on that day compare equal or
				// greater and are kept.
				Date fromDate = gerDateFormat.parse(fromDateSimple);
				long fromDateMillis = fromDate.toInstant().toEpochMilli();

				LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] " + getLogMethod + "Accountdetails-Seite aufrufen ...");

				try {
					// The detail page needs the same sequence as the account page: navigate, wait
					// for the loader, check for an error page, then select the account's tab
					// again.
					seleniumWebDriver.get(InstitutOptions.ACCOUNTS_DETAIL_URL);
					SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				dataPageResponse = seleniumWebDriver.getPageSource();
				try {
					WebUtils.checkSeleniumResponseHasError(dataPageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Fehler auf der Login-Seite: " + ExceptionUtils.getStackTrace(error));
				}

				 LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] " + getLogMethod + "Karte aufrufen ...");
				 
				 try {
					 SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "cardTabButton", "//div[@data-test-id='button-tab']//div[contains(.,'" + kontonummer + "')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}


				WebDriverWait wait5 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(5));
				
				// Each transaction is the nearest ancestor container of its amount element that
				// carries both tw-flex and tw-w-full. Every further path is evaluated relative to
				// these containers.
				String transDetailsPath = "//div[@data-test-id='transaction-amount']/ancestor::div[contains(@class,'tw-flex') and contains(@class,'tw-w-full')]";
				// Picks the date text of the last container on the page, which is treated as the
				// oldest transaction shown.
				String lastDatePath = "(" + transDetailsPath + "//following-sibling::div[2])[last()]";
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				Date oldestTransDate = sdf.parse(fromDateSimple);
				long oldestTransDateMillis = oldestTransDate.toInstant().toEpochMilli();

				boolean haveNewTrans = false;
				// Starts as the requested start date, so with no transactions on the page the
				// oldest-date check below compares equal and does not by itself trigger loading
				// more.
				String lastDateText = fromDateSimple;
				try {
					wait5.until(ExpectedConditions.presenceOfElementLocated(By.xpath(transDetailsPath)));
					lastDateText = seleniumWebDriver.findElement(By.xpath(lastDatePath)).getText().trim();
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] aktuelle Transaktionen lastDateText: " + lastDateText);
					haveNewTrans = true;
				} catch (Exception waiterror) {
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] xpath " + transDetailsPath + " NICHT gefunden; Es sollten keine aktuellen Transaktionen vorhanden sein ...");
				}

				// Replaces the start-date value with the oldest visible date. If the page shows a
				// date string that does not parse, a ParseException ends the run.
				oldestTransDate = sdf.parse(lastDateText);
				oldestTransDateMillis = oldestTransDate.toInstant().toEpochMilli();
				LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] aktuelle Transaktionen oldestTransDateMillis: " + oldestTransDateMillis);

				try {
					// Selenium's findElement throws when nothing matches instead of returning
					// null, so a missing button takes the catch path and more stays false.
					if(seleniumWebDriver.findElement(By.xpath(moreButtonPath)) != null) {
						more = true;
					}
				} catch (Exception waiterror) {
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] xpath " + moreButtonPath + " NICHT gefunden; Es sollten keine weiteren Transaktionen zu den schon angezeigten vorhanden sein ...");
				}

				// loading older transactions may trigger a second factor
				if((!haveNewTrans && more) || (oldestTransDateMillis > fromDateMillis && more)) {
					try {
						((JavascriptExecutor)seleniumWebDriver).executeScript("window.scrollTo(0, document.body.scrollHeight)");

						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "loadMoreButton", moreButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}

					try {
						// The banking-app check runs first and the mTAN check only if it returns
						// false. When neither matches, the run continues, treating the second
						// factor as not required.
						if(WebUtils.checkForBankingApp(seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface)) {
							LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] "	+ getLogMethod + "HanseaticBank" + "-2FA-Login mit Banking durchlaufen");
						} else if(WebUtils.checkForMTAN(seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface)) {
							LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] "	+ getLogMethod + "HanseaticBank" + "-2FA-Login mit mTAN durchlaufen");
						} else {
							LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] "	+ getLogMethod + "2FA-Verfahren nicht erkannt, daher wohl nicht notwendig, mache weiter...");
						}
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
				}

				// Checks again after a possible load; haveNewTrans becomes true if rows now exist,
				// even when none were visible before.
				try {
					wait5.until(ExpectedConditions.presenceOfElementLocated(By.xpath(transDetailsPath)));
					seleniumWebDriver.findElement(By.xpath(lastDatePath));
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] aktuelle Transaktionen lastDateText: " + lastDateText);
					haveNewTrans = true;
				} catch (Exception waiterror) {
					LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] xpath " + transDetailsPath + " NICHT gefunden; Es sollten keine aktuellen Transaktionen vorhanden sein ...");
				}

				// Header lines of the statement text. Their first columns contain no three-part
				// dotted number, so the matrix filter below drops them and only transaction lines
				// become rows.
				transData = "Automatisch generierter Kontoauszug für ein Konto der Hanseatic Bank\n\n\nDatum des Auszugs:;"
						+ new java.util.Date() + "\nKontonummer:;" + kontonummer + "\nKontostand:;" + amount + "\n";

				try {
					if(haveNewTrans) {
						String betragPath = ".//div[@data-test-id='transaction-amount']";
						String purpPath = ".//h6//following-sibling::div[2]";
						String purpPath2 = ".//h6//following-sibling::div[1]";
						String purpPathTransfer = transDetailsPath + "//div[@data-test-id='transaction-details']//div[3]";
						String ibanPathTransfer = transDetailsPath + "//div[@data-test-id='transaction-details']//div[1]";
						String bicPathTransfer = transDetailsPath + "//div[@data-test-id='transaction-details']//div[2]";
						String namePathTransfer = transDetailsPath + "//div[@data-test-id='recipient-name']";
						// position of the next expanded transfer details block on the page
						int transferCount = 1;
						String bookingDatePath = ".//h6//following-sibling::div[3]";
						String bookingDatePathOld = ".//h6//following-sibling::div[2]";
						String bookingDatePathReservated = "./div[1]/div[2]";
						String artPath = ".//h6|.//a";

						// With no transaction container within a second, the TimeoutException is
						// caught below and reported as a failure to read transactions.
						LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] " + getLogMethod + "Gefundene Umsätze: " + wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(transDetailsPath))));
						List<WebElement> transactions = seleniumWebDriver.findElements(By.xpath(transDetailsPath));
						LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] " + getLogMethod + "Anzahl der gefundenen Transaktionen auf der Seite: " + String.valueOf(transactions.size()));

						for (WebElement transaction : transactions) {
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transaction raw data:\n" + transaction.getAttribute("innerHTML"));

							String purpPathText = "";
							String betragPathText = "";
							String bookingDatePathText = "";
							String artPathText = "";
							String ibanPathText = "";
							String bicPathText = "";
							String namePathText = "";

							artPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(artPath)).getText());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "artPathText: " + artPathText);
							
							// Reservations and transfers take their date from the first child's
							// second div, with everything except digits and dots removed. Other
							// entries use the third sibling after the heading, and fall back to
							// the second sibling when that is empty.
							if((!StringCharUtils.isNullOrEmpty(transaction.getAttribute("is-reservation")) && transaction.getAttribute("is-reservation").equals("true")) || artPathText.equals("Überweisung")) {
								bookingDatePathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(bookingDatePathReservated)).getText().replaceAll("[^0-9.]+", ""));
								LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "bookingDatePathText: " + bookingDatePathText);
							} else {
								if(!artPathText.equals("Überweisung")) {
									bookingDatePathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(bookingDatePath)).getText());
									LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "bookingDatePathText: " + bookingDatePathText);
								}
								
								if(StringCharUtils.isNullOrEmptyOrNothing(bookingDatePathText)) {
									LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "bookingDatePathText war leer, daher nun Alternative..." + bookingDatePathText);
									bookingDatePathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(bookingDatePathOld)).getText());
									LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "bookingDatePathText alternativ: " + bookingDatePathText);
								}
							}

							if(artPathText.equals("Überweisung")) {
								// Transfers keep purpose, IBAN, BIC and recipient in a details
								// panel. The row is scrolled into view, shifted up by 100 pixels,
								// and clicked. After waiting for scripts and a further half
								// second, the panel fields are read by their position on the whole
								// page rather than within the row.
								WebElement tranfserInfo = transaction.findElement(By.xpath(artPath));

								jse.executeScript("arguments[0].scrollIntoView(true);", tranfserInfo);
								jse.executeScript("window.scrollBy(0, -100);");
								tranfserInfo.click();

								SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
								Thread.sleep(500);

								wait5.until(ExpectedConditions.presenceOfElementLocated(By.xpath("(" + purpPathTransfer + ")[" + transferCount + "]")));
								purpPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath("(" + purpPathTransfer + ")[" + String.valueOf(transferCount) + "]")).getText());
								namePathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath("(" + namePathTransfer + ")[" + String.valueOf(transferCount) + "]")).getText());
								ibanPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath("(" + ibanPathTransfer + ")[" + String.valueOf(transferCount) + "]")).getText());
								bicPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath("(" + bicPathTransfer + ")[" + String.valueOf(transferCount) + "]")).getText());

								transferCount++;
							} else {
								// Non-transfer entries keep their purpose text in the second
								// sibling after the heading, or in the first when that one is
								// empty. IBAN, BIC and name stay empty strings for them.
								purpPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(purpPath)).getText());

								if(StringCharUtils.isNullOrEmptyOrNothing(purpPathText)) {
									purpPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(purpPath2)).getText());
								}

							}

							purpPathText = purpPathText.replace("&apos;","'");

							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "purpPathText: " + purpPathText);

							betragPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(betragPath)).getText());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "betragPathText: " + betragPathText);


							// An empty or malformed booking date gives a ParseException. That is
							// not the TimeoutException caught below, so it reaches the outer catch
							// and is wrapped with its stack trace.
							Date transDate = sdf.parse(bookingDatePathText);
							long transDateMillis = transDate.toInstant().toEpochMilli();

							// The scan stops at the first entry older than the start date, relying
							// on the page listing newest first. Only runs that found a load-more
							// button stop early; otherwise every row on the page is kept.
							if(transDateMillis < fromDateMillis && more) {
								LogDebug.invoke(LogDebug, "[WebSync:HanseaticBank] Umsatzdatum " + bookingDatePathText + " auserhalb des Abrufzeitraum, beende parsen");
								break;
							}

							// Line layout: date;type;purpose;amount;IBAN;BIC;name; which matrix
							// columns 0 to 6 are read back from below. A semicolon inside any
							// field would shift the later columns.
							transData = transData + bookingDatePathText + ";" + artPathText + ";" + purpPathText + ";" + betragPathText + ";" + ibanPathText + ";" + bicPathText + ";" + namePathText + ";\n";
						}
					} else {
						transData = transData + "\n\nKeine neuen Transaktionen vorhanden";
					}
				} catch (org.openqa.selenium.TimeoutException notFounderr) {
					isSelfException = true;
					throw new Exception("Transaktionen aus Seite auslesen fehlerhaft: " + ExceptionUtils.getStackTrace(notFounderr));
				}
		} else {
				String docFixTempFilePath = "/Users/exampleuser/Desktop/Kontoauszug.csv";
				File downloadedFile = new File(docFixTempFilePath);
				String fileResponse = "";
				String fileencoding = "UTF-8";
				fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));

				LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "raw-fileResponse witout file-encoding convert:\n\n"
						+ "====================== BEGIN DATA ======================\n"
						+ fileResponse
						+ "\n======================= END DATA =======================\n");

				// With the fixed UTF-8 encoding this branch is skipped and only apostrophe
				// entities are restored.
				if(!fileencoding.equals("UTF-8")) {
					LogInfo.invoke(LogInfo, "[WebSync:HanseaticBank] " + getLogMethod + "CSV-Datei mit Zeichen-Codierung '" + fileencoding + "' auslesen und zu System-Codierung '"	+ System.getProperty("file.encoding") + "' konvertieren...");

					byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
					transData = new String(filebytes, System.getProperty("file.encoding"));
				} else {
					transData = fileResponse.replace("&apos;","'");
				}
			}

			LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transDatas (Statement): \n"
					+ "\n====================== BEGIN STATEMENT DATA ======================\n"
					+ StringCharUtils.unescapeHtml4(transData)
					+ "\n\n\n\n======================= END STATEMENT DATA =======================\n");

			// Holds the unescaped statement text and the balance as a string.
			String[] dataResponse = new String[2];
			dataResponse[0] = StringCharUtils.unescapeHtml4(transData);
			dataResponse[1] = Double.toString(amount);

			// Double quotes are removed first, then the text is split by data2matrixArray with ';'
			// as separator and '"' as quote character.
			final String[][] matrixArrayData = StringCharUtils.data2matrixArray(transData.replace("\"", ""), '\"', ';', externalLogger);
			final ArrayList transactionDataList = new ArrayList();
			int arrayRowCount = 0;

			for(int i = 0; i < matrixArrayData.length; i++) {
				String[] checkColumn = null; float testnumber;

				// Null rows and rows with an empty first column are skipped before the date test,
				// so blank header lines never reach the parsing below.
				if((matrixArrayData[i] != null) && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) {
					LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i	+ " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
					try {
						// only rows starting with a numeric dd.MM.yyyy date are transaction rows
						checkColumn = matrixArrayData[i][0].split("\\.");
						testnumber = Float.parseFloat(checkColumn[0]);
						testnumber = Float.parseFloat(checkColumn[1]);
						testnumber = Float.parseFloat(checkColumn[2]);
						LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");

						try {
							// A new row list is appended first, and arrayRowCount always points at
							// it, because it is advanced only after all 20 entries have been
							// added.
							transactionDataList.add(new ArrayList());

							// Only the first ten characters, dd.MM.yyyy, are used. Year, month
							// minus one and day are passed in that order, so "dd.MM.yyyy" becomes
							// getDate(yyyy, MM-1, dd).
							String[] arraydatum = matrixArrayData[i][0].substring(0,10).split("\\.");
							((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10),Integer.parseInt(arraydatum[1], 10) - 1,Integer.parseInt(arraydatum[0], 10)));
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(0));

							// The value date is built from the same first column, so it always
							// equals the booking date.
							String[] arrayvaluta = matrixArrayData[i][0].substring(0,10).split("\\.");
							((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10),Integer.parseInt(arrayvaluta[1], 10) - 1,Integer.parseInt(arrayvaluta[0], 10)));
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(1));

							// Column 3 holds the displayed amount. A parse error here is caught by
							// the inner catch and aborts the whole run rather than skipping the
							// row.
							double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][3], externalLogger));
							((ArrayList)transactionDataList.get(arrayRowCount)).add(betrag);
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(2));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(3));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String("EUR"));
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(4));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][1]));
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(5));

							String purp = matrixArrayData[i][2];
							if(!StringCharUtils.isNullOrEmptyOrNothing(purp)) {
								((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(purp.replaceAll("\\<.*?\\>", "")));
							} else {
								((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							}
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(6));

							// IBAN, BIC and counterparty name each become an empty string when the
							// column is empty, keeping every row at exactly 20 entries.
							if(!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][4])) {
								((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][4].replaceAll("\\<.*?\\>", "")));
							} else {
								((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							}
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(7));

							if(!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][5])) {
								((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][5].replaceAll("\\<.*?\\>", "")));
							} else {
								((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							}
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(8));

							if(!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][6])) {
								((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][6].replaceAll("\\<.*?\\>", "")));
							} else {
								((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							}
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(9));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(10));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(11));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(12));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(13));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(14));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(15));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(16));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(17));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(i+1);
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(18));

							((ArrayList)transactionDataList.get(arrayRowCount)).add(false);
							LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + "transactionDataList["+ arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(19));

							arrayRowCount++;

						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
						}
					} catch(NumberFormatException e) {
						continue;
					} catch(ArrayIndexOutOfBoundsException e) {
						LogTrace.invoke(LogTrace, "[WebSync:HanseaticBank] " + getLogMethod + e.toString());
						continue;
					}
				}
			}

			// Rows are sorted before the header is built, and the header is placed first, so
			// callers get the header followed by the rows in sorted order.
			final ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);
			// The header carries the institute key, account number, current and available balance,
			// a fixed 0.0 and the requested date range.
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("HanseaticBank", kontonummer, amount, availableAmount, 0.0, fromDateSimple, toDateSimple);
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);

			return sortetBankArrayListAndData;
		} catch(Exception error) {
			// Messages this method produced are passed on as they are; anything else gets a
			// generic prefix and the full stack trace, so unexpected failures can be traced.
			if(isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
