/*
 * Checks that the installed ChromeDriver meets a minimum version, logging through the same
 * reflection-called logger and monitor classes as BrowserUpProxyVersion. The version comes from
 * ChromeDriverUtils and passes through StringCharUtils.shrinkString. Only its first two
 * dot-separated parts are compared as numbers, major before minor.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.ChromeDriverUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ChromeDriverVersion {
	final static String LogIdent = "[WebSync:ChromeDriverVersionCheck] ";
	
	@SuppressWarnings("rawtypes")
	public static void check(String minChromeDriverVer, Class externalLogger, Class externalProgressMonitor) throws Exception {
        // These are invoked with the Method object as target, so they must be static methods. A
        // missing one throws NoSuchMethodException before any work is done.
        Method LogInfo	        = externalLogger.getMethod("info", new Class[] { String.class });
        Method LogDebug	        = externalLogger.getMethod("debug", new Class[] { String.class });
        
        Method MonitorLog	    = externalProgressMonitor.getMethod("log", new Class[] { String.class });
        
        Boolean isSelfException = false;
		
		MonitorLog.invoke(MonitorLog, "Überprüfe ChromeDriver-Version ...");
		LogInfo.invoke(LogInfo, LogIdent + "Überprüfe ChromeDriver-Version ...");
		
        try {
        	String chromeDriverVer;
        	try {
        		// A failure in fetching the version is flagged, so its text is kept and its stack
        		// trace dropped.
        		chromeDriverVer = StringCharUtils.shrinkString(ChromeDriverUtils.getChromeDriverVersion(externalLogger, externalProgressMonitor));
        	} catch (Exception e) {
        		isSelfException = true;
        		throw new Exception(e.getMessage());
        	}
        	
        	LogDebug.invoke(LogDebug, LogIdent + "minChromeDriverVer: " + minChromeDriverVer);
        	LogDebug.invoke(LogDebug, LogIdent + "ChromeDriverVer: " + chromeDriverVer);
        	
        	// Each version needs at least two numeric parts, or the debug lines throw a wrapped
        	// error. Parts after the second are never compared.
        	String[] minChromeDriverArray = minChromeDriverVer.split("\\.");
        	LogDebug.invoke(LogDebug, LogIdent + "minChromeDriverArray[0]: " + minChromeDriverArray[0] + " / in parseFloat: " + Float.parseFloat(minChromeDriverArray[0])
       	                              + "    und    minChromeDriverArray[1]: " + minChromeDriverArray[1] + " / in parseFloat: " + Float.parseFloat(minChromeDriverArray[1]));
        	String[] chromeDriverVerArray = chromeDriverVer.split("\\.");
        	LogDebug.invoke(LogDebug, LogIdent + "ChromeDriverVerArray[0]: " + chromeDriverVerArray[0] + " / in parseFloat: " + Float.parseFloat(chromeDriverVerArray[0])
       	                              + "    und    ChromeDriverVerArray[1]: " + chromeDriverVerArray[1] + " / in parseFloat: " + Float.parseFloat(chromeDriverVerArray[1]));
        	
        	// Wenn weniger als Min.-Version
   	        if (Float.parseFloat(chromeDriverVerArray[0])<Float.parseFloat(minChromeDriverArray[0]) ||
   	        		(Float.parseFloat(chromeDriverVerArray[0])==Float.parseFloat(minChromeDriverArray[0]) && Float.parseFloat(chromeDriverVerArray[1])<Float.parseFloat(minChromeDriverArray[1]))) {
   	        	// Example: installed 2.45 against minimum 2.46 has equal majors and 45 < 46, so it
   	        	// fails. Installed 75.0.3770 passes on its major alone.
   	        	isSelfException = true;
   	    		throw new Exception("ChromeDriver-Version zu niedrig. " +
   						"Mindestens Version " + minChromeDriverVer + " wird benötigt. (Ihre Version ist " + chromeDriverVer + ")");
   	        }
	        
			MonitorLog.invoke(MonitorLog, "OK: ChromeDriver-Version " + chromeDriverVer + " installiert und aktiv");
			LogInfo.invoke(LogInfo, LogIdent + "OK: ChromeDriver-Version " + chromeDriverVer + " installiert und aktiv");
			
        } 
        catch (Exception e) {
        	// Flagged errors keep only their message, while unexpected ones get the class prefix
        	// and the stack trace.
        	if (isSelfException) {
        		throw new Exception(e.getMessage());
        	} else {
        		throw new Exception("(ChromeDriverVersion): " + ExceptionUtils.getStackTrace(e));
        	}
        }
	}

}
