/*
 * Drives a browser through a bank's web login, an optional security question, reading the session
 * ID and logout, all on a WebDriver that the caller supplies. Only loginWithSelenium opens a page
 * itself; the other methods read or act on whatever page the driver shows when they are called, so
 * they rely on an earlier step having left it there. Logging goes through info, error, debug and
 * trace methods looked up by reflection on the given logger class. Detecting errors on a page and
 * the mTAN step are handed to WebUtils. All methods but loginSessionID share one error scheme:
 * inner catches raise a user-facing message and set a local flag, and the outer catch passes such
 * messages on unchanged but logs and wraps any other exception.
 */
package de.lannelor.finance.websync.institute._archiv.psadirektbank;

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

public class WebAuth
{
	/**
	 * Logs in with the given user name and password across two forms: first the user field and
	 * PIN, then the password again on a second form, followed by the mTAN step. It returns the
	 * driver, which may be a different instance if WebUtils.checkForMTAN returns one. Every
	 * failure surfaces as an Exception with a German message for the user.
	 */
	public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
	{
		// Logger methods are resolved by name, each with one String parameter; getMethod throws
		// NoSuchMethodException before any browser action if the logger class lacks one of them.
		Method LogInfo = externalLogger.getMethod("info",String.class);
		Method LogError = externalLogger.getMethod("error",String.class);
		Method LogDebug = externalLogger.getMethod("debug",String.class);
		Method LogTrace = externalLogger.getMethod("trace",String.class);

		String getLogMethod = "[WebLogin] ";
		// Set just before each deliberate throw so the outer catch can tell its own messages from
		// unexpected exceptions; the flag must already be true when that throw reaches the outer
		// catch.
		boolean isSelfException = false;
		WebDriver driver = seleniumWebDriver;
		// Only the explicit until calls below use this 30-second limit; the plain findElement
		// calls do not wait on it.
		WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(30));

		try
		{
			LogInfo.invoke(LogInfo,"[WebSync:PSADirektbank] "+getLogMethod+"PSADirektbank-Login aufrufen ... (GET " + "https://www.psa-direktbank.de/services_cloud/portal/" + ")");
			try
			{
				driver.get("https://www.psa-direktbank.de/services_cloud/portal/"); // seite aufrufen
				// Waits for page loading, using the loader path and text from WebUtils, before the
				// page source is read.
				SeleniumUtils.waitForPageLoading(driver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] "+getLogMethod+"loginpage: current webdriver hash: " + driver.getWindowHandle().hashCode());
			}
			catch (Exception error)
			{
				// The stack trace goes into the message because, for flagged exceptions, the outer
				// catch forwards only getMessage.
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			
			// The source is captured once here, and the error check runs on this snapshot, so
			// later changes made by page scripts are not seen.
			String pageLoginResponse = driver.getPageSource();
			try // Seite evtl mit Fehlermeldungen auswerten
			{
				WebUtils.checkSeleniumResponseHasError(pageLoginResponse, driver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
			}
			
			try // Login-Informationen einsetzen
			{
				// Waits up to 30 seconds for the user field, which also confirms the form is
				// rendered before the PIN field is looked up without a wait.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id("vrNetKey"))); // Loginfeld
				WebElement inputUser = driver.findElement(By. id("vrNetKey"));
				LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] "+getLogMethod+"inputUser: "+ inputUser);
				
				WebElement inputPasswort = driver.findElement(By.id("pin"));
				LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] "+getLogMethod+"inputPasswort: "+ inputPasswort);
				
				// Werte setzen
				inputUser.sendKeys(responseLogin);
				// The script activity triggered by each input is awaited before the next field is
				// filled.
				SeleniumUtils.waitForJSandJQueryToLoad(driver);
				inputPasswort.sendKeys(responsePassword);
				SeleniumUtils.waitForJSandJQueryToLoad(driver);				
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("Fehler beim Setzen des Login-Feld inputUser (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}
			
			try
			{
				// Clicks the sign-in button found by XPath and passes the loader constants so the
				// helper can handle the loading that follows the click.
				SeleniumUtils.clickElementHandleErrors(driver, "submitLogin", "//button[@id='signIn']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			
			// Read again after the submit, so the error check sees the page that followed sign-in.
			String pageLogin2Response = driver.getPageSource();
			try // Seite evtl mit Fehlermeldungen auswerten
			{
				WebUtils.checkSeleniumResponseHasError(pageLogin2Response, driver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			
			try
			{
				// findElement throws NoSuchElementException when the notice is absent, and the
				// catch below swallows it. When the notice is present, the plain Exception thrown
				// next is not matched by that catch and reaches the outer catch with the flag set.
				driver.findElement(By.xpath("//div[contains(.,'dass nur Sie Ihren neuen Benutzernamen erhalten')]")); // textes startet mit... Bitte identifizieren Sie sich manuell im Online-Banking per mTAN und erstellen zuerst Ihren neuen Benutzernamen. So stellen wir sicher, dass nur Sie Ihren neuen Benutzernamen erhalten.
				isSelfException = true;
				throw new Exception("Bitte identifizieren Sie sich manuell im Online-Banking per mTAN und erstellen zuerst Ihren neuen Benutzernamen. So stellen wir sicher, dass nur Sie Ihren neuen Benutzernamen erhalten.");
			}
			catch (TimeoutException|NoSuchElementException e1)
			{
				// Ok
			}
			
			try
			{
				// Same pattern for the notice that the user name is no longer valid; the login
				// continues only when this notice is absent.
				driver.findElement(By.xpath("//div[contains(.,'Der von Ihnen eingegebene Benutzername ist leider nicht mehr g')]")); // textes startet mit... Der von Ihnen eingegebene Benutzername ist leider nicht mehr gültig. Sie haben Ihren neuen Benutzernamen beim 1. Login per SMS erhalten.
				isSelfException = true;
				throw new Exception("Der von Ihnen eingegebene Benutzername ist leider nicht mehr gültig. Sie haben Ihren neuen Benutzernamen beim 1. Login per SMS erhalten.");
			}
			catch (TimeoutException|NoSuchElementException e1)
			{
				// Ok
			}
			
			try // Passwortseite mit Pin nochmal
			{
				// A second form asks for the password again, and the same responsePassword is
				// typed into it.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id("contentForm:password"))); // Loginfeld
				WebElement inputPasswort = driver.findElement(By.id("contentForm:password"));
				LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] "+getLogMethod+"inputPasswort: "+ inputPasswort);

				// Werte setzen
				inputPasswort.sendKeys(responsePassword);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("Fehler beim Setzen des Login-Feld inputPasswort (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}
			
			try
			{
				// Submits the second form through the link with the btn-submit class.
				SeleniumUtils.clickElementHandleErrors(driver, "submitContinue", "//a[contains(@class,'btn-submit')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// A fixed two-second pause separates the click from reading the page source.
			Thread.sleep(2000);
			
			pageLogin2Response = driver.getPageSource();
			try // Seite evtl mit Fehlermeldungen auswerten
			{
				WebUtils.checkSeleniumResponseHasError(pageLogin2Response, driver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			
			try
			{
				// Detects the locked-account notice the same way as the checks above; the thrown
				// message is fixed text and does not copy the page's notice.
				driver.findElement(By.xpath("//div[contains(.,'Ihr Zugang ist gesperrt')]")); // --> Zugang nach Fehlversuchen gesperrt, muss in der WebUI entsperrt werden	
				isSelfException = true;
				throw new Exception("Wir haben Ihren Zugang aufgrund von drei Passwort bzw. mTAN Eingaben gesperrt. Entsperren Sie Ihren Zugang jetzt online.");
			}
			catch (TimeoutException|NoSuchElementException e1)
			{
				// Ok
			}
			
			// The mTAN step may hand back another driver, so its result replaces driver and is
			// what this method returns.
			driver = WebUtils.checkForMTAN(driver, externalLogger, externalDialogInterface, externalProgressMonitor);
			
			// Login war erfolgreich, wenn "Loginseite" verschwindet
			try
			{
				// If a login form with this action is still present after all checks, the login
				// counts as failed; its absence means success.
				driver.findElement(By.xpath("//form[@action='/eBankingClient/pages/login/login.jsf']")); // Loginpage
				isSelfException = true;
				throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			}
			catch (TimeoutException|NoSuchElementException e1)
			{
				// Ok
			}
		}
		catch (Exception error)
		{
			// Flagged messages pass through unchanged; any other exception is logged with a full
			// stack trace, and its message gets a system-error prefix.
			if (isSelfException) throw new Exception(error.getMessage()); // eigene Exception - Meldung unverändert weitergeben
			LogError.invoke(LogError,  "[WebSync:PSADirektbank] " + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
			throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
		}
		
		return driver;
	}

	/**
	 * Returns the security question shown on the current page, or null when the page is not the
	 * security question page; it neither navigates nor answers.
	 */
	public static String loginQuestionGetWithSelenium(WebDriver seleniumWebDriver, Class<?> ExternalLogger,	Class<?> ExternalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception
	{
		  Method LogDebug = ExternalLogger.getMethod("debug",String.class);
		  Method LogError = ExternalLogger.getMethod("error",String.class);
		  Method LogTrace = ExternalLogger.getMethod("trace",String.class);

		  String getLogMethod = "[WebLoginQuestionGet] ";
		  boolean isSelfException = false;
		  WebDriver driver = seleniumWebDriver;
		  // A ten-second limit applies to the waits for frmmain and the question field.
		  WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(10));
		  
		  try
		  {
		  		LogDebug.invoke(LogDebug, "[WebSync:PSADirektbank] "+getLogMethod+"Login-Pagetitle Phase #2: " + driver.getTitle());
		  		// A missing frmmain form ends in a TimeoutException after ten seconds, which the
		  		// outer catch treats as a system error.
		  		wait.until(ExpectedConditions.presenceOfElementLocated(By.name("frmmain"))); // So wird sichergestellt, daß die Seite geladen wurde
		  		// Either the title or the prompt text is enough to treat the page as the question
		  		// page. Null is returned only when both are missing, and nothing is logged as an
		  		// error in that case.
		  		if (!driver.getTitle().equals("Security Question") && !driver.getPageSource().contains("Bitte beantworten Sie die folgende Sicherheitsfrage")) return null; // Seite 'Sicherheitsfrage' nicht erhalten
		  		LogDebug.invoke(LogDebug, "[WebSync:PSADirektbank] "+getLogMethod+"Seite 'Sicherheitsfrage' (Titel 'Security Question' oder Frage-Text) scheinbar erhalten");
		  		WebElement htmlTableDataInput = null;
		  		try
		  		{
		  			wait.until(ExpectedConditions.presenceOfElementLocated(By.name("fldquestion1")));
		  			htmlTableDataInput = driver.findElement(By.name("fldquestion1"));
			  		LogDebug.invoke(LogDebug, "[WebSync:PSADirektbank] "+getLogMethod+"htmlTableDataInput: " + htmlTableDataInput);
		  		}
		  		catch (Exception error)
		  		{
		  			isSelfException = true;
		  			throw new Exception("Fehler beim Setzen des Inputs der Sicherheitsfrage (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
		  		}

			  	if (htmlTableDataInput == null)
			  	{
			  		isSelfException = true;
			  		throw new Exception("Kein Auslesen der Sicherheitsfrage möglich");
			  	}
			   
			  	try
		  		{	
		  			// The question is read from the value attribute of the fldquestion1 element,
		  			// not from its visible text.
		  			String formtextQuestion = htmlTableDataInput.getAttribute("value"); // Fragetext steht im value-Attribut
				  	LogTrace.invoke(LogTrace, "[WebSync:PSADirektbank] "+getLogMethod+"formtextQuestion: " + formtextQuestion);
				  	return formtextQuestion;
			  	}
			  	catch (Exception error)
			  	{
			  		isSelfException = true;
			  		throw new Exception("Fehler beim Lesen der Sicherheitsfrage (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));	
			  	}
		  }
		  catch (Exception error)
		  {
			  if (isSelfException) throw new Exception(error.getMessage()); // eigene Exception - Meldung unverändert weitergeben
			  LogError.invoke(LogError,  "[WebSync:PSADirektbank] " + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
			  // Unlike the other methods, the wrapped message here carries the full stack trace,
			  // not just getMessage.
			  throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
		  }
	}

	/**
	 * Types the given answer into the answer field and submits it with the fldGO control. It then
	 * moves into the frame_txn frame if that frame appears, checks that the question page is gone
	 * and returns the same driver.
	 */
	public static WebDriver loginQuestionSetWithSelenium(String ResponseAnswer, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
	{
		externalLogger.getMethod("info",String.class);
		Method LogError = externalLogger.getMethod("error",String.class);
		Method LogDebug = externalLogger.getMethod("debug",String.class);
		Method LogTrace = externalLogger.getMethod("trace",String.class);

		String getLogMethod = "[WebLoginQuestionSet] ";
		boolean isSelfException = false;
		WebDriver driver = seleniumWebDriver;
		WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(10));
				
		try
		{
			try
			{	
				WebElement inputSecAnswer;
				inputSecAnswer = driver.findElement(By.id("answer"));
				inputSecAnswer.sendKeys(ResponseAnswer);
				Thread.sleep(1000);
			}
			catch (Exception error)
			{ 
				// This catch and the next leave the flag unset, so the outer catch logs their
				// message as a system error and adds its prefix.
				throw new Exception("Fehler beim setzen der Sicherheitsfrage im Feld (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}

			WebElement submitSecAnswer;
			try
			{
				submitSecAnswer = driver.findElement(By.name("fldGO"));
				LogDebug.invoke(LogDebug, "[WebSync:PSADirektbank] "+getLogMethod+"submitSecAnswer: " + submitSecAnswer);
			}
			catch (Exception error)
			{
				throw new Exception("Fehler beim Setzen des Formulars für Sicherheitsabfrage oder des Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}
	
			try
			{
				LogDebug.invoke(LogDebug, "[WebSync:PSADirektbank] "+getLogMethod+"click the submit-answer button ...");
				// The submit is followed by a wait for scripts and a fixed three-second pause.
				submitSecAnswer.click();
				SeleniumUtils.waitForJSandJQueryToLoad(driver);
				Thread.sleep(3000);
				LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] "+getLogMethod+"page after secquestion: current webdriver hash: " + driver.hashCode());
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}	
		
			try // wartezeit nach einem click auf den Button
			{
				// Returns to the top document first, so the frame lookup below starts from the
				// main page whichever frame was active.
				driver.switchTo().defaultContent(); // Switch back to the main document
				// On success the driver stays switched into frame_txn for the rest of this method
				// and for the caller.
				wait.until(ExpectedConditions.frameToBeAvailableAndSwitchToIt("frame_txn")); // Auf das Frame "frame_txn" warten und dorthin wechseln
				SeleniumUtils.waitForJSandJQueryToLoad(driver);
				LogTrace.invoke(LogTrace, "[WebSync:PSADirektbank] "+getLogMethod+"frameToBeAvailableAndSwitchToIt(\"frame_txn\") war erfolgreich und somit wurde zum Frame gewechselt");
			}
			catch (TimeoutException|NoSuchElementException e)
			{
				// A missing frame is only traced, and the method continues in the top document.
				LogTrace.invoke(LogTrace, "[WebSync:PSADirektbank] "+getLogMethod+"frameToBeAvailableAndSwitchToIt(\"frame_txn\") hatte kein Ergebnis!");
			}
			try
			{
				// Waits for frmmain in whichever context the previous step left; a timeout here is
				// only traced as well.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.name("frmmain")));
			}
			catch (TimeoutException|NoSuchElementException e)
			{
				LogTrace.invoke(LogTrace, "[WebSync:PSADirektbank] "+getLogMethod+"findElement(By.name(\"frmmain\") hatte kein Ergebnis!");
			}
						
			LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] "+getLogMethod+"after login phase#2: current webdriver hash: " + driver.getWindowHandle().hashCode());
	
			// Read after the frame switch, so this is the source of frame_txn whenever the switch
			// worked.
			String pageContentResponse = driver.getPageSource();
			try // Seite evtl mit Fehlermeldungen auswerten
			{
				WebUtils.checkSeleniumResponseHasError(pageContentResponse, driver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception(error.getMessage());
			}

			// If the source still embeds the ENVLogin.jsp frame or shows the question prompt, the
			// page is treated as still being the security login, and an error is raised.
			if (pageContentResponse.contains("name=\"frame_txn\" id=\"frame_txn\" src=\"ENVLogin.jsp\"") || pageContentResponse.contains("Bitte beantworten Sie die folgende Sicherheitsfrage"))
			{
				isSelfException = true;
				throw new Exception("Die Security-Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			}
		}
		catch (Exception error)
		{
			if (isSelfException) throw new Exception(error.getMessage()); // eigene Exception - Meldung unverändert weitergeben
			LogError.invoke(LogError,  "[WebSync:PSADirektbank] " + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
			throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
		}

		return driver;
	}

	/**
	 * Pulls the session ID out of the current page source: it takes the text from the first
	 * idsession up to the next newline and strips everything but the value.
	 */
	public static String loginSessionID(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
	{
		Method LogDebug = externalLogger.getMethod("debug",String.class);
		Method LogTrace = externalLogger.getMethod("trace",String.class);

		String getLogMethod = "[WebLoginSessionID] ";
		WebDriver driver = seleniumWebDriver;
				
		LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] "+getLogMethod+"getSessionID: SessionMessage: " + driver);
		String sessionXML = driver.getPageSource();
		// Only the first occurrence is used, and the end index is the first newline after it.
		int sessionIndexStart = sessionXML.indexOf("idsession");
		int sessionIndexEnd = sessionXML.indexOf("\n", sessionIndexStart);
		LogDebug.invoke(LogDebug,"[WebSync:PSADirektbank] "+getLogMethod+"getSessionID: SessionIndex: " + sessionIndexStart);
		// When idsession is missing, the page is checked for errors, which may throw; otherwise
		// null is returned.
		if (sessionIndexStart == -1)
		{
			WebUtils.checkSeleniumResponseHasError(sessionXML, driver, externalLogger, externalProgressMonitor, externalDialogInterface);
			return null;
		}
		if (StringCharUtils.isNullOrEmptyOrNothing(sessionXML)) throw new Exception("Der SessionXML-String ist leer oder null");	
		
		// Zeile mit "idsession" ausschneiden und auf den reinen Wert reduzieren
		String sessionID = StringCharUtils.shrinkString(sessionXML.substring(sessionIndexStart, sessionIndexEnd));
		// Example: from idsession = 'abc123'; the replaces below remove idsession, the equals
		// sign, the quotes, the semicolon and the spaces, which leaves abc123. The substring
		// starts at idsession, so any text before it on that line is already cut off.
		sessionID = sessionID.replace("var","");
		sessionID = sessionID.replace("idsession","");
		sessionID = sessionID.replace("=","");
		// replaceAll takes regular expressions, but the quote, semicolon and space patterns have
		// no special meaning, so they act as literal removals.
		sessionID = sessionID.replaceAll("'","");
		sessionID = sessionID.replaceAll(";","");
		sessionID = sessionID.replaceAll(" ","");
		
		// Only the length of the ID is logged, not its value.
		LogTrace.invoke(LogTrace,"[WebSync:PSADirektbank] "+getLogMethod+"Ausgelesene SessionID zum weiterem Funktionsaufruf: (Länge " + sessionID.length() + ")");
		return sessionID;
	}

	/**
	 * Clicks the logout link and then confirms the logout by text on the resulting page; it
	 * returns normally only when that text is found.
	 */
	public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
	{
		Method LogInfo = externalLogger.getMethod("info",String.class);
		Method LogError = externalLogger.getMethod("error",String.class);
		Method LogTrace = externalLogger.getMethod("trace",String.class);
						
		String getLogMethod = "[WebLogout] ";
		boolean isSelfException = false;
		WebDriver driver = seleniumWebDriver;
		
		try
		{
			// The XPath matches a link whose data-wt attribute contains logout.
			String logoutButtonPath = "//a[contains(@data-wt,'logout')]";
			try
			{
				SeleniumUtils.clickElementHandleErrors(driver, "logoutButton", logoutButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// A fixed two-second pause comes before the post-logout page is read.
			Thread.sleep(2000);
			
			String postLogoutPageXML = driver.getPageSource();
			try // Seite evtl mit Fehlermeldungen auswerten
			{
				WebUtils.checkSeleniumResponseHasError(postLogoutPageXML, driver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			
			// Either marker counts as success. When both are missing, the full page source goes to
			// the trace log before the error is raised.
			if (!postLogoutPageXML.contains("Erfolgreich abgemeldet") && !postLogoutPageXML.contains("abgemeldet</h1>")) // Erfolgreich abgemeldet
			{
				LogTrace.invoke(LogTrace,"[WebSync:PSADirektbank] "+getLogMethod+"Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			}

			LogInfo.invoke(LogInfo,"[WebSync:PSADirektbank] "+getLogMethod+"Logout bei der '" + "PSA Direktbank" + "' war erfolgreich");
			return;
		}
		catch (Exception error)
		{
			// Here, errors without the flag get a logout-specific prefix instead of the
			// system-error prefix used by the login methods.
			if (isSelfException) throw new Exception(error.getMessage()); // eigene Exception - Meldung unverändert weitergeben
			LogError.invoke(LogError,  "[WebSync:PSADirektbank] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
			throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
		}
	}
	
}
