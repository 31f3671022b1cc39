/*
 * Checks whether the Chrome or Chromium browser behind a RemoteWebDriver matches the installed
 * ChromeDriver, and reacts when it does not. checkAndSet reads the driver version, the browser
 * version and the current stable main version. It then uses the driver version's leading character
 * to choose between fixed browser ranges for 2.x drivers and an exact main-version match for newer
 * drivers. Messages go to an external logger and progress monitor through reflected methods. When
 * a fitting browser can be fetched, it throws an exception carrying the marker
 * newDownloadHaveToReinitialize; the handler downloads the Chromium browser and rethrows that
 * marker to the caller.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.utils.webdrivertools.ChromeDriverUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ChromiumVersion {

	/**
	 * Prefix added to every logger message; progress-monitor messages get the bare text.
	 */
	final static String LogIdent = "[WebSync:ChromiumVersionCheck] ";

	/**
	 * IsChromium only chooses the browser name used in messages. Returns normally when the
	 * versions fit or a mismatch is only warned about. Otherwise it throws either the reload
	 * marker, the unsupported-driver message, or a wrapped stack trace, as handled in the catch
	 * block.
	 */
	public static void checkAndSet(RemoteWebDriver driver, boolean IsChromium, Class<?> ext_Logger,
			Class<?> ext_ProgressMonitor) throws Exception {

		// Get external methods
		Method ext_info = ext_Logger.getMethod("info", String.class);
		Method ext_warn = ext_Logger.getMethod("warn", String.class);
		Method ext_log = ext_ProgressMonitor.getMethod("log", String.class);

		// Exit anker for own thrown execptions
		boolean IsSelfException = false;

		String Browser = "Chromium";
		if (!IsChromium)
			Browser = "Chrome";

		// Get chromedriver version
		String chromedriverVer = ChromeDriverUtils.getChromeDriverVersion(ext_Logger, ext_ProgressMonitor);
		// The main version is the text before the first dot, e.g. "114.0.5735.90" gives "114" and
		// "2.46.628388" gives "2". These lookups run outside the try block, so their failures
		// reach the caller without the browser-name wrapping.
		String chromedriverMainVer = chromedriverVer.substring(0, chromedriverVer.indexOf("."));

		// Get chromebrowser version
		String browserversion = SeleniumUtils.getBrowserVersion(driver, ext_Logger);
		String browsermainversion = browserversion.substring(0, browserversion.indexOf("."));
		// Only the main-version branch further down uses this value, but it is fetched for every
		// call.
		String currentBrowserStableMainVersion = ChromeDriverUtils.getCurrentStableMainVersion(ext_Logger,
				ext_ProgressMonitor);

		// Helpers
		String lowText = "niedrig";
		String highText = "hoch";
		// Combined with lowText or highText and endText, this says the browser version is too low
		// or too high for the driver.
		String startText = "Ihre verwendete " + Browser + "-Browser-Version " + browserversion + " ist zu ";
		String endText = " und wird vom verwendeten ChromeDriver ver. " + chromedriverVer
				+ " nicht offiziell unterstützt";
		String LogInfoText = "Dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt wenn Chrome/Chromium-Browser in dazu passender Version gefunden wird!)";
		String monitorInfoText = "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt wenn Chrome/Chromium-Browser in dazu passender Version gefunden wird!)";
		// Used wherever a mismatch is only warned about and the run continues with the current
		// browser.
		String WrongDriverText = "Achtung: Ihre ChromeDriver-Version ist veraltet, bitte aktualisieren Sie diesen (Es wurde kein Chromium/Chrome-Browser in dazu passender Version gefunden!) Fehler können auftreten!";

		ext_log.invoke(ext_log, "Überprüfe " + Browser + "-Version ...");
		ext_info.invoke(ext_info, (LogIdent + "Überprüfe " + Browser + "-Version ..."));

		try {
			// Driver versions starting with 8, 9 or 1 use the main-version scheme, where driver and
			// browser main versions must match. The prefix "1" covers the three-digit versions
			// such as "114.0" or "156.0". Anything else is treated as a 2.x driver with a fixed
			// browser window.
			if ((!chromedriverVer.startsWith("8")) && (!chromedriverVer.startsWith("9"))
					&& (!chromedriverVer.startsWith("1"))) {
				// Each 2.x driver accepts a three-version window of browser main versions, e.g.
				// 2.37 accepts 64 to 66 and 2.45 accepts 70 to 72. Outside the window these
				// branches only warn and continue; only 2.46 can trigger a reload.
				if (chromedriverVer.startsWith("2.37")) {
					if ((Float.parseFloat(browsermainversion) < Float.parseFloat("64"))) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);

					} else if (Float.parseFloat(browsermainversion) > Float.parseFloat("66")) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else {
						ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
					}
				} else if (chromedriverVer.startsWith("2.38")) {
					if ((Float.parseFloat(browsermainversion) < Float.parseFloat("65"))) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else if (Float.parseFloat(browsermainversion) > Float.parseFloat("67")) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else {
						ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
					}
				} else if (chromedriverVer.startsWith("2.39") || (chromedriverVer.startsWith("2.40"))) {
					if ((Float.parseFloat(browsermainversion) < Float.parseFloat("66"))) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else if (Float.parseFloat(browsermainversion) > Float.parseFloat("68")) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else {
						ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
					}
				} else if (chromedriverVer.startsWith("2.41")) {
					if ((Float.parseFloat(browsermainversion) < Float.parseFloat("67"))) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else if (Float.parseFloat(browsermainversion) > Float.parseFloat("69")) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else {
						ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
					}
				} else if (chromedriverVer.startsWith("2.42")) {
					if ((Float.parseFloat(browsermainversion) < Float.parseFloat("68"))) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else if (Float.parseFloat(browsermainversion) > Float.parseFloat("70")) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else {
						ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
					}
				} else if (chromedriverVer.startsWith("2.43") || chromedriverVer.startsWith("2.44")) {
					if ((Float.parseFloat(browsermainversion) < Float.parseFloat("69"))) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else if (Float.parseFloat(browsermainversion) > Float.parseFloat("71")) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else {
						ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
					}
				} else if (chromedriverVer.startsWith("2.45")) {
					if ((Float.parseFloat(browsermainversion) < Float.parseFloat("70"))) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else if (Float.parseFloat(browsermainversion) > Float.parseFloat("72")) {
						ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
						ext_log.invoke(ext_log, WrongDriverText);
					} else {
						ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
					}
				} else if (chromedriverVer.startsWith("2.46")) {
					// The 2.46 window is 71 to 75. A browser below 71 reloads only when the
					// current stable version, parsed as a float, lies in 71..75: browser 70 with
					// stable 74 throws the marker, while browser 70 with stable 76 only warns.
					if ((Float.parseFloat(browsermainversion) < Float.parseFloat("71"))) {
						ext_warn.invoke(ext_warn, LogIdent + startText + lowText + endText);
						ext_log.invoke(ext_log, startText + lowText + endText);
						if ((Float.parseFloat(ChromeDriverUtils.getCurrentStableVersion(ext_Logger, ext_ProgressMonitor))
								>= (Float.parseFloat("71")))
								&& (Float.parseFloat(
										ChromeDriverUtils.getCurrentStableVersion(ext_Logger, ext_ProgressMonitor))
										<= Float.parseFloat("75"))) {
							// Current stable browser fits this driver: reload it
							throw new Exception("newDownloadHaveToReinitialize");

						} else {
							// if program should run anyway
							ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
							ext_log.invoke(ext_log, WrongDriverText);
						}
					} else if (Float.parseFloat(browsermainversion) > Float.parseFloat("75")) {
						// Above 75 the marker is thrown unconditionally, without consulting the
						// stable version.
						ext_warn.invoke(ext_warn, LogIdent + startText + highText + endText);
						ext_log.invoke(ext_log, startText + highText + endText);
						throw new Exception("newDownloadHaveToReinitialize");
					} else {
						ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
					}
				} else {
					// Marks this exception so the catch block rethrows its message unchanged
					// instead of wrapping it with a stack trace.
					IsSelfException = true;
					throw new Exception(
							"Verwendete ChromeDriver-Version wird nicht unterstützt bzw. ist nicht implementiert. Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.");
				}
			} // Check for ChromeDriver ver. 80 or higher
			else if (Float.parseFloat(browsermainversion) < Float.parseFloat("80")) {
				ext_warn.invoke(ext_warn, LogIdent + startText + lowText + endText);
				ext_log.invoke(ext_log, startText + lowText + endText);
				throw new Exception("newDownloadHaveToReinitialize");
			} else if ((Float.parseFloat(browsermainversion) >= Float.parseFloat("80"))
					&& (Float.parseFloat(browsermainversion) != Float.parseFloat(chromedriverMainVer))) {
				// The browser is at least 80 but its main version differs from the driver's, both
				// compared as floats. For example, driver 114 with browser 113 lands here.
				ext_warn.invoke(ext_warn, LogIdent + "Ihre verwendete " + Browser + "-Version " + browserversion
						+ " passt nicht zu  der verwendeten ChromeDriver ver. " + chromedriverVer
						+ " und wird daher nicht offiziell unterstützt");
				ext_log.invoke(ext_log, "Ihre verwendete " + Browser + "-Version " + browserversion
						+ " passt nicht zu  der verwendeten ChromeDriver ver. " + chromedriverVer
						+ " und wird daher nicht offiziell unterstützt");
				// Reload the browser if the current stable version fits the chromedriver
				if ((Float.parseFloat(currentBrowserStableMainVersion) == Float.parseFloat(chromedriverMainVer))
						&& (Float.parseFloat(currentBrowserStableMainVersion) == Float
								.parseFloat(chromedriverMainVer))) {
					// With driver 114 and browser 113, a stable main version of 114 reloads. A
					// stable version of 115 falls to the else branch, which only warns and keeps
					// the mismatched browser.
					throw new Exception("newDownloadHaveToReinitialize");
				} else {
					ext_warn.invoke(ext_warn, LogIdent + WrongDriverText);
					ext_log.invoke(ext_log, WrongDriverText);
				}
			} else {
				// Browser main version equals driver main version.
				ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
			}

		} catch (Exception error) {
			// Marker exceptions log that a browser is being fetched, call getChromiumBrowser, and
			// then throw a new exception with the same message so the caller still sees the
			// marker. If the download itself throws, that exception propagates instead.
			if (error.getMessage().contains("newDownloadHaveToReinitialize")) {
				ext_warn.invoke(ext_warn, LogIdent + LogInfoText);
				ext_log.invoke(ext_log, monitorInfoText);

				ChromeDriverUtils.getChromiumBrowser(ext_Logger, ext_ProgressMonitor);

				throw new Exception(error.getMessage());
			}

			// Other failures, such as reflection errors or a NumberFormatException from
			// parseFloat, are wrapped with the browser name and their full stack trace.
			if (IsSelfException)
				throw new Exception(error.getMessage());
			else
				throw new Exception("(" + Browser + "-Version): " + ExceptionUtils.getStackTrace(error));
		}
	}
}
