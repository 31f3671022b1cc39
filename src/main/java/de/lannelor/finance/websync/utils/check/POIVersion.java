/*
 * Checks that the Apache POI library on the classpath is at least a given version and reports
 * progress to logger and progress-monitor classes that the caller supplies and that are reached
 * through reflection. The static check method looks up the logging methods and reads the POI
 * version. It then splits both version strings on dots and compares major, minor and revision in
 * that order. Failures it detects itself are rethrown with only their message; anything unexpected
 * is rethrown with a prefix and the full stack trace.
 */
package de.lannelor.finance.websync.utils.check;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.Version;

public class POIVersion {

	static final String LogIdent = "[WebSync:POIVersionCheck] ";

	// Versionspruefung: POI-Version
	public static void check(String minPOIVer, Class<?> externalLogger, Class<?> externalProgressMonitor)
			throws Exception {
		// Each of these seven methods must be public on the given class, or getMethod throws
		// NoSuchMethodException before anything is logged. The calls below pass the Method object
		// itself as the receiver, which invoke ignores only for static methods.
		Method externalAppLoggerInfo = externalLogger.getMethod("info", String.class);
		Method externalAppLoggerWarn = externalLogger.getMethod("warn", String.class);
		Method externalAppLoggerError = externalLogger.getMethod("error", String.class);
		Method externalAppLoggerDebug = externalLogger.getMethod("debug", String.class);
		Method externalAppLoggerTrace = externalLogger.getMethod("trace", String.class);

		Method externalProgressMonitorLog =
				externalProgressMonitor.getMethod("log", String.class);
		Method externalProgressMonitorSetPercentComplete =
				externalProgressMonitor.getMethod("setPercentComplete", int.class);

		boolean isSelfException = false;

		externalProgressMonitorLog.invoke(externalProgressMonitorLog,
		"Überprüfe POI-Version ...");
		externalAppLoggerInfo.invoke(externalAppLoggerInfo,
				LogIdent + "Überprüfe POI-Version ...");
		try {

			String POIVer = null;

			try {
				// If POI is absent, forName throws the checked ClassNotFoundException, and the
				// catch turns it into the install hint before Version is used.
				Class.forName("org.apache.poi.Version");
				POIVer = Version.getVersion();
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception(
						"POI-Version konnte nicht ermittelt werden. Stellen Sie sicher, dass POI mindestens in der Version "
								+ minPOIVer + " installiert ist");
			}

			externalAppLoggerDebug.invoke(externalAppLoggerDebug,
					LogIdent + "minPOIVer: " + minPOIVer);
			externalAppLoggerDebug.invoke(externalAppLoggerDebug,
					LogIdent + "POIVer: " + POIVer);

			// Both strings need at least three dot-separated numeric parts, and the debug log
			// below already parses them. Fewer parts cause an index error, and a part such as
			// "0-beta" fails parseFloat; either one ends in the generic branch of the outer catch.
			String[] minPOIArray = minPOIVer.split("\\.");

			externalAppLoggerDebug.invoke(externalAppLoggerDebug,
			LogIdent + "minPOIArray[0]: " + minPOIArray[0] + " / in parseFloat: "
					+ Float.parseFloat(minPOIArray[0]) + "    und    minPOIArray[1]: "
					+ minPOIArray[1] + " / in parseFloat: " + Float.parseFloat(minPOIArray[1])
					+ "    und    minPOIArray[2]: " + minPOIArray[2] + " / in parseFloat: "
					+ Float.parseFloat(minPOIArray[2]));
			String[] POIVerArray = POIVer.split("\\.");

			externalAppLoggerDebug.invoke(externalAppLoggerDebug,
			LogIdent + "POIVerArray[0]: " + POIVerArray[0] + " / in parseFloat: "
					+ Float.parseFloat(POIVerArray[0]) + "    und    POIVerArray[1]: "
					+ POIVerArray[1] + " / in parseFloat: " + Float.parseFloat(POIVerArray[1])
					+ "    und    POIVerArray[2]: " + POIVerArray[2] + " / in parseFloat: "
					+ Float.parseFloat(POIVerArray[2]));

			// 1. Major
			if ((Float.parseFloat(POIVerArray[0]) < Float.parseFloat(minPOIArray[0]))
			// 2. Minor
					|| ((Float.parseFloat(POIVerArray[0]) == Float.parseFloat(minPOIArray[0]))
							&& (Float.parseFloat(POIVerArray[1]) < Float
									.parseFloat(minPOIArray[1])))
					// 3. Revision
					|| ((Float.parseFloat(POIVerArray[0]) == Float.parseFloat(minPOIArray[0]))
							&& (Float.parseFloat(POIVerArray[1]) == Float
									.parseFloat(minPOIArray[1]))
							&& (Float.parseFloat(POIVerArray[2]) < Float
									.parseFloat(minPOIArray[2])))) {
				// The check fails at the first part that is smaller while all earlier parts are
				// equal. For example, with minimum 3.17.0 and POI 3.16.1 the majors are equal and
				// 16 < 17, so the version is too low. An exact 3.17.0 passes.
				isSelfException = true;
				throw new Exception(
				"Fehler: POI-Version zu niedrig. Mindestens Version " + minPOIVer
				+ " wird benötigt. (Ihre Version ist " + POIVer + ")");
			}

			externalProgressMonitorLog.invoke(externalProgressMonitorLog,
					"OK: POI-Version " + POIVer + " installiert und aktiv");
			externalAppLoggerInfo.invoke(externalAppLoggerInfo,
					LogIdent + "OK: POI-Version " + POIVer + " installiert und aktiv");

		} catch (Exception ex) {

			// The flag is set only before the deliberate throws, so those keep their plain text.
			// All other errors get "(POIVersion): " plus the stack trace as their message.
			if (isSelfException) {
				throw new Exception(ex.getMessage());
			}
			throw new Exception("(POIVersion): " + ExceptionUtils.getStackTrace(ex));
		}
	}
}
