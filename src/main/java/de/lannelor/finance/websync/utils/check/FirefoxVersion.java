/*
 * Checks whether the Firefox browser behind a RemoteWebDriver fits the installed GeckoDriver
 * version. checkAndSet gets the driver version and the browser main version, picks a supported
 * Firefox range by driver-version prefix, and reports through reflected logger and
 * progress-monitor methods. A browser outside the range throws an exception carrying the marker
 * newDownloadHaveToReinitialize. The handler downloads a Firefox browser only when the directory
 * named by the system property firefox.root.path does not exist, then rethrows the marker for the
 * caller.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.utils.webdrivertools.GeckoDriverUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.remote.RemoteWebDriver;

public class FirefoxVersion {

	/**
	 * Prefix added to logger messages only.
	 */
	final static String LogIdent = "[WebSync:FirefoxVersionCheck] ";
	
	/**
	 * As in the Chromium check, the reflected methods are invoked with the Method object as
	 * receiver, which works only for static info, warn and log methods. Returns normally when the
	 * version fits, and otherwise throws.
	 */
	public static void checkAndSet(RemoteWebDriver driver, Class<?> ext_Logger, Class<?> ext_ProgressMonitor) throws Exception {

		// Get external methods
		Method ext_info = ext_Logger.getMethod("info", String.class);
		Method ext_warn = ext_Logger.getMethod("warn", String.class);
		Method ext_log = ext_ProgressMonitor.getMethod("log", String.class);
		
		// Exit anker for own thrown execptions
		boolean IsSelfException = false;
		
		// Get external firefox root path
		String rawFirefoxRootPath = System.getProperty("firefox.root.path");
		// Whether this directory exists decides both the message wording (an already fetched
		// Firefox is used, versus one is being downloaded) and whether the catch block downloads.
		File extractRootPath = new File(rawFirefoxRootPath);

		ext_log.invoke(ext_log, "Überprüfe Firefox-Version ...");
		ext_info.invoke(ext_info, (LogIdent + "Überprüfe Firefox-Version ..."));

		// The version lookups run inside the try, so their failures are reported with the
		// "(FirefoxVersion): " prefix and stack trace.
		try {
			// Get driver version
			String geckodriverVer = GeckoDriverUtils.getGeckoDriverVersion(ext_Logger, ext_ProgressMonitor);

			// Get browser version
			String browserversion = SeleniumUtils.getBrowserVersion(driver, ext_Logger);
			// For example, "115.0.2" gives main version "115", which is compared below as a float.
			String mainversion = browserversion.substring(0, browserversion.indexOf("."));

			// Helpers
			String lowText = "niedrig";
			String highText = "hoch";
			String startText = "Ihre verwendete Firefox-Version " + browserversion + " ist zu ";
			String endText = " und wird vom verwendeten GeckoDriver ver. " + geckodriverVer
					+ " nicht offiziell unterstützt.";
			// logInfoText and monitorInfoText are for an existing fetched Firefox; LogInfoText and
			// monitorLoadInfoText are for one about to be downloaded.
			String logInfoText = "Daher wird nun der automatisch nachgeladene Firefox verwendet ... (dieser wird wieder entfernt wenn Firefox in einer kompatiblen Version gefunden wird!)";
			String LogInfoText = "Dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt wenn Firefox in passender Version gefunden wird!)";
			String monitorInfoText = "... daher wird nun der automatisch nachgeladene Firefox verwendet ... (dieser wird wieder entfernt wenn Firefox in einer kompatiblen Version gefunden wird!)";
			String monitorLoadInfoText = "... dieser wird daher nun automatisch nachgeladen ... (und wird wieder entfernt wenn Firefox in passender Version gefunden wird!)";

			// Compare driver version
			if ((geckodriverVer.startsWith("0.21")) || (geckodriverVer.startsWith("0.22"))
					|| (geckodriverVer.startsWith("0.23"))) {
				// Drivers 0.21 to 0.23 accept Firefox 57 to 67. The below-57 branch always uses
				// the "already fetched" wording, while the above-67 branch picks the wording by
				// directory existence.
				if (Float.parseFloat(mainversion) < Float.parseFloat("57")) {
					ext_warn.invoke(ext_warn,
							LogIdent + startText + lowText + endText + "\n" + logInfoText);
					ext_log.invoke(ext_log,
							startText + lowText + endText + "\n" + monitorInfoText);
					throw new Exception("newDownloadHaveToReinitialize");
				} else if (Float.parseFloat(mainversion) > Float.parseFloat("67")) {
					ext_warn.invoke(ext_warn,
							LogIdent + startText + highText + endText);
					ext_log.invoke(ext_log, startText + highText +endText);
					if (extractRootPath.exists()) {
						ext_warn.invoke(ext_warn,
								LogIdent + logInfoText);
						ext_log.invoke(ext_log, monitorInfoText);
					} else {
						ext_warn.invoke(ext_warn,
								LogIdent + LogInfoText);
						ext_log.invoke(ext_log, monitorLoadInfoText);
					}
					throw new Exception("newDownloadHaveToReinitialize");
				} else {
					ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
				}
			} else if ((geckodriverVer.startsWith("0.24")) || (geckodriverVer.startsWith("0.25"))
					|| (geckodriverVer.startsWith("0.26")) || (geckodriverVer.startsWith("0.27"))
					|| (geckodriverVer.startsWith("0.28")) || (geckodriverVer.startsWith("0.29"))
					|| (geckodriverVer.startsWith("0.30")) || (geckodriverVer.startsWith("0.31"))
					|| (geckodriverVer.startsWith("0.32")) || (geckodriverVer.startsWith("0.33"))
					|| (geckodriverVer.startsWith("0.34")) || (geckodriverVer.startsWith("0.35"))
					|| (geckodriverVer.startsWith("0.36")) || (geckodriverVer.startsWith("0.37"))
					|| (geckodriverVer.startsWith("0.38")) || (geckodriverVer.startsWith("0.39"))) {
				// Drivers 0.24 to 0.39 need Firefox 66 or higher and have no upper bound; 0.31 and
				// 0.32 raise the floor further. For driver 0.32.2 with Firefox 100: 100 is not
				// below 66, the driver is not 0.31, but 100 is below 102, so the marker is thrown;
				// Firefox 102 passes.
				if (Float.parseFloat(mainversion) < Float.parseFloat("66")) {
					ext_warn.invoke(ext_warn,
							LogIdent + startText + lowText + endText + "\n" + logInfoText);
					ext_log.invoke(ext_log, startText + lowText + endText + "\n" + monitorInfoText);
					throw new Exception("newDownloadHaveToReinitialize");
				} // Special check: GeckoDriver 0.31 needs Firefox 91 or higher

				else if ((geckodriverVer.startsWith("0.31")) && (Float.parseFloat(mainversion) < Float.parseFloat("91"))) {
					ext_warn.invoke(ext_warn,
							LogIdent + startText + lowText + endText);
					ext_log.invoke(ext_log, startText + lowText + endText);
					if (extractRootPath.exists()) {
						ext_warn.invoke(ext_warn,
								LogIdent + logInfoText);
						ext_log.invoke(ext_log, monitorInfoText);
					} else {
						ext_warn.invoke(ext_warn,
								LogIdent + LogInfoText);
						ext_log.invoke(ext_log, monitorLoadInfoText);
					}
					throw new Exception("newDownloadHaveToReinitialize");
				}
				// Special check: GeckoDriver 0.32 needs Firefox 102 or higher
				else if ((geckodriverVer.startsWith("0.32")) && (Float.parseFloat(mainversion) < Float.parseFloat("102"))) {
					ext_warn.invoke(ext_warn,
							LogIdent + startText + lowText + endText);
					ext_log.invoke(ext_log, startText + lowText + endText);
					if (extractRootPath.exists()) {
						ext_warn.invoke(ext_warn,
								LogIdent + logInfoText);
						ext_log.invoke(ext_log, monitorInfoText);
					} else {
						ext_warn.invoke(ext_warn,
								LogIdent + LogInfoText);
						ext_log.invoke(ext_log, monitorLoadInfoText);
					}
					throw new Exception("newDownloadHaveToReinitialize");
				} else {
					ext_log.invoke(ext_log, "OK. Browser ist: " + SeleniumUtils.getBrowserAndVersion(driver, ext_Logger));
				}
			} else {
				// Marks this exception so the catch block rethrows its message without wrapping.
				IsSelfException = true;
				throw new Exception("Verwendete GeckoDriver-Version wird nicht unterstützt bzw. ist nicht implementiert. Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.");
			}

		} catch (Exception error) {
			// The download is skipped when the extract directory already exists. Either way, a new
			// exception with the same marker message reaches the caller.
			if (error.getMessage().contains("newDownloadHaveToReinitialize")) {
				if (!extractRootPath.exists()) {
					GeckoDriverUtils.getFirefoxBrowser(ext_Logger, ext_ProgressMonitor);
				}
				throw new Exception(error.getMessage());
			}

			// The unsupported-driver message passes through unchanged; any other failure is
			// wrapped with its full stack trace.
			if (IsSelfException)
				throw new Exception(error.getMessage());
			else {
				throw new Exception("(FirefoxVersion): " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
