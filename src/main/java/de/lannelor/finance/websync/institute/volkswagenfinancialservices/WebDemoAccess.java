/*
 * Opens the bank's demo page in the caller's Selenium WebDriver, waits for it to load, runs the
 * page source through WebUtils.checkSeleniumResponseHasError and returns the same driver; no
 * credentials are entered. Log and progress messages go through reflective calls on the given
 * logger and progress monitor classes. Failures follow the returnSelf pattern: the method's own
 * messages are rethrown as they are, and others are logged with their stack trace and prefixed.
 */
package de.lannelor.finance.websync.institute.volkswagenfinancialservices;

import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.WebDriver;

/******************************************************************************
 * Part of the login function for the volkswagen bank accounts (WebSync-API)
 ******************************************************************************/
public class WebDemoAccess {

	/**
	  Part 1 - access the demosite
	  @throws Exception 
	  @return WebDriver, Exception on error
	 * @param externalDialogInterface 
	 * @param externalProgressMonitor 
	 * @param externalLogger 
	 */
	public static WebDriver accessDemoWithSelenium(WebDriver seleniumWebDriver,String demoBLZ,Class<?> externalLogger,Class<?> externalProgressMonitor,Class<?> externalDialogInterface) throws Exception {
		
		Method LogInfo = externalLogger.getMethod("info",String.class);
		Method LogError = externalLogger.getMethod("error",String.class);
		Method LogDebug = externalLogger.getMethod("debug",String.class);
		// only checks that the logger offers a trace method
		externalLogger.getMethod("trace",String.class);
		// The progress monitor must offer a static log(String). It receives one line naming the
		// demo URL, alongside the logger's info entry.
		Method MonitorLog = externalProgressMonitor.getMethod("log",String.class);

		String getLogMethod = "[DEMO] ";
		String pageDemoResponse;

		Boolean returnSelf = false;
		try {
			// URL aufrufen
			String demoURL = InstitutOptions_VolkswagenBank.LOGIN_URL_DEMO;
			LogInfo.invoke(LogInfo,WebUtils.getLogIdent(demoBLZ) + getLogMethod + WebUtils.getShortName(demoBLZ) + "-Startseite aufrufen ... (GET "+demoURL+")");
			MonitorLog.invoke(MonitorLog,"VW_DEMO-Aufruf mit Selenium-WebDriver-Engine auf "+demoURL+" ...");
			try {
			    seleniumWebDriver.get(demoURL);
			    SeleniumUtils.waitForPageLoading(seleniumWebDriver,WebUtils.LOADER_PATH,"",true,externalLogger);
			    LogDebug.invoke(LogDebug,WebUtils.getLogIdent(demoBLZ) + getLogMethod + "demopage: current webdriver hash: "+seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception error) {
				returnSelf = true;
				throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
			}
			// Read only after waitForPageLoading has returned, so the error check works on the
			// loaded page.
			pageDemoResponse = seleniumWebDriver.getPageSource();
			/**
			 * Step encountered Errors while loading the demo site
			 */
			try {
				WebUtils.checkSeleniumResponseHasError(pageDemoResponse,seleniumWebDriver,demoBLZ,externalLogger,externalProgressMonitor,externalDialogInterface);
			} catch (Exception e) {
				returnSelf = true;
				throw new Exception("Fehler auf der Demo-Seite: "+e.getMessage());
			}
		} catch (Exception error) {
			// A failure in the load step carries the full stack trace in its 'WebDriver-Fehler'
			// message, while a failed error check keeps only the WebUtils message behind a 'Fehler
			// auf der Demo-Seite' prefix.
			if (returnSelf == true) { // Exception own error message
				throw new Exception(error.getMessage());
			} else { // Exception of the application
				LogError.invoke(LogError,WebUtils.getLogIdent(demoBLZ)+getLogMethod+"Fehlermeldung/Exception des Systems:\n"+ExceptionUtils.getStackTrace(error));
				throw new Exception("Fehlermeldung des Systems: "+error.getMessage());
			}
		}
		// Reached only when loading and the error check both succeeded; the driver stays on the
		// demo page for the caller.
		return seleniumWebDriver;
	}

}
