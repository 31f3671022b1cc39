/*
 * Checks that the installed GeckoDriver meets a minimum dotted version and reports the result
 * through a logger class and a progress-monitor class passed in as Class objects. The installed
 * version comes from GeckoDriverUtils.getGeckoDriverVersion and goes through
 * StringCharUtils.shrinkString. Both strings are then split on dots and compared part by part. A
 * version that is too low or cannot be read throws an Exception with only a readable message,
 * while any other failure is rethrown with a prefix and the full stack trace.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.GeckoDriverUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class GeckoDriverVersion {
	final static String logIdent = "[WebSync:GeckoDriverVersionCheck] ";
	
	public static void check(final String minGeckoDriverVer, final Class<?> externalLogger, final Class<?> externalProgressMonitor) throws Exception {
		Method LogInfo;
		// Method.invoke ignores its receiver for static methods, so the calls below that pass the
		// Method itself as receiver need info, debug and log to be static. These lookups run
		// outside the try, so a missing method escapes as an unwrapped NoSuchMethodException.
		LogInfo = externalLogger.getMethod("info", String.class);
		Method LogDebug;
		LogDebug = externalLogger.getMethod("debug", String.class);

		Method MonitorLog;
		MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		
		// Set before each deliberate throw so the outer catch can rethrow a user-facing message
		// without the stack-trace wrapper.
		boolean isSelfException = false;
		
		MonitorLog.invoke(MonitorLog, "Überprüfe GeckoDriver-Version ...");
		LogInfo.invoke(LogInfo, logIdent + "Überprüfe GeckoDriver-Version ...");

		try{
			String geckoDriverVer;
			try {
				geckoDriverVer = StringCharUtils.shrinkString(GeckoDriverUtils.getGeckoDriverVersion(externalLogger, externalProgressMonitor));
			}
			catch (Exception error){
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
	        
			LogDebug.invoke(LogDebug, logIdent + "minGeckoDriverVer: " + minGeckoDriverVer);
			LogDebug.invoke(LogDebug, logIdent + "geckoDriverVer: " + geckoDriverVer);
	        
			// Both strings need at least three dot-separated numeric parts, because the debug line
			// below indexes [0] to [2] and parses each one. Fewer parts or a non-numeric part
			// fails there and goes down the generic stack-trace path.
			String[] minGeckoDriverArray = minGeckoDriverVer.split("\\.");
			
			LogDebug.invoke(LogDebug, logIdent + "minGeckoDriverArray[0]: " + minGeckoDriverArray[0] + " / in parseFloat: " + Float.parseFloat(minGeckoDriverArray[0])
			+ "    und    minGeckoDriverArray[1]: " + minGeckoDriverArray[1] + " / in parseFloat: " + Float.parseFloat(minGeckoDriverArray[1])
			+ "    und    minGeckoDriverArray[2]: " + minGeckoDriverArray[2] + " / in parseFloat: " + Float.parseFloat(minGeckoDriverArray[2]));
			
			String[] geckoDriverVerArray = geckoDriverVer.split("\\.");
			
			LogDebug.invoke(LogDebug, logIdent + "geckoDriverVerArray[0]: " + geckoDriverVerArray[0] + " / in parseFloat: " + Float.parseFloat(geckoDriverVerArray[0])
			+ "    und    geckoDriverVerArray[1]: " + geckoDriverVerArray[1] + " / in parseFloat: " + Float.parseFloat(geckoDriverVerArray[1])
			+ "    und    geckoDriverVerArray[2]: " + geckoDriverVerArray[2] + " / in parseFloat: " + Float.parseFloat(geckoDriverVerArray[2]));
			
			// The version is too low if the major part is lower, or the majors match and the minor
			// is lower, or major and minor match and the patch is lower. Parts compare as numbers,
			// so 0.10.0 counts as newer than 0.9.9. Example: installed 0.32.1 against minimum
			// 0.32.2 hits the third case and throws.
			if ((Float.parseFloat(geckoDriverVerArray[0]) < Float.parseFloat(minGeckoDriverArray[0])) || 
				((Float.parseFloat(geckoDriverVerArray[0]) == Float.parseFloat(minGeckoDriverArray[0]))
						&& (Float.parseFloat(geckoDriverVerArray[1]) < Float.parseFloat(minGeckoDriverArray[1]))) ||
				((Float.parseFloat(geckoDriverVerArray[0]) == Float.parseFloat(minGeckoDriverArray[0])
				&& Float.parseFloat(geckoDriverVerArray[1]) == Float.parseFloat(minGeckoDriverArray[1])) &&
				(Float.parseFloat(geckoDriverVerArray[2]) < Float.parseFloat(minGeckoDriverArray[2])))) {

				isSelfException = true;
				throw new Exception("GeckoDriver-Version zu niedrig. Mindestens Version " + minGeckoDriverVer + " wird benötigt. (Ihre Version ist " + geckoDriverVer + ")");
			}
	        
			MonitorLog.invoke(MonitorLog, "OK: GeckoDriver-Version " + geckoDriverVer + " installiert und aktiv");
			LogInfo.invoke(LogInfo, logIdent + "OK: GeckoDriver-Version " + geckoDriverVer + " installiert und aktiv");
		}
		catch (Exception error){
			if (isSelfException)
				throw new Exception(error.getMessage());
			else throw new Exception("(GeckoDriverVersion): " + ExceptionUtils.getStackTrace(error));
		}
	}
}
