/*
 * Drives a Selenium browser through the bank's web login, its security-question page, reading a
 * session ID from the page source, and logout. The class has only static methods and no fields, so
 * calls share nothing but the WebDriver the caller passes in. The caller also passes three classes
 * whose logging and warning-dialog methods are looked up by reflection. Each method acts on
 * whatever page the driver currently shows, so it only works at the matching step of the site's
 * flow. Page error checks and the mTAN step are delegated to WebUtils. The login, question and
 * logout methods rethrow failures as plain Exceptions with German user-facing messages.
 */
package de.lannelor.finance.websync.institute.bankofscotland;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebAuth {

	/** Login with user name and password
	 * @param responseLogin
	 * @param responsePassword
	 * @param seleniumWebDriver
	 * @param optionalOptions
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @return [seleniumWebDriver]
	 * @throws Exception: [your message] ([caused by exception, if available])
	 */
	public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// Usage of external logger and dialog
		final Method LogInfo					= externalLogger.getMethod("info", String.class);
		// Each getMethod lookup runs before the try block, so a missing public method of that
		// signature throws NoSuchMethodException straight to the caller, unwrapped. The Method
		// object itself is passed as the invoke target, and Java ignores that target only for
		// static methods, so the logger and dialog classes must expose these methods as static.
		final Method LogError					= externalLogger.getMethod("error", String.class);
		final Method LogDebug					= externalLogger.getMethod("debug", String.class);
		externalLogger.getMethod("trace", String.class);
		final Method DialogWarn					= externalDialogInterface.getMethod("warn", String.class, String.class);

		final String getLogMethod = "[WebLogin] ";
		// isSelfException marks an exception this method built with its own message. The outer
		// catch rethrows only that message, while any other exception is logged with its stack
		// trace and given a system-error prefix. It therefore has to be set before each throw
		// inside the try.
		boolean isSelfException = false;
		// One 30-second wait serves both the user name and the password field. until throws
		// TimeoutException if the element never appears, and the surrounding catch turns that into
		// a field error.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));

		try {
			// call loginpage/userpage to get the login-formular
			LogInfo.invoke(LogInfo, "[WebSync:BankOfScotland] "+getLogMethod+"BankOfScotland-Login aufrufen ... (GET https://banking.bankofscotland.de/eBankingClient/pages/login/login.jsf#login)");
			try {
				// The page is loaded and the JS/jQuery waits finish before the source is read. Any
				// failure here is wrapped together with its full stack trace.
				seleniumWebDriver.get("https://banking.bankofscotland.de/eBankingClient/pages/login/login.jsf#login");
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// extract content out of the page
			final String pageLoginResponse = seleniumWebDriver.getPageSource();

			// check if there was an error
			try {
				// The helper gets the raw page source and the driver and signals a problem by
				// throwing. Only its message is kept, behind a login-page prefix.
				WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
			}

			try {
				// This waits for the field's presence, not its visibility, before typing the user
				// name into it.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id("contentForm:Benutzerkennung")));
				final WebElement inputUser = seleniumWebDriver.findElement(By.id("contentForm:Benutzerkennung"));
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod + "inputUser: " + inputUser);
				inputUser.sendKeys(responseLogin);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehler beim Setzen des Login-Feld inputUser (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}

			try {
				// The same btn-submit link advances both steps of the two-step form: here after
				// the user name, later after the password.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitContinue", "//a[contains(@class,'btn-submit')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// A fixed two-second pause lets the next page render before its source is captured.
			// Without it, the error checks below could run on the previous page.
			Thread.sleep(2000);
			String pageLogin2Response = seleniumWebDriver.getPageSource();

			// check if there was an error
			try {
				WebUtils.checkSeleniumResponseHasError(pageLogin2Response, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}

			// fehlerprüfung (ob z.B. nur per mTan an den neuen Usernamen erhältlich zu sein hat)
			try {
				// findElement throws NoSuchElementException when the text is absent, and the catch
				// swallows it so the flow continues. If the text is found, the thrown Exception is
				// not one of the caught types, so it escapes to the outer catch.
				seleniumWebDriver.findElement(By.xpath("//div[contains(.,'dass nur Sie Ihren neuen Benutzernamen erhalten')]"));
				isSelfException = true;
				throw new Exception("Bitte identifizieren Sie sich manuell im Online-Banking per mTAN und erstellen zuerst Ihren neuen Benutzernamen. So stellen wir sicher, dass nur Sie Ihren neuen Benutzernamen erhalten.");
			} catch (TimeoutException|NoSuchElementException ignored1) {
				// do nothing here
			}

			// fehlerprüfung (ob z.B. userdaten nicht mehr vorhanden sind)
			try {
				seleniumWebDriver.findElement(By.xpath("//div[contains(.,'Der von Ihnen eingegebene Benutzername ist leider nicht mehr g')]"));
				final String formErrorText = "Der von Ihnen eingegebene Benutzername ist leider nicht mehr gültig. Sie haben Ihren neuen Benutzernamen beim 1. Login per SMS erhalten.";
				// Unlike the other text checks, this one also shows a warning dialog with the
				// message and an image name before throwing.
				DialogWarn.invoke(DialogWarn, "Meldung der Bank of Scotland:\n\n\n"+formErrorText, "institutlogo-bankofscotland.png");
				isSelfException = true;
				throw new Exception(formErrorText);
			} catch (TimeoutException|NoSuchElementException ignored1) {
				// do nothing here
			}

			try {
				// The password field exists only on the page reached after the user name was
				// submitted, so this wait depends on the first submit having worked.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id("contentForm:password")));
				final WebElement inputPasswort = seleniumWebDriver.findElement(By.id("contentForm:password"));
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod + "inputPasswort: " + inputPasswort);
				inputPasswort.sendKeys(responsePassword);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehler beim Setzen des Login-Feld inputPasswort (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}

			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitContinue", "//a[contains(@class,'btn-submit')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			Thread.sleep(2000);
			// The variable is reused for the page after the password step, so the following checks
			// see only this newer source.
			pageLogin2Response = seleniumWebDriver.getPageSource();

			// check if there was an error
			try {
				WebUtils.checkSeleniumResponseHasError(pageLogin2Response, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}

			// fehlerprüfung (ob der user gesperrt wurde)
			try {
				// This uses the same found-means-failure pattern as the checks above, here for a
				// locked account.
				seleniumWebDriver.findElement(By.xpath("//div[contains(.,'Ihr Zugang ist gesperrt')]"));
				isSelfException = true;
				throw new Exception("Wir haben Ihren Zugang aufgrund von drei Passwort bzw. mTAN Eingaben gesperrt. Entsperren Sie Ihren Zugang jetzt online.");
			} catch (TimeoutException|NoSuchElementException ignored1) {
				// do nothing here
			}

			// MTAN Code
			seleniumWebDriver = WebUtils.checkForMTAN(seleniumWebDriver, externalLogger, externalDialogInterface, externalProgressMonitor);

			try {
				// The driver returned by the mTAN check has already replaced the local one. If the
				// login form's action is still present after that, no known error was detected,
				// yet the login did not complete, so this counts as a failure.
				seleniumWebDriver.findElement(By.xpath("//form[@action='/eBankingClient/pages/login/login.jsf']"));
				isSelfException = true;
				throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			} catch (TimeoutException|NoSuchElementException ignored) {
				// do nothing here
			}

		} catch (Exception error) {
			// Both branches create a new Exception without a cause. Self exceptions keep their
			// text unchanged, so the user sees exactly the message built above.
			if(!isSelfException) {
				LogError.invoke(LogError, "[WebSync:BankOfScotland] "+getLogMethod+"Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("Fehlermeldung des Systems: "+error.getMessage());
			} else {
				throw new Exception(error.getMessage());
			}
		}

		// The returned driver may be a different instance than the one passed in, if the mTAN step
		// replaced it.
		return seleniumWebDriver;
	}

	/** Get security question
	 *
	 * @param seleniumWebDriver
	 * @param ExternalLogger
	 * @param ExternalProgressMonitor
	 * @param ExternalDialogInterface
	 * @return [asked Security question]
	 * @throws Exception: [your message] ([caused by exception, if available])
	 */
	public static String loginQuestionGetWithSelenium(WebDriver seleniumWebDriver, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception {

		final Method LogDebug                 =   ExternalLogger.getMethod("debug", String.class);
		final Method LogError                 =   ExternalLogger.getMethod("error", String.class);
		final Method LogTrace                 =   ExternalLogger.getMethod("trace", String.class);

		final String getLogMethod   = "[WebLoginQuestionGet] ";
		boolean isSelfException= false;
		// This uses a shorter 10-second wait. If frmmain never appears, the TimeoutException is
		// not a self exception and is reported as a system error.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

		try {
			LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"Login-Pagetitle Phase #2: " + seleniumWebDriver.getTitle() );

			wait.until(ExpectedConditions.presenceOfElementLocated(By.name("frmmain")));
			// Either the page title or the prompt text in the source is enough to treat the page
			// as the security question. Otherwise the method returns null, meaning no question was
			// asked.
			if(seleniumWebDriver.getTitle().equals("Security Question") || seleniumWebDriver.getPageSource().contains("Bitte beantworten Sie die folgende Sicherheitsfrage")) {
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"Seite 'Sicherheitsfrage' (Titel 'Security Question' oder Frage-Text) scheinbar erhalten");

				WebElement htmlTableDataInput;
				try {
					wait.until(ExpectedConditions.presenceOfElementLocated(By.name("fldquestion1")));
					htmlTableDataInput = seleniumWebDriver.findElement(By.name("fldquestion1"));
					LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"htmlTableDataInput: " + htmlTableDataInput);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Fehler beim Setzen des Inputs der Sicherheitsfrage (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
				}
				if (htmlTableDataInput == null) {
					isSelfException = true;
					throw new Exception("Kein Auslesen der Sicherheitsfrage möglich");
				}
				String formtextQuestion;
				try {
					// The question text is read from the value attribute of the fldquestion1
					// input, not from visible text.
					formtextQuestion = htmlTableDataInput.getAttribute("value");
					LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] "+getLogMethod+"formtextQuestion: " + formtextQuestion);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Fehler beim Lesen der Sicherheitsfrage (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
				}
				return formtextQuestion; // Text of security question
			} else {
				return null;    // no security question here
			}
		} catch (Exception error) {
			if(!isSelfException) {
				LogError.invoke(LogError, "[WebSync:BankOfScotland] "+getLogMethod+"Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
				// Unlike the other methods, this system-error message carries the full stack trace
				// rather than only the exception message.
				throw new Exception("Fehlermeldung des Systems: "+ExceptionUtils.getStackTrace(error));
			} else {
				throw new Exception(error.getMessage());
			}
		}
	}

	/** Filling in and setting of answer of security question
	 * @param ResponseAnswer
	 * @param seleniumWebDriver
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @return [seleniumWebDriver]
	 * @throws Exception: [your message] ([caused by exception, if available])
	 */
	public static WebDriver loginQuestionSetWithSelenium(String ResponseAnswer, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// Usage of external logger
		externalLogger.getMethod("info", String.class);
		final Method LogError                 =   externalLogger.getMethod("error", String.class);
		final Method LogDebug                 =   externalLogger.getMethod("debug", String.class);
		final Method LogTrace                 =   externalLogger.getMethod("trace", String.class);

		final String getLogMethod   = "[WebLoginQuestionSet] ";
		boolean isSelfException= false;
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

		try {
			try {
				// The answer is typed without a prior wait, so the answer field must already be on
				// the current page. The one-second pause follows the typing.
				WebElement inputSecAnswer = seleniumWebDriver.findElement(By.id("answer"));
				inputSecAnswer.sendKeys(ResponseAnswer);
				Thread.sleep(1000);
			} catch (Exception error) {
					// isSelfException stays false on this path and the next one. The outer catch
					// therefore logs these as system errors and adds its prefix to the message
					// already built here.
					throw new Exception("Fehler beim setzen der Sicherheitsfrage im Feld (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}

			WebElement submitSecAnswer;
			try {
				submitSecAnswer = seleniumWebDriver.findElement(By.name("fldGO"));
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"submitSecAnswer: " + submitSecAnswer);
			} catch (Exception error) {
				throw new Exception("Fehler beim Setzen des Formulars für Sicherheitsabfrage oder des Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}
			try {
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"click the submit-answer button ...");
				// After the click, the JS/jQuery waits and a fixed three-second pause both run
				// before the frame handling starts.
				submitSecAnswer.click();
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				Thread.sleep(3000);
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"page after secquestion: current webdriver hash: " + seleniumWebDriver.hashCode());
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			// finally switch to frame
			try {
				// The driver first returns to the top-level document, because the frame lookup is
				// resolved relative to the current context. If frame_txn does not appear within 10
				// seconds, the timeout is only traced and the driver stays on the top-level
				// document.
				seleniumWebDriver.switchTo().defaultContent();
				wait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt("frame_txn"));
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] "+getLogMethod+"frameToBeAvailableAndSwitchToIt(\"frame_txn\") war erfolgreich und somit wurde zum Frame gewechselt");
			} catch (TimeoutException|NoSuchElementException ignored1) {
				LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] "+getLogMethod+"frameToBeAvailableAndSwitchToIt(\"frame_txn\") hatte kein Ergebnis!");
			}
			try {
				// A missing frmmain is also only traced, so the method goes on to check whatever
				// page is present.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.name("frmmain")));
			} catch (TimeoutException|NoSuchElementException ignored) {
				LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] "+getLogMethod+"findElement(By.name(\"frmmain\") hatte kein Ergebnis!");
			}
			LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"after login phase#2: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());

			// check page of user after successfull login was fine
			String pageContentResponse = seleniumWebDriver.getPageSource();
			// The error helper runs first. Afterwards the source is searched for markers of the
			// security-login page, either the frame loading ENVLogin.jsp or the question prompt,
			// and finding either one means the answer did not complete the login.
			try {
				WebUtils.checkSeleniumResponseHasError(pageContentResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}

			// Catching errors and handling
			if (pageContentResponse.contains("name=\"frame_txn\" id=\"frame_txn\" src=\"ENVLogin.jsp\"") || pageContentResponse.contains("Bitte beantworten Sie die folgende Sicherheitsfrage")) {
				isSelfException = true;
				throw new Exception("Die Security-Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			}

		} catch (Exception error) {
			if(!isSelfException) {
				LogError.invoke(LogError, "[WebSync:BankOfScotland] "+getLogMethod+"Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("Fehlermeldung des Systems: "+error.getMessage());
			} else {
				throw new Exception(error.getMessage());
			}
		}

		return seleniumWebDriver;
	}

	/** Gather the session id from webdriver
	 *
	 * @param seleniumWebDriver
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @return SessionID from webdriver page or null on error
	 * @throws Exception: [your message] ([caused by exception, if available])
	 */
	public static String loginSessionID(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// Usage of external logger
		final Method LogDebug                 =   externalLogger.getMethod("debug", String.class);
		final Method LogTrace                 =   externalLogger.getMethod("trace", String.class);

		// No try/catch wraps this method, so WebDriver and helper exceptions reach the caller
		// unchanged.
		final String getLogMethod   = "[WebLoginSessionID] ";

		// Try to find the session-id from the selenium webdriver session
		LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"getSessionID: SessionMessage: "+seleniumWebDriver);

		final String sessionXML = seleniumWebDriver.getPageSource();

		// The ID is sliced from the marker idsession up to the next line break. If no line break
		// follows the marker, sessionIndexEnd is -1 and the substring call throws
		// StringIndexOutOfBoundsException.
		final int sessionIndexStart = sessionXML.indexOf("idsession");
		final int sessionIndexEnd = sessionXML.indexOf("\n", sessionIndexStart);
		LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] "+getLogMethod+"getSessionID: SessionIndex: "+sessionIndexStart);

		// With no marker, the page goes to the error helper, which may throw. If it does not, null
		// tells the caller that no ID was found.
		if (sessionIndexStart == -1) {    // no session id found on the page
			// check if there was an error
			WebUtils.checkSeleniumResponseHasError(sessionXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			return null;
		}
		if (StringCharUtils.isNullOrEmptyOrNothing(sessionXML)) {
			throw new Exception("Der SessionXML-String ist leer oder null");
		}
		String sessionID = StringCharUtils.shrinkString(sessionXML.substring(sessionIndexStart, sessionIndexEnd));
		// The removals run in this order on the shrunk slice. For a slice reading idsession =
		// 'X1'; they strip the marker, the equals sign, the quotes, the semicolon and the spaces,
		// leaving X1. replaceAll takes regular expressions, but these three characters match
		// literally there.
		sessionID = sessionID.replace("var", "");
		sessionID = sessionID.replace("idsession", "");
		sessionID = sessionID.replace("=", "");
		sessionID = sessionID.replaceAll("'", "");
		sessionID = sessionID.replaceAll(";", "");
		sessionID = sessionID.replaceAll(" ", "");
		LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] "+getLogMethod+"Ausgelesene SessionID zum weiterem Funktionsaufruf: " + sessionID);
		return sessionID;
	}

	/** Logout from online banking
	 *
	 * @param seleniumWebDriver
	 * @param optionalOptions
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @throws Exception: [your message] ([caused by exception, if available])
	 */
	public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		final Method LogInfo					            =   externalLogger.getMethod("info", String.class);
		final Method LogError					            =   externalLogger.getMethod("error", String.class);
		final Method LogTrace                 =   externalLogger.getMethod("trace", String.class);

		final String getLogMethod   = "[WebLogout] ";
		boolean isSelfException= false;

		try {

			// The logout link is located by a data-wt attribute that contains the word logout.
			final String logoutButtonPath = "//a[contains(@data-wt,'logout')]";
			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "logoutButton", logoutButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// This is a fixed two-second pause before the page after logout is read and checked.
			Thread.sleep(2000);
			final String postLogoutPageXML = seleniumWebDriver.getPageSource();

			// check if there was an error
			try {
				WebUtils.checkSeleniumResponseHasError(postLogoutPageXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			// Success is recognised by either of two German phrases in the source. Any other page
			// is traced in full for analysis and treated as a failure.
			if(postLogoutPageXML.contains("Erfolgreich abgemeldet") || postLogoutPageXML.contains("abgemeldet</h1>")) {
				LogInfo.invoke(LogInfo, "[WebSync:BankOfScotland] "+getLogMethod+"Logout bei der 'Bank of Scotland' war erfolgreich");
			} else {
				LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] "+getLogMethod+"Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n"+postLogoutPageXML);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			}
		} catch (Exception error) {
			// System errors get a stack-trace log and a logout-specific prefix. Self exceptions,
			// including the unknown-page case, keep their message unchanged.
			if(!isSelfException) {
				LogError.invoke(LogError, "[WebSync:BankOfScotland] "+getLogMethod+"WebLogout fehlerhaft! Stacktrace:\n"+ ExceptionUtils.getStackTrace(error));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
			} else {
				throw new Exception(error.getMessage());
			}
		}
	}

}
