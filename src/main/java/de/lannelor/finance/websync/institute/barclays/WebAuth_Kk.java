package de.lannelor.finance.websync.institute.barclays;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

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
 * Klasse rund um den Web-Login für diese Bank
 */
public class WebAuth_Kk {
	
	/**
	 * Funktion zum Login in das Web-Banking
	 * @param responseLogin - String; Login-Name
	 * @param responsePassword - String; responsePassword password
	 * @param seleniumWebDriver - Selenium WebDriver Object
	 * @param optionalOptions - wird nicht genutzt
	 * @param externalLogger - Klasse des Loggers
	 * @param externalProgressMonitor - Klasse des Progress monitors, wird an die Fehlerprüfung weitergereicht
	 * @param externalDialogInterface - Klasse des Dialogs; hier für z.B. TAN-Abfragen
	 * @return seleniumWebDriver - Selenium WebDriver Object (updated)
	 * @throws Exception - Fehlermeldung
	 */
	public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		//Initiiere wichtige Logger und Listener-Methoden aus den externen Dependencies
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		// The result is discarded, but the lookup still throws NoSuchMethodException when
		// trace(String) is missing, so login fails before the browser is touched.
		externalLogger.getMethod("trace", String.class);
		// askTAN must take three Strings; its result is cast to String when it is called.
		Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
		//Logger-String-Prefix
		final String getLogMethod = "[WebLogin] ";
		//Boolean zum Erkennen, ob die Fehlermeldung ohne Überarbeitung nochmal geworfen werden kann (selbstreflektiv über einem throw)
		boolean isSelfException = false;
		//Unterschiedlich lange Wartedefinitionen
		//Normales Warten in WebDriver-Timeout-Länge
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver,Duration.ofSeconds(30L));
		//Kürzeres Warten für Abfragen ohne LoadingElemente
		WebDriverWait shortWait = new WebDriverWait(seleniumWebDriver,Duration.ofSeconds(2L));
		try {
			LogInfo.invoke(LogInfo,"[WebSync:Barclays] " + getLogMethod + "Barclays" + "-Login aufrufen ... (GET " + "https://banking.barclaycard.de" + ")");
			int waiter = 0;
			try {
				//Open Webpage und Standardwartefunktion aufrufen
				seleniumWebDriver.get("https://banking.barclaycard.de");
				SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, true, externalLogger);
				// Only the hash of the window handle is logged.
				LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception e) {
				isSelfException =true;
				// The stack trace is put into the message because the outer catch keeps only
				// getMessage() for flagged exceptions.
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			}
			//LOADER-Seite rausschmeissen
			// Ziel wäre die Seite so schnell wie es geht zu finden, da das LOADER-Element nicht immer so erscheint... setze dort 2 Sekunden mit wenig Retry an. Wenn dann nichts gefunden wird, fortfahren
			do {
				try {
					shortWait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(WebUtils_Kk.LOADER_PATH)));
					LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + getLogMethod + "Warte das Laden der Loginseite ab ...");
					waiter = 0;
				} catch (TimeoutException | NoSuchElementException shortTimeout) {
					waiter++;
					Thread.sleep(1 * 1000);
				}
			} while (waiter >= 2);
			//Checke Seite auf Error
			String pageLoginResponse = seleniumWebDriver.getPageSource(); 
			try {
				// Errors shown on the page are reported by this call throwing; its message is
				// reused as it is.
				WebUtils_Kk.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch(Exception e) {
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: " + e.getMessage());
			}
			//Warte, bis Loginfelder auftauchen
			wait.until(ExpectedConditions.presenceOfElementLocated(By.id("UserName-field")));
			//Checke ob die Seite mutmaßlich komplett geladen wurde (und Cookie-Bestimmungen wurden akzeptiert). Nutze dafür ein geprüftes (vorhandenes) Bild auf der Loginseite
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Barclays] ", "Barclays Bank Ireland PLC Hamburg", "institutlogo-barclaysvisa.png", WebUtils_Kk.COOKIE_DETECT_PATH, WebUtils_Kk.COOKIE_ACCEPT_PATH, WebUtils_Kk.LOADER_CATCHSTRING, WebUtils_Kk.LOADER_EXCLUSIONS, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, externalLogger);
			//Setze das Login-Formular
			try {
				WebElement inputUsername = seleniumWebDriver.findElement(By.id("UserName-field"));
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "inputUsername: " + inputUsername);
				WebElement inputPasswd = seleniumWebDriver.findElement(By.id("Password-field"));
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "inputPassword: " + inputPasswd);
				//Warte bis die Eingabefenster aktiv sind, um die Zugangsdaten hineinzuschreiben
				wait.until(ExpectedConditions.elementToBeClickable(inputUsername));
				//Schreibe die Logindaten in die Felder und führe jeweils eine JS-Warte-Funktion aus
				inputUsername.sendKeys(responseLogin);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				// The password field is clicked to take focus before typing. The username field is
				// only awaited until it is clickable.
				inputPasswd.click();
				inputPasswd.sendKeys(responsePassword);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(e));
			}
			//Klicke auf den Weiter-Button (Login)
			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,"submitContinue", "//button[@id='btn-NextButton']", WebUtils_Kk.LOADER_CATCHSTRING, WebUtils_Kk.LOADER_EXCLUSIONS, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, true, externalLogger);
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			} 
			//Prüfe die Antwortseite
			String pageAfterLoginResponse = seleniumWebDriver.getPageSource(); 
			try {
				WebUtils_Kk.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch(Exception e) {
				isSelfException = true;
				throw new Exception(e.getMessage());
			}
			//2FA-Prüfung - stelle ein, dass das aktiv verwendete Verfahren gecheckt werde soll
			String tanArt = "mobileTAN";
			String detectTANformPath = "//vc-main-container[@id='OTPContentContainer']";
			String secTextPath ="//vc-label[@vb-id='CheckOTPInstruction' or @vb-id='SmsSentLabel'or @vb-id='MobileNumberLabel' or @id='CheckOTPInstruction' or @id='SmsSentLabel'or @id='MobileNumberLabel']";
			String tanInputPath = "//input[@id='OTPPassword-Full-field']";
			// The same button id is used for the login "continue" step, the TAN submit and the
			// logout confirmation.
			String submitTanPath = "//button[@id='btn-NextButton']";
			boolean retryInput = false;
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
			try {
				//Standard-Wartefunktion für kleine Timeouts
				LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + getLogMethod + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: " + shortWait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
				do {
					// Several instruction labels can match. "[1]" takes the first in document
					// order as the text shown in the dialog.
					String secText = seleniumWebDriver.findElement(By.xpath("(" + secTextPath + ")[1]")).getText().trim();
					String userTanInput = null;
					try {
						//Abfragedialog mit seinem Text
						userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, "institutlogo-barclaysvisa.png");
					} catch (InvocationTargetException dialogException) {
						isSelfException = true;
						// A user cancel is recognised only by the cause's toString containing
						// "OperationCanceledException". Any other dialog failure is logged and
						// reported as a faulty dialog.
						if (!StringCharUtils.isNullOrEmptyOrNothing(dialogException.getCause().toString()) && dialogException.getCause().toString().contains("OperationCanceledException")) { //Umwandlung von Null, leer oder nichts zu false
							throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
						} else {
							LogError.invoke(LogError, "[WebSync:Barclays] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(dialogException));
							throw new Exception("TANAuthDialog fehlerhaft: " + dialogException.getMessage());
						}
					}
					//Trage die TAN in das Eingabefeld ein
					WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "tanInput: " + tanInput);
					tanInput.click();
					tanInput.sendKeys(userTanInput);
					//Klicke auf den Submit/Weiter-Button (ggf. erst nach Scrollen)
					WebElement submitTan = seleniumWebDriver.findElement(By.xpath(submitTanPath));
					JavascriptExecutor jse = (JavascriptExecutor)seleniumWebDriver;
					// Scrolls the submit button into the viewport before it is clicked.
					jse.executeScript("arguments[0].scrollIntoView(true);",submitTan);
					try {
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN", submitTanPath, WebUtils_Kk.LOADER_CATCHSTRING, WebUtils_Kk.LOADER_EXCLUSIONS, WebUtils_Kk.LOADER_PATH, WebUtils_Kk.LOADER_TEXT, true, externalLogger);
					} catch (Exception e) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
					}
					// A fixed 1-second pause before reading the page source, because the click
					// does not wait for the next page here.
					Thread.sleep(1*1000); //statische Wartezeit, um die neue Seite abzuwarten.
					//Prüfe die Antwortseite
					String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource(); 
					try {
						WebUtils_Kk.checkSeleniumResponseHasError(pageAfter2FLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch(Exception e) {
						isSelfException = true;
						throw new Exception(e.getMessage());
					}
					//Prüfe, ob die Abfrageseite direkt nochmal erscheint (also erneut TAN-Abfragen sollen)
					try {
						// If the TAN form shows up again within 2 seconds after submitting, the
						// user is asked again. The loop keeps going until the form stays away or
						// the dialog throws.
						shortWait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
						retryInput = true;
					} catch (TimeoutException noSecondSec) {
						retryInput = false;
					}
					//beende Schleife, wenn keine TAN-Eingabe mehr angezeigt wird
				} while(retryInput);
			} catch (TimeoutException noSecondSec) { //!!!! Verabschiede schon zuvor, wenn die Abfrage nicht erscheint
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + noSecondSec.getMessage());
			}
			//Checke, ob wir noch auf der Loginseite sind (Erkenne Felder der Loginseite)
			try {
				// Finding either login field means the login did not go through. The
				// NoSuchElementException below is the success path.
				seleniumWebDriver.findElement(By.xpath("//input[@id='UserName-field' or @id='Password-field']"));
				isSelfException = true;
				throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			} catch (TimeoutException | NoSuchElementException shortTimeout) {
				//Leere Fehlerbearbeitung, weil wir nicht zur Loginseite weitergeleitet wurden...
			}
			return seleniumWebDriver;
		} catch(Exception e) {
			// Flagged exceptions already carry a finished user message, so only the message is
			// rethrown, without logging or a prefix. Anything else is logged with its stack trace
			// and gets the generic prefix.
			if(isSelfException) {
				throw new Exception(e.getMessage());
			} else {
				LogError.invoke(LogError, "[WebSync:Barclays] " + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(e));
				throw new Exception("Fehlermeldung des Systems: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Methode zum Ausloggen im Web-Banking
	 * @param seleniumWebDriver - selenium webdriver, in der bereits ein Login durchlaufen wurde
	 * @param optionalOptions - wird nicht genutzt
	 * @param externalLogger - Java Klasse des Loggers
	 * @param externalProgressMonitor - wird an die Fehlerprüfung weitergereicht; hier für z.B. ProgressBars
	 * @param externalDialogInterface - wird an die Fehlerprüfung weitergereicht; hier für z.B. TAN-Abfragen
	 * @throws Exception - Fehlermeldung
	 */
	public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface ) throws Exception {
		//Initiiere wichtige Logger und Listener-Methoden aus den externen Dependencies
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		//Logger-String-Prefix
		final String getLogMethod = "[WebLogout] ";
		//Boolean zum Erkennen, ob die Fehlermeldung ohne Überarbeitung nochmal geworfen werden kann (selbstreflektiv über einem throw)
		boolean isSelfException = false;
		//Wartemechanik nutzen
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(7L)); //Warte max. 7 Sekunden, bevor ein Timeout geworfen wird
		//String präparieren im Falle, dass ein Error-Popup per JS gecheckt wird
		String loaderCatchString = "spinner-loading-overlay show"; //hier: die Klassenbeschreibung
		// Logout uses its own loader values instead of the WebUtils_Kk constants used during
		// login.
		String loaderExclusion = "DummyExclutionCatchString"; //wir wollen hier nichts ausrschließen
		String loaderPath = "//div[@class='spinner-loading-overlay show']"; //gefundener xPath für das LOADER-Element
		String loaderText = "DummyLoaderText";
		try {
			//Klicke auf den Logout-Button
			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,"logoutButton", "(//button[@id='btn-LogoutButtonText'])[1]", loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			}
			LogInfo.invoke( LogInfo,"[WebSync:Barclays] " + getLogMethod + "Abmelden bestätigen durch JA klicken ... ");
			try {
				try {
					// The German label "Ja" is tried first, then the English "Yes". If neither
					// exists, the second NoSuchElementException is wrapped as a WebDriver error.
					seleniumWebDriver.findElement(By.cssSelector("button[id=btn-NextButton][aria-label=Ja]")).click();
				} catch (NoSuchElementException isEng) {
					seleniumWebDriver.findElement(By.cssSelector("button[id=btn-NextButton][aria-label=Yes]")).click();
				}
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			}
			//Checke Antwort
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "postLogoutPage: " + seleniumWebDriver); 
			// The source is read right after the confirm click, so the error check sees the page
			// at that moment, before the confirmation text is awaited.
			String postLogoutPage = seleniumWebDriver.getPageSource(); 
			String successLogoutXpath = "//*[contains(.,'Sie haben sich ausgeloggt') or contains(.,'Sie haben sich erfolgreich ausgeloggt') or contains(.,'You have successfully logged out')]"; 
			try {
				WebUtils_Kk.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch(Exception e) {
				isSelfException = true;
				throw new Exception(e.getMessage());
			}
			//Checke, ob wir noch auf der Success-Session-Stop-Seite sind (Erkenne Nachricht korrekt ausgeloggt)
			try {
				// Waits up to 7 seconds for a German or English logout confirmation.
				LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + getLogMethod + "Gefundene Logout-Bestätigung: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
				//Warte auf JS/JQuery
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			} catch (TimeoutException | NoSuchElementException e) {
				// The full page source is written at trace level only, so it can be analysed
				// without filling normal logs.
				LogTrace.invoke(LogTrace,"[WebSync:Barclays] " + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			} catch (Exception e) {
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			}
			LogInfo.invoke( LogInfo,"[WebSync:Barclays] " + getLogMethod + "Logout bei der '" + "Barclays Bank Ireland PLC Hamburg" + "' war erfolgreich");
			return;
		} catch (Exception e) {
			if(isSelfException) {
				throw new Exception(e.getMessage());
			} else {
				LogError.invoke(LogError, "[WebSync:Barclays] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(e));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + e.getMessage());
			}
		}
	}

}
