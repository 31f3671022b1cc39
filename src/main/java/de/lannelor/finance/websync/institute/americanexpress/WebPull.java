package de.lannelor.finance.websync.institute.americanexpress;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Drives an already logged-in browser session through the web account pages. It reads the balance
 * of the selected card, downloads the CSV export for the date range, and returns it as header plus
 * transaction rows.
 */
public class WebPull {


	/**
	 * Fragt Saldo und Umsatzdaten des AMEX-Kontos ab
	 *  
	 * @param seleniumWebDriver: WebDriver der aktuellen Sitzung
	 * @param creditCardNr: Kartennummer (ab Stelle 10 die Endnummer, optional mit Endung -2 oder -3)
	 * @param fromDateSimple: Start-Datum für den Abrufzeitraum (dd.MM.yyyy)
	 * @param toDateSimple: Ziel-Datum für den Abrufzeitraum (dd.MM.yyyy), leer = heute
	 * @param externalLogger: Referenz auf den externen Logger
	 * @param externalProgressMonitor: Referenz auf das zentrale Progress-Window
	 * @param externalDialogInterface: Referenz auf die externalDialogInterface
	 * @return ArrayList mit Header und sortierten Umsatzdaten
	 * @throws Exception bei Fehlern während des Abrufs
	 */
	@SuppressWarnings({ "rawtypes", "unused", "deprecation", "static-access" })
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String creditCardNr, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// The logger methods are called by reflection with the Method object itself as receiver.
		// That only works if the methods are static, since Method.invoke ignores the receiver for
		// static methods.
		Method LogInfo = externalLogger.getMethod("info", new Class[] { String.class });
		Method LogWarn = externalLogger.getMethod("warn", new Class[] { String.class });
		Method LogError = externalLogger.getMethod("error", new Class[] { String.class });
		Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
		Method LogTrace = externalLogger.getMethod("trace", new Class[] { String.class });

		// These results are discarded. The calls only make a missing "log" or "setPercentComplete"
		// method fail with NoSuchMethodException before any page is touched.
		externalProgressMonitor.getMethod("log", new Class[] { String.class });
		externalProgressMonitor.getMethod("setPercentComplete", new Class[] { Integer.TYPE });

		String getLogMethod = "[getTransData] ";

		// wait1 is used for optional elements, so a missing message costs about one second. wait10
		// and wait30 are used where the element is required for the flow to continue.
		WebDriverWait wait30 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

		// Wenn innerhalb der innersten try-catch-Klammer eine Exception auftritt, wird die Exception verarbeitet und soll nicht als Fehler ausgegeben werden,
		// dann entsprechend "true" sonst "false" setzen !!!
		boolean isSelfException = false;

		try {

			// Cookie-Akzeptierung auf der DE-Startseite schließen sofern eingeblendet
			WebElement acceptCookies = seleniumWebDriver.findElement(By.xpath("//input[contains(@id,'sprite-ContinueButton')]"));
			acceptCookies.click();
		} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

		// amount stays NaN until the balance is parsed. Every failure in the block below throws,
		// so the code after it only ever sees a parsed value.
		Double amount = Double.NaN;

		String amexType = "default";
		String typedCardSearchPath = "";
		String noFeedbackButtonPath = "//button[contains(.,'No, Thanks')]";
		String closeAxpOfferPath = "//div[@data-module-name='axp-dynamic-offer']//a[contains(@class,'close')]";

		// Saldo der Karte ermitteln

		try {

			// ------------------------------------------------------------------------------------------------------
			// Seite aufrufen (Aktuelle Transaktionsdaten der Rechnung abfragen)

			// Cookie-Akzeptierung auf der Startseite schließen (falls noch nicht bestätigt im Browser)
			String cookieDetectPath = "//div[@id='consentContainer' and not(contains(@style,'display: none;'))]";
			String cookieAcceptPath = "//input[@id='sprite-AcceptButton_DE']";
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:AMEX] ", "American Express", "institutlogo-americanexpress.png", cookieDetectPath, cookieAcceptPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);

			// Prüfen ob direkt ein Drop-Down oder sonstige MESSAGE-Box bestätigt werden muss
			try {

				// do/while(false) runs once and serves only as a block. A timeout in wait1 jumps
				// straight to the catch, skipping the close and error check. The Exceptions thrown
				// inside are not Timeout/NoSuchElement, so they pass through this catch to the
				// outer one.
				do {

					LogInfo.invoke(LogInfo, "[WebSync:AMEX] Prüfen ob etwas bestätigt werden muss...");

					// Selenium Auf diese Seite und deren Daten im Hintergrund warten (maximale Zeitdauer wie mit "wait" gesetzt, danach verwerfen)
					String messagePath = "//*[contains(@data-module-name,'axp-marketing-offer')]";
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(messagePath)));
						
					LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "Zwischenseite oder PopUp mit Bank-Meldung erkannt die bestätigt werden muss...");

					// Meldung schließen
					try {

						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeButton", messagePath + "//*[contains(@class,'close')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception spex) {

						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex));
					}
					
					// Prüfen ob dem WebDriver eine Fehlermeldung gesendet wurde
					try {

						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception srcex) {

						isSelfException = true;
						throw new Exception(srcex.getMessage());
					}
					
				} while (false);
			} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException waiterror) {

				LogInfo.invoke(LogInfo, "[WebSync:AMEX] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}
				
			LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Rechnungsseite aufrufen ... (GET " + "https://global.americanexpress.com/activity?inav=de_myca_pc_statement_transactions" + ")");

			// Rechnungsseite aufrufen
			try {

				seleniumWebDriver.get("https://global.americanexpress.com/activity?inav=de_myca_pc_statement_transactions");
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			} catch (Exception spex) {

				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex));
			}

			LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "Page title befor Login is: " + seleniumWebDriver.getTitle());

			String pageBillXML = seleniumWebDriver.getPageSource();

			// Prüfen ob dem WebDriver eine Fehlermeldung gesendet wurde
			try {

				WebUtils.checkSeleniumResponseHasError(pageBillXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception srcex) {

				isSelfException = true;
				throw new Exception(srcex.getMessage());
			}

			// ------------------------------------------------------------------------------------------------------
			// Karten Übersichts-Seite aufrufen

			// Feedback-Meldung überspringen
			try {

				// Each of these close attempts fails fast when the element is absent, and the
				// exception is swallowed. They run before clicks because the feedback overlay can
				// intercept a click on the element below it.
				WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
				LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
				noFeedback.click();
			} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

			// Amex-Offer-Meldung schließen
			try {

				WebElement closeApxOffer = seleniumWebDriver.findElement(By.xpath(closeAxpOfferPath));
				LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Amex Offer Meldung... ");
				closeApxOffer.click();
			} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen
			
			// Warten bis Button für Kartenübersicht sichtbar ist
			String cardsOverview = "//button[contains(@class,'accountSwitcher')]";

			LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "cardsOverview: " + cardsOverview);

			// Selenium Auf diese Seite und deren Daten im Hintergrund warten (maximale Zeitdauer wie mit "wait" gesetzt, danach verwerfen)
			try {

				wait30.until(ExpectedConditions.presenceOfElementLocated(By.xpath(cardsOverview)));

				WebElement cardsOverviewLink = seleniumWebDriver.findElement(By.xpath(cardsOverview));

				LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "cardsOverviewLink: " + cardsOverviewLink);
								
				try {

					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "cardsOverviewLink", cardsOverview, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (Exception spex) {

					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex));
				}
			} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException waiterror) {

				// A missing card-overview button aborts. The page source is logged at trace level
				// for analysis.
				isSelfException = true;
				String cardOverviewXML = seleniumWebDriver.getPageSource();
				LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "cardOverviewXML (Seite): \n" + cardOverviewXML);

				throw new Exception("Link von Kartenübersicht kann nicht gefunden werden. Vermutlich unbekannte Meldung auf der Homepage. Bitte im Online-Banking prüfen, ansonsten im Forum melden.\n" + ExceptionUtils.getStackTrace(waiterror));
			}

			// Feedback-Meldung überspringen
			try {

				WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
				LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
				noFeedback.click();
			} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

			// ------------------------------------------------------------------------------------------------------
			// Die HTML-Response nach der zuvor angeforderten Karten-Auswahl parsen und prüfen ob die gesuchte Kartennummer gefunden wurde

			LogDebug.invoke(LogDebug, "[WebSync:AMEX] Karten-Endnummer aus den Einstellungen: " + creditCardNr.substring(10));
			// creditCardNr must have at least 15 characters, or substring throws
			// StringIndexOutOfBoundsException. That exception is reported through the outer catch
			// as a balance failure. For a 17-character value ending in "-2", substring(10, 15)
			// gives the five characters before the suffix, while substring(10) also keeps "-2".
			LogTrace.invoke(LogTrace, "[WebSync:AMEX] Zu suchende Karten-End-Nr. ist: " + creditCardNr.substring(10, 15));

			// Selenium Auf die Seite und deren Daten im Hintergrund warten (maximale Zeitdauer wie mit "wait" gesetzt, danach verwerfen)
			try {

				WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

				// The five characters are placed inside a single-quoted XPath literal.
				String xPathExpression = "//*[contains(@class,'heading-2') and contains(text(),'" + creditCardNr.substring(10, 15) + "')]";

				// The wait runs inside the log argument, which Java evaluates before invoke is
				// called. The wait therefore always happens, whatever the log level. Moving it
				// into a level check would silently drop the check that the card is on the page.
				LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "Gefundene xPathExpression zur gesuchten Karte: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xPathExpression))));
			} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException waiterror) {

				LogError.invoke(LogError, "[WebSync:AMEX] " + getLogMethod + "Saldoabruf: Kartenkonto-Regex fehlerhaft: Error:\n" + ExceptionUtils.getStackTrace(waiterror));
				// isSelfException stays false here, so the outer catch prefixes this message with
				// "Saldo konnte nicht ermittelt werden: ".
				throw new Exception("Letzte fünf Stellen der Kreditkartennummer auf Seite nicht gefunden! Überprüfen Sie Ihre Angaben.");
			}

			// ------------------------------------------------------------------------------------------------------
			// Die gesuchte Karte auswählen

			// Feedback-Meldung überspringen
			try {

				WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
				LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
				noFeedback.click();
			} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

			LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Kartenart finden: Karten aufrufen ...");

			// Errechnete Links auf die Karte aufrufen, sofern diese im Online-Banking vorhanden sind
			String cardLinkPathMain = "(//*[contains(@class,'heading-2') and contains(text(),'" + creditCardNr.substring(10, 15) + "')])";
			// The positional predicate is 1-based and counts matches in document order. This code
			// assumes each card with these end digits appears as two consecutive matches. The
			// first, second and third card ("-2", "-3") take the odd positions [1], [3] and [5].
			// The fallback below moves each one to the following even position. Any suffix other
			// than "-2" or "-3" uses [1].
			String cardLinkPath = cardLinkPathMain + "[1]";

			if (creditCardNr.endsWith("-2")) {

				// Zweite Karte mit dieser Endnummer
				cardLinkPath = cardLinkPathMain + "[3]";
			} else if (creditCardNr.endsWith("-3")) {

				// Dritte Karte mit dieser Endnummer
				cardLinkPath = cardLinkPathMain + "[5]";
			}

			LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "cardLinkPath: ...[+0]: " + cardLinkPath);

			try {

				// Element auf der Seite anhand des xPath bzw. dessen Inhalt finden
				WebElement cardLink = seleniumWebDriver.findElement(By.xpath(cardLinkPath));

				LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "cardLink: " + cardLink);

				// Typ der AMEX-Kreditkarte feststellen
				String amexTypeText = cardLink.getText();

				LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "amexTypeText: " + amexTypeText);

				// Private Karten
				if (amexTypeText.contains("Blue")) {

					amexType = "Blue";
					typedCardSearchPath = "contains(.,'Blue')";
				} else if (!amexTypeText.contains("Blue") &&
							!amexTypeText.contains("Gold") && 
					 		!amexTypeText.contains("Platinum") && 
					 		!amexTypeText.contains("Business") &&
					 		!amexTypeText.contains("Corporate") &&
					 		!amexTypeText.contains("PAYBACK")) {

					amexType = "Private";
					typedCardSearchPath = "not(contains(.,'Blue')) and not(contains(.,'Gold')) and not(contains(.,'Platinum')) and not(contains(.,'Business')) and not(contains(.,'Corporate'))";
				} else if (amexTypeText.contains("Gold") && 
						   !amexTypeText.contains("Business") && 
						   !amexTypeText.contains("Corporate")) {

					amexType = "PrivateGold";
					typedCardSearchPath = "contains(.,'Gold') and not(contains(.,'Business')) and not(contains(.,'Corporate'))";
				} else if (amexTypeText.contains("Platinum") && 
						   !amexTypeText.contains("Business") && 
						   !amexTypeText.contains("Corporate")) {

					amexType = "PrivatePlatinum";
					typedCardSearchPath = "contains(.,'Platinum') and not(contains(.,'Business')) and not(contains(.,'Corporate'))";
				} else if (amexTypeText.contains("PAYBACK")) {

					amexType = "PAYBACK";
					typedCardSearchPath = "contains(.,'PAYBACK')";
				}

				// Geschäftskarten (Business)
				else if (!amexTypeText.contains("Gold") && 
						 !amexTypeText.contains("Platinum") && 
						 amexTypeText.contains("Business")) {

					amexType = "Business";
					typedCardSearchPath = "not(contains(.,'Blue')) and not(contains(.,'Gold')) and not(contains(.,'Platinum')) and contains(.,'Business')";
				} else if (amexTypeText.contains("Gold") && 
						   amexTypeText.contains("Business")) {

					amexType = "BusinessGold";
					typedCardSearchPath = "contains(.,'Gold') and contains(.,'Business')";
				} else if (amexTypeText.contains("Platinum") && 
						   amexTypeText.contains("Business")) {

					amexType = "BusinessPlatinum";
					typedCardSearchPath = "contains(.,'Platinum') and contains(.,'Business')";
				}

				// Firmenkarten (Corporate)
				else if (!amexTypeText.contains("Gold") && 
						 !amexTypeText.contains("Platinum") && 
						 amexTypeText.contains("Corporate")) {

					amexType = "Corporate";
					typedCardSearchPath = "not(contains(.,'Gold')) and not(contains(.,'Platinum')) and contains(.,'Corporate')";
				} else if (amexTypeText.contains("Gold") && 
						   amexTypeText.contains("Corporate")) {

					amexType = "CorporateGold";
					typedCardSearchPath = "contains(.,'Gold') and contains(.,'Corporate')";
				} else if (amexTypeText.contains("Platinum") && 
						   amexTypeText.contains("Corporate")) {

					amexType = "CorporatePlatinum";
					typedCardSearchPath = "contains(.,'Platinum') and contains(.,'Corporate')";
				}

				LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "amexType nach Analyse: " + amexType);
				LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "typeSearchPath nach Analyse: " + typedCardSearchPath);

				// Feedback-Meldung überspringen
				try {

					WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
					LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
					noFeedback.click();
				} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

				// Selenium Auf diese Seite und deren Daten im Hintergrund warten (maximale Zeitdauer wie mit "wait" gesetzt, danach verwerfen)
				wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(cardLinkPath)));

				boolean needRetry = false;

				try {

					// Seite aufrufen
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "cardLink", cardLinkPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (ElementNotInteractableException enie) {

					// Das Element ist da, aber nicht anklickbar - nächsten Treffer mit gleicher Endnummer verwenden
					cardLinkPath = cardLinkPathMain + "[2]";
					
					if (creditCardNr.endsWith("-2")) {

						// Zweite Karte mit dieser Endnummer
						cardLinkPath = cardLinkPathMain + "[4]";
					} else if (creditCardNr.endsWith("-3")) {

						// Dritte Karte mit dieser Endnummer
						cardLinkPath = cardLinkPathMain + "[6]";
					}

					LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "current cardLinkPath return ElementNotInteractableException: new cardLinkPath: ...[+1]: " + cardLinkPath);

					needRetry = true;
				} catch (Exception error) {

					// Wenn blockiert weil noch Feedback gegeben werden soll, Meldung „No, Thanks“ anklicken
					if (error.getMessage().contains("QSIWebResponsive")) {

						// Feedback-Meldung überspringen
						try {

							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "noFeedbackButton", noFeedbackButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen
						
						// Amex-Offer-Meldung schließen
						try {

							WebElement closeApxOffer = seleniumWebDriver.findElement(By.xpath(closeAxpOfferPath));
							LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Amex Offer Meldung... ");
							closeApxOffer.click();
						} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

						needRetry = true;
					} else { // Es ist ein anderer Fehler

						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
				}

				// There is exactly one retry. After an overlay it uses the same path; after
				// ElementNotInteractableException it uses the even-position path set above.
				if (needRetry) {

					try {

						// Nochmals versuchen die Seite aufzurufen
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "cardLink", cardLinkPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception spex) {

						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex));
					}
				}

				String cardHomePageXML = seleniumWebDriver.getPageSource();

				// Prüfen ob dem WebDriver eine Fehlermeldung gesendet wurde
				try {

					WebUtils.checkSeleniumResponseHasError(cardHomePageXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception srcex) {

					isSelfException = true;
					throw new Exception(srcex.getMessage());
				}
			} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException waiterror) {

				isSelfException = true;
				String cardHomePageXML = seleniumWebDriver.getPageSource();
				LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "cardHomePageXML (Seite): \n" + cardHomePageXML);

				throw new Exception("Link von Hauptseite der Karte kann nicht gefunden werden. Vermutlich unbekannte Meldung auf der Homepage. Bitte im Online-Banking prüfen, ansonsten im Forum melden.\n" + ExceptionUtils.getStackTrace(waiterror));
			}

			// Saldo ermitteln
			String cardAmountData = seleniumWebDriver.findElement(By.xpath("//*[@data-module-name='axp-activity-vitals-total-lg']//div[contains(@class,'heading-5')]")).getText();

			LogDebug.invoke(LogDebug, "[WebSync:AMEX] Card Amount Data: " + cardAmountData);

			// The text is compared after shrinkString, so extra whitespace around "Nicht
			// verfügbar" still matches.
			if (StringCharUtils.shrinkString(cardAmountData).equals("Nicht verfügbar"))
				throw new Exception("Saldo im Moment nicht verfügbar");

			// Kontostand aus dem zuvor ermittelten String ermitteln
			amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(cardAmountData, externalLogger));

			// Vorzeichen umdrehen
			amount = amount * -1;

			LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "Amount: " + amount);
		} catch (Exception error) {

			// This is the same rethrow rule for the balance step. Messages already worded for the
			// user keep their text; anything else gets the "Saldo konnte nicht ermittelt werden"
			// prefix.
			if (isSelfException) {

				throw new Exception(error.getMessage());
			} else {

				isSelfException = true;
				throw new Exception("Saldo konnte nicht ermittelt werden: " + error.getMessage());
			}
		}

		// ------------------------------------------------------------------------------------------------------
		// Variablen für die Rückgabe vorbereiten und initialisieren, Kontobewegung ermitteln: Das eigentliche Ziel des Verbindungsaufbaus und der Auswertung

		// Feedback-Meldung überspringen
		try {

			WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
			LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
			noFeedback.click();
		} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

		// Cookie-Akzeptierung auf der DE-Startseite schließen sofern eingeblendet
		try {

			WebElement acceptCookies = seleniumWebDriver.findElement(By.xpath("//input[contains(@id,'sprite-ContinueButton')]"));
			LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Cookie-Law Meldung... ");
			acceptCookies.click();
		} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

		File downloadedFile = null;
		String doctext = null;
		String filetype = "";

		// Kontenbewegung ermitteln (Import der Kontoumsätze als CSV)
		try {

			String dateNowSimple;
			boolean localTest = false;

			if (!localTest) {

				int Versuche = 0;
				String kkBillDlXML = null;

				// Cookie-Akzeptierung auf der DE-Startseite schließen sofern eingeblendet
				try {

					WebElement acceptCookies = seleniumWebDriver.findElement(By.xpath("//input[contains(@id,'sprite-ContinueButton')]"));
					LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Cookie-Law Meldung... ");
					acceptCookies.click();
				} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen
				
				// Feedback-Meldung überspringen
				try {

					WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
					LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
					noFeedback.click();
				} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen
				
				// Die Suchseite nach Umsätzen aufrufen
				try {

					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "searchLink", "//a[@href='/activity/search']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (Exception error) {
					
					// Wenn blockiert weil noch Feedback gegeben werden soll, Meldung „No, Thanks“ anklicken
					if (error.getMessage().contains("QSIWebResponsive")) {

						// Feedback-Meldung überspringen
						try {

							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "noFeedbackButton", noFeedbackButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen
					}
					
					// Wenn blockiert weil etwas anderes überlagert, erneut versuchen
					if (error.getMessage().contains("QSIWebResponsive") || error.getMessage().contains("receive the click: <div class=\"pad-0-l-md-down\">")) {

						// Neu versuchen den Bereich aufzurufen
						try {

							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "searchLink", "//a[@href='/activity/search']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch (Exception spex) {

							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex));
						}
					} else {

						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
				}
				
				// Feedback-Meldung überspringen
				try {

					WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
					LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
					noFeedback.click();
				} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen
				
				// Ohne Endzeitpunkt das heutige Tagesdatum verwenden
				dateNowSimple = null;
				// An empty or missing end date is replaced by today. toDateSimple is reassigned as
				// well, so the header also carries that date.
				if (!StringCharUtils.isNullOrEmptyOrNothing(toDateSimple)) {

					dateNowSimple = toDateSimple;
				} else {

					dateNowSimple = new SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
					toDateSimple = dateNowSimple;
				}

				// In dd.MM.yyyy Format vorliegende Start-/Endzeitpunkte nun für die Suchkriterien in dd/MM/yyyy wandeln
				SimpleDateFormat germanDate = new SimpleDateFormat("dd.MM.yyyy");
				SimpleDateFormat englishDate = new SimpleDateFormat("dd/MM/yyyy");

				// Wandle das uns vorliegende Datum in das technische Format um (dd/MM/yyyy)
				java.util.Date fromDateConvert = germanDate.parse(fromDateSimple);
				// The parameters are overwritten in dd/MM/yyyy form, and that form is what reaches
				// the header built at the end. For example, "05.03.2024" becomes "05/03/2024".
				// SimpleDateFormat is lenient by default, so "31.02.2024" is rolled over into
				// March instead of being rejected. A value that does not match the pattern throws
				// ParseException.
				fromDateSimple = englishDate.format(fromDateConvert);

				LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "fromDateSimple: " + fromDateSimple);

				// Wandle das uns vorliegende Datum in das technische Format um
				java.util.Date toDateConvert = germanDate.parse(toDateSimple);
				toDateSimple = englishDate.format(toDateConvert);

				LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "toDateSimple: " + toDateSimple);

				// Erstes Suchfeld auf der Suchseite
				String patternFieldPath = "(//input[@name='searchInput'])[1]";
				
				// Selenium Auf diese Seite und deren Daten im Hintergrund warten (maximale Zeitdauer wie mit "wait" gesetzt, danach verwerfen)
				try {

					wait30.until(ExpectedConditions.presenceOfElementLocated(By.xpath(patternFieldPath)));
				} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException waiterror) {

					isSelfException = true;
					throw new Exception("Suchfeld '" + patternFieldPath + "'konnte nicht gefunden werden. Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.\n" + ExceptionUtils.getStackTrace(waiterror));
				}

				WebElement patternField = seleniumWebDriver.findElement(By.xpath(patternFieldPath));
				patternField.click();

				// Beginndatum eingeben
				patternField.sendKeys(fromDateSimple); // dd/MM/yyyy

				// Select-all, copy and paste use COMMAND when the JVM's os.name contains "mac" and
				// CONTROL otherwise.
				if (System.getProperty("os.name").toLowerCase().contains("mac")) {

					// Text im Suchfeld markieren, in die Zwischenablage kopieren und wieder löschen
					patternField.sendKeys(Keys.chord(Keys.COMMAND, "a"));

					patternField.sendKeys(Keys.chord(Keys.COMMAND, "c"));
					patternField.sendKeys(Keys.BACK_SPACE);
				} else {

					// Text im Suchfeld markieren, in die Zwischenablage kopieren und wieder löschen
					patternField.sendKeys(Keys.chord(Keys.CONTROL, "a"));

					patternField.sendKeys(Keys.chord(Keys.CONTROL, "c"));
					patternField.sendKeys(Keys.BACK_SPACE);
				}

				try {

					// Feedback-Meldung überspringen
					try {

						WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
						LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
						noFeedback.click();
					} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

					// Abrufzeitraum über die Felder für Start- und Enddatum setzen
					String startDatePath = "(//input[@id='startDate'])[1]";
					String endDatePath = "(//input[@id='endDate'])[1]";

					WebElement fromDateField = seleniumWebDriver.findElement(By.xpath(startDatePath));
					LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "fromDateField: " + fromDateField);

					WebElement toDateField = seleniumWebDriver.findElement(By.xpath(endDatePath));
					LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "toDateField: " + toDateField);

					// Start-Datum in die Maske eingeben um Transaktionen ab diesem Datum auszulesen
					try {

						// Up to three clicks are tried. After each click blocked by the feedback
						// overlay, the overlay is dismissed and the field is looked up again. Any
						// other error, or a third failure, aborts with the stack trace.
						fromDateField.click();
					} catch (Exception error) {

						// Wenn blockiert weil noch Feedback gegeben werden soll, Meldung „No, Thanks“ anklicken, danach erneut anklicken
						if (error.getMessage().contains("QSIWebResponsive")) {

							// Feedback-Meldung überspringen
							try {

								SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "noFeedbackButton", noFeedbackButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
							} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

							// Startdatum anklicken, versucht nun neu den DatePicker anzuzeigen
							try {

								fromDateField = seleniumWebDriver.findElement(By.xpath(startDatePath)); // startDate
								LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "startDate: " + fromDateField);
								fromDateField.click();
							} catch (Exception spex) {

								// Wenn blockiert weil noch Feedback gegeben werden soll, Meldung „No, Thanks“ anklicken
								if (spex.getMessage().contains("QSIWebResponsive")) {

									// Feedback-Meldung überspringen
									try {

										WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
										LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
										noFeedback.click();
									} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

									// Startdatum anklicken, versucht den DatePicker anzuzeigen
									try {

										fromDateField = seleniumWebDriver.findElement(By.xpath(startDatePath)); // startDate
										LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "startDate: " + fromDateField);
										fromDateField.click();
									} catch (Exception spex2) {

										isSelfException = true;
										throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex2));
									}
								} else {

									isSelfException = true;
									throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex));
								}
							}
						} else {

							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}
					}

					if (System.getProperty("os.name").toLowerCase().contains("mac")) {

						// Inhalt des Datumsfeldes markieren und Datum aus der Zwischenablage einfügen
						fromDateField.sendKeys(Keys.chord(Keys.COMMAND, "a"));

						fromDateField.sendKeys(Keys.chord(Keys.COMMAND, "v"));
					} else {

						// Inhalt des Datumsfeldes markieren und Datum aus der Zwischenablage einfügen
						fromDateField.sendKeys(Keys.chord(Keys.CONTROL, "a"));

						fromDateField.sendKeys(Keys.chord(Keys.CONTROL, "v"));
					}
					
					// Feedback-Meldung überspringen
					try {

						WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
						LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
						noFeedback.click();
					} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen
					
					// Endzeitpunkt eintragen
					patternField.click(); // Suchfeld anklicken

					// Wenn möglich Eingabefeld leeren
					patternField.clear();

					// Endzeitpunkt eingeben
					patternField.sendKeys(toDateSimple); // dd/MM/yyyy
										
					// The end date reuses the start date's method: type into the search field,
					// copy it to the clipboard, clear it, then paste into the end-date field.
					if (System.getProperty("os.name").toLowerCase().contains("mac")) {

						// Text im Suchfeld markieren, in die Zwischenablage kopieren und wieder löschen
						patternField.sendKeys(Keys.chord(Keys.COMMAND, "a"));

						patternField.sendKeys(Keys.chord(Keys.COMMAND, "c"));
						patternField.sendKeys(Keys.BACK_SPACE);
					} else {

						// Text im Suchfeld markieren, in die Zwischenablage kopieren und wieder löschen
						patternField.sendKeys(Keys.chord(Keys.CONTROL, "a"));

						patternField.sendKeys(Keys.chord(Keys.CONTROL, "c"));
						patternField.sendKeys(Keys.BACK_SPACE);
					}

					// End-Datum in die Maske eingeben um Transaktionen bis zu diesem Datum auszulesen
					try {

						toDateField = seleniumWebDriver.findElement(By.xpath(endDatePath)); // endDate
						LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "endDate: " + toDateField);
						toDateField.click();
					} catch (Exception error) {

						// Wenn blockiert weil noch Feedback gegeben werden soll, Meldung „No, Thanks“ anklicken, danach erneut anklicken
						if (error.getMessage().contains("QSIWebResponsive")) {

							// Feedback-Meldung überspringen
							try {

								SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "noFeedbackButton", noFeedbackButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
							} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

							// Enddatum anklicken, versucht den DatePicker anzuzeigen
							try {

								toDateField = seleniumWebDriver.findElement(By.xpath(endDatePath)); // endDate
								LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "endDate: " + toDateField);
								toDateField.click();
							} catch (Exception spex) {

								// Wenn blockiert weil noch Feedback gegeben werden soll, Meldung „No, Thanks“ anklicken
								if (spex.getMessage().contains("QSIWebResponsive")) {

									// Feedback-Meldung überspringen
									try {

										WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
										LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
										noFeedback.click();
									} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

									// Enddatum anklicken, versucht den DatePicker anzuzeigen
									try {

										toDateField = seleniumWebDriver.findElement(By.xpath(endDatePath)); // endDate
										LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "endDate: " + toDateField);
										toDateField.click();
									} catch (Exception spex2) {

										isSelfException = true;
										throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex2));
									}
								} else {

									isSelfException = true;
									throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex));
								}
							}
						} else {

							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}
					}

					if (System.getProperty("os.name").toLowerCase().contains("mac")) {

						// Inhalt des Datumsfeldes markieren und Datum aus der Zwischenablage einfügen
						toDateField.sendKeys(Keys.chord(Keys.COMMAND, "a"));

						toDateField.sendKeys(Keys.chord(Keys.COMMAND, "v"));
						// On macOS there is an extra 3 s pause after pasting the end date, on top
						// of the 1 s below.
						Thread.sleep(3000);
					} else {

						// Inhalt des Datumsfeldes markieren und Datum aus der Zwischenablage einfügen
						toDateField.sendKeys(Keys.chord(Keys.CONTROL, "a"));

						toDateField.sendKeys(Keys.chord(Keys.CONTROL, "v"));
					}

					// Warten bis das Formular die Angaben verarbeiten konnte
					Thread.sleep(1000);
				} catch (Exception error) {

					isSelfException = true;
					throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Anfordern-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error) + "\nAuf dieser Seite befindliche Inputs zur Analyse:" + SeleniumUtils.getFormatedListOfAllWebElements(seleniumWebDriver, "//input", externalLogger));
				}

				try {
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitButton", "(//button[contains(.,'Suchen')])[1]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (Exception spex) {

					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex));
				}

				String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
				
				// Prüfen ob dem WebDriver eine Fehlermeldung gesendet wurde
				try {

					WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception srcex) {

					isSelfException = true;
					throw new Exception(srcex.getMessage());
				}
				
				// Warten bis Ergebnisliste fertig geladen ist
				Thread.sleep(1000);

				// Feedback-Meldung überspringen
				try {

					WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));
					LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "Schließe Feedback Meldung... ");
					noFeedback.click();
				} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen
				
				// Warten bis Fehlermeldung anzeigt nicht verfügbar ist
				try {

					// When the "not available" text is present, the generic Exception thrown here
					// is not caught by the Timeout/NoSuchElement catch. It reaches the outer catch
					// with isSelfException false, which adds the "Exception beim Abrufen der
					// Kontoumsätze" prefix and the stack trace.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//span[contains(.,'Ihre Kontoinformationen sind derzeit nicht')]")));
					throw new Exception("Es tut uns leid. Ihre Kontoinformationen sind derzeit nicht verfügbar. Bitte versuchen Sie es später noch einmal.");
				} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException waiterror) {} // Meldung so nicht gefunden, SELENIUM wartet

				// Anfordern des Dokumentes in Auftrag gegeben wenn kein Fehler aufgetaucht ist
				// Erstelle ein Document mit Platzhalter
				doctext = "Automatisch generierter Kontoauszug für ein Konto der American Express\n" +
								"\n" + 
								"\n" + 
								"Datum des Auszugs:;" + new java.util.Date() +
								"\nKartennummer:;**** ****** " + creditCardNr.substring(10) +
								"\nKontostand:;" + amount + "\n";

				// Prüfe ob die Meldung "Keine Ergebnisse" vorhanden ist, sonst sind Umsätze vorhanden
				boolean haveNewTrans = false;

				try {

					// findElement never returns null. It throws when nothing matches, so the null
					// test is always true when reached. An absent "Keine Ergebnisse " text is
					// signalled only by reaching the catch, which sets haveNewTrans. The trailing
					// space in the search text is part of the match.
					if (seleniumWebDriver.findElement(By.xpath("//*[contains(.,'Keine Ergebnisse ')]")) != null) {
						
						// Hinweis auf fehlende Umsatzdaten in dem gewünschten Zeitraum
						doctext = doctext +
									  "\nDatum;Beschreibung;Betrag EUR" +
									  "\nIm Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
					}
				} catch (Exception waiterror) { // Meldung so nicht gefunden, SELENIUM wartet

					// Meldung nicht identifiziert, es dürften vermutlich Umsätze vorhanden sein die ausgelesen werden ...
					haveNewTrans = true;
					LogDebug.invoke(LogDebug, "[WebSync:AMEX] xpath //span[contains(.,'Keine Ergebnisse ')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
				}

				// Testmodus: feste lokale Datei statt Download verwenden
				if (localTest) {

					// Platzhalter für testing wenn etwas neues ausgelesen und interpretiert werden soll ...
					String docFixTempFilePath = "/Users/exampleuser/Desktop/Kontoauszug.csv";
					downloadedFile = new File(docFixTempFilePath);
				}

				boolean downloadedFileIsFalse = false;
				int downloadCount = 1;

				// Nur sofern auch Umsätze vorhanden sind macht der Download Sinn
				if (haveNewTrans || localTest) {

					do {

						if (!localTest) {

							// 1. Prüfe ob Feedback geben im Weg steht, meistens steht etwas anderes beim nochmaligen öffnen im Weg ...
							// 2. Klick auf den DownloadLink, danach gibt es mehrere Auswahlmöglichkeiten
							try {

								SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadsLink", "//*[contains(@class,'icon-download')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
							} catch (Exception error) {

								// Wenn blockiert weil noch Feedback gegeben werden soll, Meldung „No, Thanks“ anklicken, danach erneut anklicken
								if (error.getMessage().contains("QSIWebResponsive")) {

									// Feedback-Meldung überspringen
									try {

										SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "noFeedbackButton", noFeedbackButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
									} catch (Exception pexp) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

									// Seite in neuem Anlauf probieren anzuzeigen
									try {

										SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadsLink", "//button[contains(@class,'icon-download')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
									} catch (Exception spex2) {

										isSelfException = true;
										throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
									}
								} else {

									isSelfException = true;
									throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
								}
							}

							// 3. Direkt den Button für CSV auswählen ...
							try {

								SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "csvFileType", "//input[contains(@id,'csv')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
							} catch (Exception spex) {

								isSelfException = true;
								throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex) + "\nAuf dieser Seite befindliche Inputs zur Analyse:" + SeleniumUtils.getFormatedListOfAllWebElements(seleniumWebDriver, "//input", externalLogger));
							}

							// 4. Haken bei 'includeAll' entfernen, falls gesetzt
							WebElement allDataButton = seleniumWebDriver.findElement(By.xpath("//input[contains(@id,'includeAll')]"));
							// The click toggles the box, so it is only clicked when already
							// checked. Clicking an unchecked box would set it.
							if (allDataButton.isSelected()) {

								try {

									SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "allData", "//input[contains(@id,'includeAll')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
								} catch (Exception spex) {

									isSelfException = true;
									throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex) + "\nAuf dieser Seite befindliche Inputs zur Analyse:" + SeleniumUtils.getFormatedListOfAllWebElements(seleniumWebDriver, "//input", externalLogger));
								}
							}

							// 5. Download-Link anklicken um das Dokument herunterzuladen
							try {
								// Feedback-Meldung überspringen
								try {

									WebElement noFeedback = seleniumWebDriver.findElement(By.xpath(noFeedbackButtonPath));

									noFeedback.click();
								} catch (Exception notfound) {} // Nichts tun, Quelltexte Änderungen sind nie auszuschließen

								SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadButton", "//a[contains(.,'Herunterladen')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
							} catch (Exception spex) {

								isSelfException = true;
								throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(spex) + "\nAuf dieser Seite befindliche Links zur Analyse:" + SeleniumUtils.getFormatedListOfAllWebElements(seleniumWebDriver, "//a", externalLogger));
							}

							// Auf Fertigstellung des Downloads warten
							LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
							// The outer loop repeats as long as the newest file in the download
							// folder still has the ".crdownload" suffix, which marks an unfinished
							// download. It stops after at most 60 passes and then throws. The inner loop polls
							// up to 30 times, 1 s apart, and throws if no file appears in that
							// time.
							Versuche = 0;
							do {

								// Warte 500 ms damit der Browser die Datei ordnungsgemäß speichern kann
								Thread.sleep(500);

								int waiter = 0;
								do {

									// Checke ob eine Datei gefunden wurde
									downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));

									if (downloadedFile == null)
										Thread.sleep(1000); // Warte 1s bis zum nächsten Check

									// Höchstens 30 Versuche
									waiter++;
								} while ((downloadedFile == null) && (waiter < 30));

								// A null file here means the 30 polls ran out. exists() also
								// rejects a file that vanished between listing and checking.
								if ((downloadedFile == null) || (!downloadedFile.exists())) {

									isSelfException = true;
									throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
								}

							} while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && (++Versuche < 60));

							if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) {

								isSelfException = true;
								throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen.");
							}
						}

						// Dateityp der heruntergeladenen Datei prüfen
						LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());

						// Only the listed extensions count as a failed download, for example an
						// HTML error page. "CSV" and every other extension are accepted and
						// parsed.
						filetype = FilenameUtils.getExtension(downloadedFile.getAbsolutePath()).toUpperCase();
						if (filetype.toLowerCase().equals("txt") || 
							filetype.toLowerCase().equals("htm") ||
							filetype.toLowerCase().equals("html") ||
							filetype.toLowerCase().equals("asp") || 
							filetype.toLowerCase().equals("js")) {

							LogWarn.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "wrong downloaded file: " + downloadedFile.getAbsolutePath() + " / falscher Dateityp, versuche es nochmals ...");

							// der Download war nicht erfolgreich, neuer Versuch (Versuchszähler + 1)
							if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
							downloadCount++;
							downloadedFileIsFalse = true;
						} else {

							downloadedFileIsFalse = false;
						}

						// downloadCount starts at 1 and grows only on a wrong file type. The third
						// wrong file therefore raises it to 4 and aborts; at most three downloads
						// are tried.
						if (downloadCount >= 4) {

							isSelfException = true;
							throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
						}
					} while (downloadedFileIsFalse); // true = falscher Dateityp

					String fileResponse = "";
					// With the encoding fixed to UTF-8, the conversion branch below runs only if
					// this value is changed.
					String fileencoding = "UTF-8"; // Hard-gesetzt da das in der Regel UTF-8 sein sollte

					// The file is read as UTF-8 regardless of what the bank sends.
					fileResponse = new String(org.apache.commons.io.FileUtils.readFileToString(downloadedFile, java.nio.charset.Charset.forName(fileencoding)));
					
					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "raw-fileResponse witout file-encoding convert:\n\n" +
															 	  "====================== BEGIN DATA ======================\n" +
																  fileResponse + "\n" +
																  "======================= END DATA =======================\n");

					if (!fileencoding.equals("UTF-8")) {

						LogInfo.invoke(LogInfo, "[WebSync:AMEX] " + getLogMethod + "CSV-Datei mit Zeichen-Codierung '" + fileencoding + "' auslesen und zu System-Codierung '" + System.getProperty("file.encoding") + "' konvertieren...");

						byte[] filebytes = fileResponse.getBytes(java.nio.charset.Charset.forName(fileencoding));
						doctext = new String(filebytes, System.getProperty("file.encoding"));
					} else {

						doctext = fileResponse;
					}

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "getDataExport: soeben abgeholte und ausgelesene " + filetype + "-Rechnung (text):\n\n" +
																 			 	  "====================== BEGIN DATA ======================\n" +
													  							  doctext + "\n" +
													  							  "======================= END DATA =======================\n");

					// Die gerade runtergeladene Datei wieder löschen um ein sauberes Datenverzeichnis zu hinterlassen
					if (!localTest) {

						LogDebug.invoke(LogDebug, "[WebSync:AMEX] " + getLogMethod + "deleting downloaded transactions-file ...");
						// This deletion keeps the next run's lastFileModified from returning this
						// same file.
						FileSysUtils.forceDeleteTarget(downloadedFile);
					}
				}
				
				// Warten bis Fehlermeldung anzeigt dass ein Problem am Server vorlag
				try {

					// The server-error text is checked only after any download. With wait1, a
					// missing message costs about one second.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//span[contains(.,'Leider konnten wir Ihre Registrierung bei Online Services nicht')]")));
					throw new Exception("Anfrage-Verarbeitungsfehler (AMEX) ... Leider konnten wir Ihre Registrierung bei Online Services nicht vollständig bearbeiten. Bitte versuchen Sie es später erneut");
				} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException waiterror) {} // Meldung so nicht gefunden, SELENIUM wartet
			}

			String[] dataResponse = new String[2];
			dataResponse[0] = doctext;
			dataResponse[1] = Double.toString(amount);

			// Erzeugt ein zwei-dimensionales Array aus den in der AMEX CSV-Datei gefundenen Daten
			// (Feldbegrenzer '"', Trennzeichen ',')
			String[][] matrixArrayData = null;
			// doctext is never null here, because the placeholder text is always assigned before.
			// When there is no download, its lines fail the date test below, so the transaction
			// list is empty.
			matrixArrayData = StringCharUtils.data2matrixArray(doctext, '"', ',', externalLogger);

			// Format der Pseudo ArrayList:
			// 0 =  Datum, 
			// 1 =  Valuta, 
			// 2 =  Betrag, 
			// 3 =  Saldo danach, 
			// 4 =  Währung, 
			// 5 =  Umsatzart,
			// 6 =  Verwendungszweck, 
			// 7 =  IBAN, 
			// 8 =  BIC, 
			// 9 =  Gegenkontoname,
			// 10 = Gegenkontonummer, 
			// 11 = Blz, 
			// 12 = Kommentar(vom User), 
			// 13 = Primanotakennzeichen, 
			// 14 = Kundenreferenz,
			// 15 = End-to-End-Referenz, 
			// 16 = Mandatsreferenz, 
			// 17 = Transaktions-ID, 
			// 18 = Zeilennummer im Auszug
			// 19 = Marker vorhanden?
			ArrayList transactionDataList = new ArrayList();

			// Keine Daten-Array Rückgaben die Fehlermeldungen beinhalten basteln,
			// sondern die Java-Exception übernimmt die Verarbeitung für Fehler

			// Gesamte Matrix durchsuchen und mit den Ausnahmen die Werte übergeben:
			int arrayRowCount = 0;
			double betrag = 0D;

			// Betrag steht in Spalte 2, bei 5 Spalten in Spalte 4
			int betragSpalte = 2;

			// The amount column is decided once, from the width of the first matrix row. The value
			// 5 means a five-column export where the amount sits at index 4; otherwise index 2 is
			// used.
			if (matrixArrayData[0].length == 5) {

				betragSpalte = 4;
			}

			for (int i = 0; i < matrixArrayData.length; i++) {

				// Null rows and rows with an empty first cell are skipped before the date test.
				if (matrixArrayData[i] == null || StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) // Zeilen die nicht mit Daten gefüllt sind überspringen...
					continue;

				LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");

				try {

					// A row counts as a transaction only if its first cell splits on "/" into at
					// least three parts that parse as numbers. parseFloat is used purely as that
					// test. For example, "05/03/2024" passes, the header "Datum" fails with
					// NumberFormatException, and "05/03" fails with
					// ArrayIndexOutOfBoundsException.
					String[] checkColumn = matrixArrayData[i][0].split("/");
					float testnumber = Float.parseFloat(checkColumn[0]);
					testnumber = Float.parseFloat(checkColumn[1]);
					testnumber = Float.parseFloat(checkColumn[2]);

					// Wenn an der ersten Stelle in der Zeile ein Datum vorhanden ist handelt es sich um eine Umsatzzeile!
					// NumberFormatException sonst sicherheitshalber abfangen

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
				} catch (NumberFormatException e) {

					continue;
				} catch (ArrayIndexOutOfBoundsException e) {

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + e.toString());
					continue;
				}

				try {

					// arrayRowCount always indexes the list just added, because it is incremented
					// only after all 20 fields are in place. Any failure inside this block throws,
					// so a partly filled row is never returned.
					transactionDataList.add(new ArrayList());

					// Datum (dd/MM/yyyy) in Date-Format wandeln
					String[] arraydatum = (matrixArrayData[i][0].split("/"));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));

					// Month is passed zero-based, so "05/03/2024" becomes getDate(2024, 2, 5). The
					// value date is parsed from the same cell as the booking date.
					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
					// Valuta = Buchungsdatum
					String[] arrayvaluta = (matrixArrayData[i][0].split("/"));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));

					// Umsatz in Double-Format wandeln und Vorzeichen umdrehen
					betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][betragSpalte], externalLogger));

					// Multiplying by -1 flips the sign, so the type check below treats a CSV
					// charge as negative and a credit as positive. For example, 49.90 becomes
					// -49.9 and is labelled "Abrechnung", while -100.00 becomes 100.0 and is
					// labelled "Zahlung / Überweisung". A zero amount becomes -0.0, and
					// String.valueOf(-0.0) is "-0.0", so it is labelled "Abrechnung".
					betrag = betrag * -1;

					((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0")); // [3]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));

					// Währung ist immer Euro! [4]
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));

					// Umsatzart ermitteln
					if (String.valueOf(betrag).indexOf("-") == -1)
						((ArrayList) transactionDataList.get(arrayRowCount)).add("Zahlung / Überweisung"); // [5]
					else
						((ArrayList) transactionDataList.get(arrayRowCount)).add("Abrechnung"); // [5]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));

					// An empty description cell yields an empty string, so index 6 always exists.
					if (! StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1])) {

						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][1])); // [6]
					}
					else {

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [6]
					}

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));

					// Bring den Index 7 @ IBAN  in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [7]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));

					// Bring den Index 8 @  BIC  in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [8]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));

					// Bring den Index 9 @ Gegenkonto-Name in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [9]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));

					// Bring den Index 10 @  Gegenkonto-Nummer in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [10]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));

					// Bring den Index 11 @  Gegenkonto-BLZ in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [11]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));

					// Bring den Index 12 @  Kommentar vom User in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [12]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));

					// Bring den Index 13 @  Primanotakennzeichen in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [13]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));

					// Bring den Index 14 @  Kundenreferenz in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [14]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));

					// Bring den Index 15 @  EndToEnd-Referenz in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [15]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));

					// Bring den Index 16 @  Mandatsreferenz in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [16]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));

					// Bring den Index 17 @  Transaktions-ID in Sync
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // [17]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));

					// Meine eigene Zählung der Sätze mit interner Zeilennummer seit Einlesen aus dem Auszug für Sort-Funktion
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1)); // [18]

					// This is the 1-based position in the matrix, skipped rows included, so the
					// sort keeps source order for equal dates.
					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));

					// Selber hinzugefügte Spalte für Markierung ob Umsatzdaten vorhanden - zunächst immer false
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Boolean.FALSE); // [19]

					LogTrace.invoke(LogTrace, "[WebSync:AMEX] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

					arrayRowCount++;
				} catch (Exception error) {

					isSelfException = true;
					throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
				}
			}

			// [0] Umsatzdaten Pseudo-ArrayList sortieren
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);

			// Array [0] zusammenbauen: Header befüllen
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("AMEX", creditCardNr, amount, Double.NaN, 0.0, fromDateSimple, toDateSimple);

			// [1] Full ArrayList zusammenbauen, jetzt erst die vereinigung von Header und Daten
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);

			// The result is the header from createBankArrayListHeader followed by the sorted rows,
			// each with 20 entries in the order listed above.
			return sortetBankArrayListAndData;
		} catch (Exception error) {

			// isSelfException is only ever set right before a throw, so it is true only while an
			// exception is on its way out. True passes the message on unchanged; false adds a
			// prefix and the full stack trace. In both cases only a message string survives, not
			// the original exception as cause.
			if (isSelfException) {

				throw new Exception(error.getMessage());
			} else {

				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
