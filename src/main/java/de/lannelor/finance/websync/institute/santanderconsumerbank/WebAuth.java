/*
 * Drives a Selenium browser through the bank's web login and logout, reporting through logger,
 * progress-monitor and dialog classes that are passed in and called by reflection.
 * loginWithSelenium runs in two phases: phase one opens the login page, retries once if the
 * bookmark warning appears, fills in the credentials and submits; phase two polls for either a
 * successful-login marker or a two-factor overlay and handles it. logoutWithSelenium derives a
 * logout URL from the current page and checks the result. Both methods use a local isSelfException
 * flag to choose between passing on a prepared message and wrapping an unexpected error.
 */
package de.lannelor.finance.websync.institute.santanderconsumerbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * WebAuth class handling the web authentication login and logout of Santander Consumer Bank AG banking websites.
 */
public class WebAuth {

	// Selenium Login & Logout

	/**
	 * Logs in into the online banking account of the Santander Consumer Bank AG.
	 */
	public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		
		//create endpointer methods for loggers,... via reflection!
		final Method LogInfo = externalLogger.getMethod("info", String.class);
		// Method.invoke ignores its first argument only when the target method is static, so these
		// calls, which pass the Method object itself as the receiver, depend on the logger,
		// monitor and dialog classes offering static methods with exactly these parameter types;
		// getMethod throws NoSuchMethodException before any browser work if one is missing.
		final Method LogError = externalLogger.getMethod("error", String.class);
		final Method LogDebug = externalLogger.getMethod("debug", String.class);
		final Method LogTrace = externalLogger.getMethod("trace", String.class);
		final Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		final Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		final Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
		
		// Prefix put into every log line of this method, after the bank tag, so that login and
		// logout entries can be told apart.
		final String getLogMethod = "[WebLogin] ";
		
		// Set to true just before each exception whose message is already meant for the user; the
		// outer catch blocks then pass that message on unchanged instead of logging a stack trace
		// and adding a system-error prefix.
		boolean isSelfException = false;
		
		// Three waits with different timeouts: 30 seconds for the login form fields, 1 second for
		// each two-factor overlay probe and 2 seconds for the success probe, so one idle phase-two
		// pass blocks for about 4 seconds.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));	
		WebDriverWait wait2 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));	
		
		try {

			//PHASE I: Open & Setup login data
			boolean noBookmark = true;
			int round = 0;	//caring for maximum 2 rounds (first one actual, 2nd one to correct error message of bookmark)
			// Each pass reloads the login page; a pass that sees the bookmark warning ends with
			// noBookmark false and starts again from the GET.
			do {		
				LogInfo.invoke(LogInfo, "[WebSync:Santander] "  + getLogMethod + "Santander" + "-Login aufrufen ... (GET " + "https://meine.santander.de/olb" + ")");
				try {
					// Any driver or page-loading failure here becomes a "WebDriver-Fehler" message
					// carrying the full stack trace.
					seleniumWebDriver.get("https://meine.santander.de/olb");
					SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
				String pageLoginResponse = seleniumWebDriver.getPageSource();
				try {
					// The page source is checked for known bank error texts before anything is
					// typed; the helper's message is passed on behind a login-page prefix.
					WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
				}
								
				//Check for Bookmark Error on GET
				try {
					// findElement throws NoSuchElementException when the warning text is absent,
					// which is the normal path and sets noBookmark to true.
					seleniumWebDriver.findElement(By.xpath("//*[contains(.,'ein Lesezeichen aufgerufen haben')]"));
					noBookmark = false;
					MonitorLog.invoke(MonitorLog, "Login fehlgeschlagen ... Aufruf von Lesezeichen wurde unterstellt ... beginne von vorne ...");
					LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "Login fehlgeschlagen ... Aufruf von Lesezeichen wurde unterstellt ... beginne von vorne ...");	
				} catch (TimeoutException | NoSuchElementException e) {
					noBookmark = true;
				}
				
				// If the warning was shown on the GET, filling in the form is skipped and the loop
				// goes straight to counting the round.
				if (noBookmark) {
					//! Cookie/Usercentrics Catch !
					SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "institutlogo-santanderconsumerbank.png", "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
					
					//username & password
					try {
						//Define XPATH
						String userXpath = "//input[contains(@id,'alias')]";
						String passXpath = "//input[contains(@id,'password')]";
						
						// Only the username field is waited for; the password field is assumed to
						// be on the page by then and is looked up directly.
						wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(userXpath)));
						WebElement inputUsername = seleniumWebDriver.findElement(By.xpath(userXpath));
						LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "inputUsername: " + inputUsername);
						
						WebElement inputPasswd = seleniumWebDriver.findElement(By.xpath(passXpath));
						LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "inputPassword: " + inputPasswd);
						
						// The consent overlay can cover the inputs, so it is dismissed again
						// before each click; the same call is repeated at every step where the
						// page may have changed.
						SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "institutlogo-santanderconsumerbank.png", "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);	//Cookie/Usercentrics Catch
						wait.until(ExpectedConditions.elementToBeClickable(inputUsername));
						inputUsername.click();
						inputUsername.sendKeys(responseLogin);		//do not clear the username
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
						Thread.sleep(1000);	//wait additionally to catch any cookie law
						SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "institutlogo-santanderconsumerbank.png", "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);	//Cookie/Usercentrics Catch		
						// The password is typed only after the username field's scripts have
						// settled and any late consent banner has been closed.
						wait.until(ExpectedConditions.elementToBeClickable(inputPasswd));
						inputPasswd.click();
						inputPasswd.sendKeys(responsePassword);
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
					}	
					
					//! Cookie/Usercentrics Catch !
					SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "institutlogo-santanderconsumerbank.png", "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
					
					//Click on submit button
					try {
						// Any failure while clicking the login button is wrapped with its stack
						// trace; the page is then given time to load plus a fixed 2-second pause
						// before its source is read.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitContinue", "//button[contains(.,'Einloggen')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
					SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					Thread.sleep(2000);		//wait additionally for everything to be nicely ready
					String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
					try {
						// Errors the bank shows after submitting, such as wrong credentials, come
						// out of this check and end the login with the helper's message.
						WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
					
					//! Cookie/Usercentrics Catch !
					SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "institutlogo-santanderconsumerbank.png", "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
					

					//Check for Bookmark Error on POST
					try {
						// The bookmark warning can also appear after submitting, in which case the
						// outer loop starts a new GET.
						seleniumWebDriver.findElement(By.xpath("//*[contains(.,'ein Lesezeichen aufgerufen haben')]"));
						noBookmark = false;
						MonitorLog.invoke(MonitorLog, "Login fehlgeschlagen ... Aufruf von Lesezeichen wurde unterstellt ... beginne von vorne ...");
						LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "Login fehlgeschlagen ... Aufruf von Lesezeichen wurde unterstellt ... beginne von vorne ...");	
					} catch (TimeoutException | NoSuchElementException e) {
						noBookmark = true;
					}				
					
				}
				//count & break endless loop potentially
				round++;
				// Limits phase one to two passes: warning in pass one gives round 1 and a retry,
				// and warning again gives round 2 and this exception.
				if (!noBookmark && round >= 2) {
					isSelfException = true;
					throw new Exception("Fehlerhinweis auf Lesezeichen nicht erfolgreich umgangen, setze Auth-Daten zurück. Bitte nochmals versuchen");
				}
			} while (!noBookmark);	
			
			
			//PHASE II: Check for 2FA and successful login
			int loginWaiter = 0;
			// loginWaiter counts phase-two passes, with 60 as the limit; successfulLogin is only
			// ever set to true; tanArt names the detected two-factor method and is reset to null
			// once it has been handled.
			boolean successfulLogin = false;
			String tanArt = null;
			
			try {
				// Each pass probes for the success marker and then for both overlay types; the
				// loop ends only through break, a return after it, or an exception.
				while (true) {
					try {
						SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "institutlogo-santanderconsumerbank.png", "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
						String detectSuccessfulLogin = "(//*[contains(.,'Abmelden')])[1]";	//Suche einen mutmaßlich nur bei erfolgreichem Login auftretenden Menüpunkt
						// A timeout here just means the logged-in menu is not present yet, and the
						// pass goes on to look for an overlay.
						wait2.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectSuccessfulLogin)));
						successfulLogin = true;
					} catch (TimeoutException | NoSuchElementException e) {
						//Suche hat kein Ergebnis gebracht; ist wohl noch nicht da
					}
					
					String detectTANformPath = null;
					String secTextPath = null;
					String tanInputPath = null;
					String submitTanPath = null;
					
					//MOBILETAN
					try {
						// The SMS overlay check also fills in the locators for the text, the six
						// input boxes and the submit button that the mobileTAN branch below uses.
						detectTANformPath = "//div[contains(@class,'SigningOverlay')]//p[contains(.,'SMS')]";
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
						LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "mobileTAN als aktivtives 2FA-Sicherheitsverfahren erkannt ...");
						tanArt = "mobileTAN";
						secTextPath = "//div[contains(@class,'SigningOverlay')]//p[contains(.,'SMS')]";	
						tanInputPath = "//input[@id='otp-input']";
						submitTanPath = "//button[contains(@class,'SigningOverlay')][2]";
					} catch (TimeoutException | NoSuchElementException e) {
						//Suche hat kein Ergebnis gebracht; ist wohl noch nicht da
					}
					
					//Banking-App
					try {
						// This probe runs after the SMS probe and overwrites detectTANformPath
						// either way, so the app branch polls on the app-overlay path; if both
						// overlays were found, tanArt ends as bankingApp.
						detectTANformPath = "//div[contains(@class,'SigningOverlay')]//p[contains(.,'SantanderSign')]";
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
						LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "Banking-App als aktivtives 2FA-Sicherheitsverfahren erkannt");
						tanArt = "bankingApp";
					} catch (TimeoutException | NoSuchElementException e) {
						//Suche hat kein Ergebnis gebracht; ist wohl noch nicht da
					}
					
					
					// If neither overlay was found, tanArt is still null and the pass only runs
					// the final checks.
					if (tanArt != null) {
						//Auth-Fenster erkannt
						LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "Durchfüren des " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
						
						if (tanArt.equals("bankingApp")) {							
							try {
								WebElement waiterCheck = null;
								MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");
								int rounds = 0;
								// The app overlay is polled until findElement no longer finds it,
								// which is taken to mean that approval in the app is done.
								Thread.sleep(3000);		//give the page time to reload before checking for the app overlay
								boolean waitAppAuth = true;
								do {
									try {
										waiterCheck = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
									} catch (TimeoutException | NoSuchElementException e) {
										waitAppAuth = false;
									}
									if (waitAppAuth) {
										LogInfo.invoke(LogInfo, "[WebSync:Santander] Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
										Thread.sleep(3000);
										rounds++;
									}
									// rounds goes up by one per 3-second sleep, so with the first
									// 3-second pause the wait ends after 3 + 79 × 3 = 240 seconds,
									// the four minutes named in the message.
									if (rounds >= 79) {
										isSelfException = true;
										throw new Exception("Banking-App Authentifizierung auch nach 4 Minuten nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
									}
								} while (waitAppAuth == true);
							} catch (Exception error) {
								// Exceptions prepared inside the loop keep their message; anything
								// else, such as an interrupted sleep, is wrapped with its stack
								// trace.
								if (isSelfException) {
									throw new Exception(error.getMessage());
								} else {
									isSelfException = true;
									throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
								}
							}
							// The method is recorded for WebPush, and tanArt is cleared so the
							// following passes do not start the app wait again.
							WebPush.setSecAuthMeth(tanArt);		//set after successful authentication
							tanArt = null;											//this resets the code to skip the repetition of any 2FA
							// Setting loginWaiter to 27 means the increment below makes it 28,
							// leaving 32 more passes (about two minutes at 4 seconds each) for the
							// logged-in page to appear.
							loginWaiter = 27;
						} 
						
						//MOBILETAN
						else if (tanArt.equals("mobileTAN")) {							
							// The overlay's SMS text is shown to the user in the TAN dialog as the
							// challenge text.
							String secText = seleniumWebDriver.findElement(By.xpath("(" + secTextPath + ")[1]")).getText().trim();
							String userTanInput = null;

							boolean retryInput = false;
							do {
								try {
									// The dialog returns the typed TAN; it must be a string of at
									// least six characters, because exactly six single-character
									// substrings are taken from it below.
									userTanInput = (String) DialogAskTan.invoke(DialogAskTan, new Object[] {tanArt, secText, "institutlogo-santanderconsumerbank.png"});
								} catch (InvocationTargetException error) {
									isSelfException = true;
									// A user cancel appears as the dialog's cause mentioning
									// OperationCanceledException and is reported as a cancel;
									// every other dialog failure is logged with its stack trace
									// first.
									if(StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) == false && error.getCause().toString().contains("OperationCanceledException") == true) {
										//throw reason as exception text
										throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
									} else {
										LogError.invoke(LogError, "[WebSync:Santander] "  + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
										throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
									}
								}

								WebElement tanInput1 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[1]"));
								LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "tanInput1: " + tanInput1);
								WebElement tanInput2 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[2]"));
								LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "tanInput2: " + tanInput2);
								WebElement tanInput3 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[3]"));
								LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "tanInput3: " + tanInput3);
								WebElement tanInput4 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[4]"));
								LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "tanInput4: " + tanInput4);
								WebElement tanInput5 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[5]"));
								LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "tanInput5: " + tanInput5);
								WebElement tanInput6 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[6]"));
								LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "tanInput6: " + tanInput6);

								// The page has one box per digit; each box is emptied with CLEAR,
								// END and BACK_SPACE before its digit is typed, so on a retry an
								// old digit is not left next to the new one.
								new Actions(seleniumWebDriver).click(tanInput1).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
								// For the TAN "123456", box 1 gets "1", box 2 gets "2", and so on
								// up to box 6 with "6"; any characters after the sixth are
								// ignored.
								tanInput1.sendKeys(userTanInput.substring(0, 1));
								new Actions(seleniumWebDriver).click(tanInput2).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
								tanInput2.sendKeys(userTanInput.substring(1, 2));
								new Actions(seleniumWebDriver).click(tanInput3).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
								tanInput3.sendKeys(userTanInput.substring(2, 3));
								new Actions(seleniumWebDriver).click(tanInput4).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
								tanInput4.sendKeys(userTanInput.substring(3, 4));
								new Actions(seleniumWebDriver).click(tanInput5).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
								tanInput5.sendKeys(userTanInput.substring(4, 5));
								new Actions(seleniumWebDriver).click(tanInput6).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
								tanInput6.sendKeys(userTanInput.substring(5, 6));

								//Validate TAN
								try {
									SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN", submitTanPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
								} catch (Exception error) {
									isSelfException = true;
									throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
								}

								String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource();
								try {
									// A form helper text after submitting means the TAN was
									// rejected: the user is warned and the loop asks for a new TAN
									// with tanArt still set.
									WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath("//p[contains(@class,'MuiFormHelperText-root')]"));
									LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "checkWrongTAN: " + checkWrongTAN);
									DialogWarn.invoke(DialogWarn, "Fehlermeldung der Santander Consumer Bank AG:\n\n\nDie eingegebene " + tanArt + " ist falsch.", "institutlogo-santanderconsumerbank.png");
									retryInput = true;
								} catch (TimeoutException | NoSuchElementException e) {
									//mobile-tan wohl richtig --> Einloggen erfolgreich
									retryInput = false;
								}
							
								try {
									// The page source for this check is read right after
									// submitting, before the wrong-TAN probe; errors found in it
									// end the login.
									WebUtils.checkSeleniumResponseHasError(pageAfter2FLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
								} catch (Exception error) {
									isSelfException = true;
									throw new Exception(error.getMessage());
								}
								// This runs on every pass, including passes where the TAN was
								// rejected, while tanArt is cleared only once the TAN is accepted.
								WebPush.setSecAuthMeth(tanArt);		//set after successful authentication
								if (!retryInput) {
									tanArt = null;										//this resets the code to skip the repetition (on popup)
								}
							} while (retryInput == true);
							// The same two-minute budget as in the app branch, counted from the
							// accepted TAN.
							loginWaiter = 27;
						} 
					}
					
					//final actions on login
					loginWaiter++;
					// If the username or password field is visible again, the session went back to
					// the login page, which ends the login with this message.
					try {
						//start/continue waiting
						seleniumWebDriver.findElement(By.xpath("//input[@id='alias' or @id='password']"));
						isSelfException = true;
						throw new Exception("Die Loginseite wird wieder angezeigt. 2FA wurde wohl abgebrochen oder war zu langsam.");	//throw exception, since login page gets displayed again
					} catch (TimeoutException | NoSuchElementException e) {
						// Keeps polling while under 60 passes with no success marker and no
						// pending two-factor step; at about 4 seconds per idle pass that is
						// roughly four minutes without any overlay.
						if (loginWaiter < 60 && successfulLogin == false && tanArt == null) {
							continue;		//continue if no login site, no successfulLogin and TAN auth page is not present
						} else if (loginWaiter >= 60) {
							// isSelfException is not set here, so the catch below replaces this
							// text with the unrecognised-method message plus the stack trace.
							throw new Exception("sucessfull-login timeout");	
						} else {
							try {
								// Checks again for the login fields before leaving the loop; if
								// they are absent, the login counts as finished and the driver is
								// returned.
								seleniumWebDriver.findElement(By.xpath("//input[@id='alias' or @id='password']"));
								isSelfException = true;
								throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");	//throw exception, since login page is still displayed
							} catch (TimeoutException | NoSuchElementException e1) {
								//login page gone: login finished
								break;
							}
						}
					}
				}
				// The same driver object that was passed in is returned, now showing the logged-in
				// session, so that later steps can keep using it.
				return seleniumWebDriver;	
			} catch (Exception loginWaitError) {
				// Before any phase-two failure is reported, the whole page source is written at
				// trace level so the page that was not recognised can be examined.
				LogTrace.invoke(LogTrace, "[WebSync:Santander] "  + getLogMethod + "... bei der Seite mit dem vermeintlich angebotenen Sicherheitsverfahren handelt es sich um diese im XML-Format: \n" + seleniumWebDriver.getPageSource());
				if (isSelfException) {
					throw new Exception(loginWaitError.getMessage());
				} else {
					isSelfException = true;
					throw new Exception("Angebotes Sicherheitsverfahren nicht erkannt oder bekannt und Login wohl nicht erfolgreich. Bitte informieren Sie im Forum den Entwickler; Stacktrace: " + ExceptionUtils.getStackTrace(loginWaitError));			
				}
			}
		} catch (Exception error) {
			// Prepared messages are passed on unchanged; only unexpected exceptions are logged at
			// error level and given the system-error prefix.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				LogError.invoke(LogError, "[WebSync:Santander] "  + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("Fehlermeldung des Systems: " + error.getMessage());	
			}
		}
	}

	
	/**
	 * Logs out by loading a logout route derived from the current URL and then looks for a known
	 * confirmation text, reporting success only when one is found within 3 seconds.
	 */
	public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception	{
		
		//create endpointer methods for loggers,... via reflection!
		final Method LogInfo = externalLogger.getMethod("info", String.class);
		final Method LogError = externalLogger.getMethod("error", String.class);
		final Method LogDebug = externalLogger.getMethod("debug", String.class);
		final Method LogTrace = externalLogger.getMethod("trace", String.class);
		
		final String getLogMethod = "[WebLogout] ";
		
		boolean isSelfException = false;
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));	
		
			
		try {		
			//determine URL
			String currentURL = seleniumWebDriver.getCurrentUrl();
			// Keeps the current URL up to and including the last "#/", so "base#/accounts" gives
			// "base#/"; without "#/", lastIndexOf gives -1 and the prefix is only the first
			// character.
			String currentURLmain = currentURL.substring(0, currentURL.lastIndexOf("#/") + 2);
					
			// The logout route is appended to that prefix, giving "base#/logout" in the example.
			String logoutURL = currentURLmain + "logout";
			
			//open
			try {
				seleniumWebDriver.get(logoutURL);
				SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "logoutPage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			
			
			LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "postLogoutPage: " + seleniumWebDriver);
			String postLogoutPage = seleniumWebDriver.getPageSource();
											
			//check for server acceptance
			String successLogoutXpath = "//*[contains(.,'Sie haben sich erfolgreich ausgeloggt') or contains(.,'Die Sitzung wurde zu Ihrer Sicherheit beendet')]";		//SHORT-TEXT on UI in German
			try {
				// Either of the two German confirmation texts counts as a successful logout; the
				// wait returns the first matching element.
				WebElement successMessage = wait.until((ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] "  + getLogMethod + "Gefundene Logout-Bestätigung: " + successMessage);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver); 
			} catch (TimeoutException | NoSuchElementException e) {
				//no success message found
				try {
					// If no confirmation was found, a bank error text found by this check becomes
					// the failure message; if none is found, the page is logged at trace level and
					// reported as unknown.
					WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
				//throw exception since success message could simply not be found as well as any error message
				LogTrace.invoke(LogTrace, "[WebSync:Santander] "  + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			} catch (Exception error) {
				// Exceptions thrown in the timeout handler above skip this clause and reach the
				// outer catch with isSelfException set; this clause only wraps other failures from
				// the try block, such as the reflective log call or the script wait.
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			LogInfo.invoke(LogInfo, "[WebSync:Santander] "  + getLogMethod + "Logout bei der '" + "Santander Consumer Bank AG" + "' war erfolgreich");
		} catch (Exception error) {
			// As in login, prepared messages are passed on as they are, and everything else is
			// logged with its stack trace and given the logout prefix.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				LogError.invoke(LogError, "[WebSync:Santander] "  + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
			}
		}
	}

}
