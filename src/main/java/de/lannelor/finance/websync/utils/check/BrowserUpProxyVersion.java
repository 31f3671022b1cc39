/*
 * Checks that the installed BrowserUpProxy library meets a minimum dotted version, reporting
 * progress through a caller-supplied logger class and progress monitor class that are called by
 * reflection. The library's version string and the minimum are both split on dots, and their first
 * three parts are compared as numbers in major, minor, patch order. An unreadable or too-low
 * version ends in an Exception with a German user message, and any other failure is rethrown with
 * its stack trace.
 */
package de.lannelor.finance.websync.utils.check;

import com.browserup.bup.util.BrowserUpProxyUtil;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class BrowserUpProxyVersion {
	final static String LogIdent = "[WebSync:BrowserUpProxyVersionCheck] ";
	
	@SuppressWarnings("rawtypes")
	public static void check(String minBrowserUpProxyVer, Class externalLogger, Class externalProgressMonitor) throws Exception {
        // All lookups run before the try block, so a logger lacking any of these one-String
        // methods fails here with an unwrapped NoSuchMethodException. Each method is invoked with
        // its own Method object as target, which reflection ignores only for static methods, so
        // these must be public static.
        Method LogInfo	        = externalLogger.getMethod("info", new Class[] { String.class });
        Method LogWarn	        = externalLogger.getMethod("warn", new Class[] { String.class });
        Method LogError	        = externalLogger.getMethod("error", new Class[] { String.class });
        Method LogDebug	        = externalLogger.getMethod("debug", new Class[] { String.class });
        Method LogTrace	        = externalLogger.getMethod("trace", new Class[] { String.class });
        
        Method MonitorLog	    = externalProgressMonitor.getMethod("log", new Class[] { String.class });
        Method MonitorSetPercentComplete = externalProgressMonitor.getMethod("setPercentComplete", new Class[] { Integer.TYPE });
        
        String browserupproxyVer = null;
        // Set just before throwing a message meant for the user, so the outer catch passes it on
        // bare instead of adding a stack trace.
        Boolean isSelfException = false;
		MonitorLog.invoke(MonitorLog, "Überprüfe BrowserUpProxy-Version ...");
		LogInfo.invoke(LogInfo, LogIdent + "Überprüfe BrowserUpProxy-Version ...");
        
        try {
        	try {
        		// A ClassNotFoundException here, or any failure reading the version, becomes the
        		// install hint below.
        		Class.forName("com.browserup.bup.util.BrowserUpProxyUtil");
        		browserupproxyVer = BrowserUpProxyUtil.getVersionString().trim();
        	} catch (Exception e1) {
        		isSelfException = true;
        		throw new Exception("BrowserUpProxy-Version konnte nicht ermittelt werden. " +
         		                            "Stellen Sie sicher, dass BrowserUpProxy mindestens in der Version " + minBrowserUpProxyVer + " installiert ist");
        	}
        	
        	LogDebug.invoke(LogDebug, LogIdent + "minBrowserUpProxyVer: " + minBrowserUpProxyVer);
        	LogDebug.invoke(LogDebug, LogIdent + "BrowserUpProxyVer: " + browserupproxyVer);
        	
        	// Both versions need at least three numeric dot-separated parts: fewer parts or a part
        	// such as "1-beta" already throw in the debug lines, and those errors are wrapped with
        	// a stack trace.
        	String[] minBrowserUpProxyArray = minBrowserUpProxyVer.split("\\.");
        	LogDebug.invoke(LogDebug, LogIdent + "minBrowserUpProxyArray[0]: " + minBrowserUpProxyArray[0] + " / in parseFloat: " + Float.parseFloat(minBrowserUpProxyArray[0])
       	                              + "    und    minBrowserUpProxyArray[1]: " + minBrowserUpProxyArray[1] + " / in parseFloat: " + Float.parseFloat(minBrowserUpProxyArray[1])
       	                              + "    und    minBrowserUpProxyArray[2]: " + minBrowserUpProxyArray[2] + " / in parseFloat: " + Float.parseFloat(minBrowserUpProxyArray[2]));
        	String[] browserupproxyVerArray = browserupproxyVer.split("\\.");
        	LogDebug.invoke(LogDebug, LogIdent + "BrowserUpProxyVerArray[0]: " + browserupproxyVerArray[0] + " / in parseFloat: " + Float.parseFloat(browserupproxyVerArray[0])
       	                              + "    und    BrowserUpProxyVerArray[1]: " + browserupproxyVerArray[1] + " / in parseFloat: " + Float.parseFloat(browserupproxyVerArray[1])
       	                              + "    und    BrowserUpProxyVerArray[2]: " + browserupproxyVerArray[2] + " / in parseFloat: " + Float.parseFloat(browserupproxyVerArray[2]));
        	
        	// Wenn weniger als Min.-Version
   	        if (Float.parseFloat(browserupproxyVerArray[0])<Float.parseFloat(minBrowserUpProxyArray[0]) ||
   	        		(Float.parseFloat(browserupproxyVerArray[0])==Float.parseFloat(minBrowserUpProxyArray[0]) && Float.parseFloat(browserupproxyVerArray[1])<Float.parseFloat(minBrowserUpProxyArray[1])) ||
   	        		(Float.parseFloat(browserupproxyVerArray[0])==Float.parseFloat(minBrowserUpProxyArray[0]) && Float.parseFloat(browserupproxyVerArray[1])==Float.parseFloat(minBrowserUpProxyArray[1]) && Float.parseFloat(browserupproxyVerArray[2])<Float.parseFloat(minBrowserUpProxyArray[2]))) {
   	        	// Example: installed 2.1.1 against minimum 2.1.2 has equal major and minor parts
   	        	// and 1 < 2, so it fails. 3.0.0 passes because the later clauses need equal
   	        	// majors, and an equal version also passes.
   	        	isSelfException = true;
   	    		throw new Exception("Fehler: BrowserUpProxy-Version zu niedrig. " +
   						"Mindestens Version " + minBrowserUpProxyVer + " wird benötigt. (Ihre Version ist " + browserupproxyVer + ")");
   	        }
	        
			MonitorLog.invoke(MonitorLog, "OK: BrowserUpProxy-Version " + browserupproxyVer + " installiert und aktiv");
			LogInfo.invoke(LogInfo, LogIdent + "OK: BrowserUpProxy-Version " + browserupproxyVer + " installiert und aktiv");
			
        } 
        catch (Exception e) {
        	// Messages thrown for the user keep only their text, while everything else gets the
        	// class prefix and the full stack trace.
        	if (isSelfException) {
        		throw new Exception(e.getMessage());
        	} else {
        		throw new Exception("(BrowserUpProxyVersion): " + ExceptionUtils.getStackTrace(e));
        	}
        }
	}

}
