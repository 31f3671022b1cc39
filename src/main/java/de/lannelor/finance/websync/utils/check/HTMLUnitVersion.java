/*
 * Checks the HtmlUnit library on the classpath against a minimum of the form major.minor,
 * reporting through a logger class and a progress-monitor class whose static methods are called by
 * reflection. The running version comes from org.htmlunit.Version.getProductVersion, and only its
 * first two dot-separated parts are compared with the minimum. A version that is too low or
 * unreadable ends in an Exception with a plain message, and other failures end in one prefixed
 * with the stack trace.
 */
package de.lannelor.finance.websync.utils.check;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.Version;

public class HTMLUnitVersion {
	final static String LogIdent = "[WebSync:HTMLUnitVersionCheck] ";
	
	public static void check(final String minHTMLUnitVer, final Class<?> externalLogger, final Class<?> externalProgressMonitor) throws Exception {
		Method LogInfo;
		// All of these lookups run before the try, so a logger or monitor class that lacks any of
		// these methods fails at once with an unwrapped NoSuchMethodException. Invoking with the
		// Method as receiver relies on the methods being static.
		LogInfo = externalLogger.getMethod("info", String.class);
		@SuppressWarnings("unused")
		Method LogWarn;
		LogWarn = externalLogger.getMethod("warn", String.class);
		@SuppressWarnings("unused")
		Method LogError;
		LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug;
		LogDebug = externalLogger.getMethod("debug", String.class);
		@SuppressWarnings("unused")
		Method LogTrace;
		LogTrace = externalLogger.getMethod("trace", String.class);

		Method MonitorLog;
		MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		@SuppressWarnings("unused")
		Method MonitorPercent;
		MonitorPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);

		boolean isSelfException = false;
		
		MonitorLog.invoke(MonitorLog, "Überprüfe HTMLUnit-Version ...");
		LogInfo.invoke(LogInfo, LogIdent + "Überprüfe HTMLUnit-Version ...");

		try {
			String htmlUnitVer = null;

		    try {
		    	// Class.forName throws ClassNotFoundException when the class cannot be loaded, and
		    	// the catch turns that into a message asking for at least the minimum version.
		    	Class.forName("org.htmlunit.Version");
		    	htmlUnitVer = Version.getProductVersion();		    	
		    } catch (Exception error) {
				isSelfException = true;
		    	throw new Exception("HTMLUnit-Version konnte nicht ermittelt werden. Stellen Sie sicher dass HTMLUnit mindestens in der Version " + minHTMLUnitVer + " installiert ist");
		    }   

			LogDebug.invoke(LogDebug, LogIdent + "minHTMLUnitVer: " + minHTMLUnitVer);
			LogDebug.invoke(LogDebug, LogIdent + "HTMLUnitVer: " + htmlUnitVer);

			// The minimum needs at least two numeric dot-separated parts for the debug line and
			// the test below.
			String[] minHTMLUnitArray = minHTMLUnitVer.split("\\.");
			
			LogDebug.invoke(LogDebug, LogIdent + "minHTMLUnitArray[0]: " + minHTMLUnitArray[0] + " / in parseFloat: " + Float.parseFloat(minHTMLUnitArray[0]) + "    und    minHTMLUnitArray[1]: " + minHTMLUnitArray[1] + " / in parseFloat: " + Float.parseFloat(minHTMLUnitArray[1]));

			String[] htmlUnitVerArray = htmlUnitVer.split("\\.");
	        
			LogDebug.invoke(LogDebug, LogIdent + "HTMLUnitVerArray[0]: " + htmlUnitVerArray[0] + " / in parseFloat: " + Float.parseFloat(htmlUnitVerArray[0]) + "    und    HTMLUnitVerArray[1]: " + htmlUnitVerArray[1] + " / in parseFloat: " + Float.parseFloat(htmlUnitVerArray[1]));
	        
			// && binds tighter than ||, so this reads as: major lower, or major equal and minor
			// lower. Patch parts are ignored. Example: 4.3.0 against minimum 4.4 throws, while
			// 5.0.0 passes because 5 > 4.
			if ((Float.parseFloat(htmlUnitVerArray[0]) < Float.parseFloat(minHTMLUnitArray[0])) || 
				(Float.parseFloat(htmlUnitVerArray[0]) == Float.parseFloat(minHTMLUnitArray[0])) && Float.parseFloat(htmlUnitVerArray[1]) < Float.parseFloat(minHTMLUnitArray[1])) {

				isSelfException = true;
				throw new Exception("HTMLUnit-Version zu niedrig. Mindestens Version " + minHTMLUnitVer + " wird benötigt. (Ihre Version ist " + htmlUnitVer + ")");
			}
	        
			MonitorLog.invoke(MonitorLog, "OK: HTMLUnit-Version " + htmlUnitVer + " installiert und aktiv");
			LogInfo.invoke(LogInfo, LogIdent + "OK: HTMLUnit-Version " + htmlUnitVer + " installiert und aktiv");
		}
		catch (Exception error){
			// Deliberate failures keep only their message, and anything else, such as a
			// NumberFormatException from a non-numeric part, is wrapped with the class prefix and
			// stack trace.
			if (isSelfException)
				throw new Exception(error.getMessage());
			else throw new Exception("(HTMLUnitVersion): " + ExceptionUtils.getStackTrace(error));
		}
	}

}
