/*
 * Checks the running Java version against a three-part minimum and warns when the default file
 * encoding does not fit the operating system, reporting through a logger class and a
 * progress-monitor class whose static methods are invoked by reflection. Environment properties
 * are read into static fields, partly when the class loads and partly on each check, so all calls
 * share and overwrite the same state. The raw java.version string is normalized into numeric parts
 * before a major, minor, patch comparison. A too-low or unreadable version throws an Exception
 * with a plain message, while a wrong encoding only logs a warning.
 */
package de.lannelor.finance.websync.utils.check;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class JavaVersion {
	private final static String logIdent = "[WebSync:JavaCheck] ";	
    /**
     * These four values are read once at class initialization, so later changes to these system
     * properties are not seen by check.
     */
    static String osArtString = System.getProperty("os.name");
    static String javaHomeString =  System.getProperty("java.home");
    static String javaVenString = System.getProperty("java.vendor");
    static String javaSysCodePage = System.getProperty("file.encoding");

	/**
	 * Refilled on each check call. javaVer also loses an -ea suffix in place, so later messages
	 * show the stripped value.
	 */
	static String javaVer = null;
	static String javaVerDate = null;
	static String javaVendorVersion = null;
	static String javaVmSpecificationVer = null;
	static String javaVmVersion = null;
	static String javaSpecificationVersion = null;
	static String javaClassVersion = null;
	static String toHaveCodepage = null; //Cp1252, UTF-8, ISO-8859-15, usw (kann nach OS verändert werden)
	
	public static void check(final String minJavaVer, final Class<?> externalLogger, final Class<?> externalProgressMonitor) throws Exception {
		Method LogInfo;
		LogInfo = externalLogger.getMethod("info", String.class);
		Method LogWarn;
		LogWarn = externalLogger.getMethod("warn", String.class);
		@SuppressWarnings("unused")
		Method LogError;
		LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug;
		LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace;
		LogTrace = externalLogger.getMethod("trace", String.class);

		Method MonitorLog;
		MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		@SuppressWarnings("unused")
		Method MonitorPercent;
		MonitorPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);

		boolean isSelfException = false;

		MonitorLog.invoke(MonitorLog, "Überprüfe Java-Version und den verwendeten Zeichensatz ...");
		LogInfo.invoke(LogInfo, logIdent + "Überprüfe Java-Version und den verwendeten Zeichensatz ...");
        
		try {
			// Picks the accepted encodings by OS name. Names containing "mac" in any case get
			// UTF-8, names containing "Win" get Cp1252 or ISO-8859-15, and all others get UTF-8 or
			// ISO-8859-15. The mac test runs first.
			if (osArtString.toLowerCase().contains("mac")){
				toHaveCodepage = "UTF-8";
			}
			else if (osArtString.contains("Win")){
				toHaveCodepage = "Cp1252, ISO-8859-15";
			}
			else {
				toHaveCodepage = "UTF-8, ISO-8859-15";
			}
			boolean makeCodepageInfo = false;

		    try {
		    	Class.forName("java.lang.Class");
	
				javaVer = System.getProperty("java.version");
				javaVerDate = System.getProperty("java.version.date");
				javaVendorVersion = System.getProperty("java.vendor.version");
				javaVmSpecificationVer = System.getProperty("java.vm.specification.version");
				javaVmVersion = System.getProperty("java.vm.version");
				javaSpecificationVersion = System.getProperty("java.specification.version");
				javaClassVersion = System.getProperty("java.class.version");
		    } catch (Exception error) {
				isSelfException = true;
		    	throw new Exception("Java-Version konnte nicht ermittelt werden. Stellen Sie sicher dass Java mindestens in der Version " + minJavaVer + " installiert ist\n" + ExceptionUtils.getStackTrace(error));
		    }
	        
			LogDebug.invoke(LogDebug, logIdent + "minJavaVer: " + minJavaVer);
			LogDebug.invoke(LogDebug, logIdent + "original Java-Version: " + javaVer);
			LogDebug.invoke(LogDebug, logIdent + "original Java-Versionsdate: " + javaVerDate);
			LogDebug.invoke(LogDebug, logIdent + "original Java Vendor-Version: " + javaVendorVersion);
			LogDebug.invoke(LogDebug, logIdent + "original Java VM-Specification-Version: " + javaVmSpecificationVer);
			LogDebug.invoke(LogDebug, logIdent + "original Java VM-Version: " + javaVmVersion);
			LogDebug.invoke(LogDebug, logIdent + "original Java Specification-Version: " + javaSpecificationVersion);
			LogDebug.invoke(LogDebug, logIdent + "original Java Class-Version: " + javaClassVersion);
			LogDebug.invoke(LogDebug, logIdent + "toHaveCodepage: " + toHaveCodepage);
			LogDebug.invoke(LogDebug, logIdent + "javaSysCodePage: " + javaSysCodePage);

			// The minimum needs at least three dot-separated numeric parts, because the debug line
			// below indexes [0] to [2] and parses each one.
			String[] minJavaArray = minJavaVer.split("\\.");
			LogTrace.invoke(LogTrace, logIdent + "minJavaArray size: " + minJavaArray.length);
	        
			LogDebug.invoke(LogDebug, logIdent + "minJavaArray[0]: " + minJavaArray[0] + " / in parseFloat: " + Float.parseFloat(minJavaArray[0])
			+ "    und    minJavaArray[1]: " + minJavaArray[1] + " / in parseFloat: " + Float.parseFloat(minJavaArray[1])
			+ "    und    minJavaArray[2]: " + minJavaArray[2] + " / in parseFloat: " + Float.parseFloat(minJavaArray[2]));
			
			// Early-Access-Kennung entfernen
			if (javaVer.endsWith("-ea")){
				javaVer = javaVer.replace("-ea", "");
			}
			
			String[] javaVerArray = javaVer.split("\\.");
			LogTrace.invoke(LogTrace, logIdent + "isJavaVerArray size: " + javaVerArray.length);
			
			String javaVerArrayContent2 = null;
			if (javaVerArray.length > 2)
				javaVerArrayContent2 = javaVerArray[2];
			// Normalizes the version by its shape. 1.8.0_392 keeps the digits after the
			// underscore, giving 1.8.392. A third part like 9-internal keeps the text before '-',
			// but when that text is "0", as in 0-392, it takes the text after instead. 21 becomes
			// 21.0.0, a single part with '_' such as 21_x becomes 21.0.0, and 17.0 becomes 17.0.0.
			// Plain numeric forms with three or more parts stay as they are, and only the first
			// three are compared.
			if (javaVerArray.length > 2 && javaVerArray[2].contains("_")) {
				javaVerArray[2] = javaVerArray[2].split("_")[1];
				LogTrace.invoke(LogTrace, logIdent + "javaVerArray[2] after split _: " + javaVerArray[2]);
			}
			else if (javaVerArray.length > 2 && javaVerArray[2].contains("-")) {
				javaVerArrayContent2 = javaVerArray[2].split("-")[0];
				LogTrace.invoke(LogTrace, logIdent + "javaVerArray[2] after split - [0]: " + javaVerArray[2].split("-")[0]);
				LogTrace.invoke(LogTrace, logIdent + "javaVerArray[2] after split - [1]: " + javaVerArray[2].split("-")[1]);
				if (javaVerArrayContent2.equals("0"))
					javaVerArrayContent2 = javaVerArray[2].split("-")[1];
				javaVerArray[2] = javaVerArrayContent2;
			}
			else if ((javaVerArray.length == 1) && StringUtils.isNumeric(javaVerArray[0])){
				javaVerArray = new String(javaVerArray[0] + ".0.0").split("\\.");
			}
			else if ((javaVerArray.length == 1) && javaVerArray[0].contains("_")){
				javaVerArray = new String(javaVerArray[0].split("_")[0] + ".0.0").split("\\.");
			}
			else if (javaVerArray.length == 2 && StringUtils.isNumeric(javaVerArray[0]) && StringUtils.isNumeric(javaVerArray[1])) {
				javaVerArray = new String(javaVerArray[0] + "." + javaVerArray[1] + ".0").split("\\.");
			}
			LogDebug.invoke(LogDebug, logIdent + "javaVerArray[0]: " + javaVerArray[0] + " / in parseFloat: " + Float.parseFloat(javaVerArray[0])
			+ "    und    javaVerArray[1]: " + javaVerArray[1] + " / in parseFloat: " + Float.parseFloat(javaVerArray[1])
			+ "    und    javaVerArray[2]: " + javaVerArray[2] + " / in parseFloat: " + Float.parseFloat(javaVerArray[2]));
	        
			// Applies the same three-level test as the other checks: major lower, or major equal
			// and minor lower, or both equal and patch lower. Example: minimum 11.0.0 against
			// 1.8.0_392, normalized to 1.8.392, fails at the major test since 1 < 11, while 17.0.9
			// passes.
			if ((Float.parseFloat(javaVerArray[0]) < Float.parseFloat(minJavaArray[0]))
			|| ((Float.parseFloat(javaVerArray[0]) == Float.parseFloat(minJavaArray[0]))
							&& (Float.parseFloat(javaVerArray[1]) < Float.parseFloat(minJavaArray[1])))
			|| ((Float.parseFloat(javaVerArray[0]) == Float.parseFloat(minJavaArray[0])

			&& Float.parseFloat(javaVerArray[1]) == Float.parseFloat(minJavaArray[1]))
			&& (Float.parseFloat(javaVerArray[2]) < Float.parseFloat(minJavaArray[2])))) {

				isSelfException = true;
				throw new Exception("Achtung: Java-Version zu niedrig. Mindestens Version " + minJavaVer + " wird benötigt. (aktuell verwendete Umgebung durch Jameica ist die Version " + javaVer + ")");
			}

			// The encoding is accepted when either string contains the other. UTF-8 on Linux is
			// found inside "UTF-8, ISO-8859-15" and passes. UTF-8 on Windows matches in neither
			// direction against "Cp1252, ISO-8859-15", so it triggers only this warning, not an
			// exception.
			if (! (javaSysCodePage.indexOf(toHaveCodepage) > -1  || toHaveCodepage.indexOf(javaSysCodePage) > -1)) {				
				MonitorLog.invoke(MonitorLog, "ACHTUNG: Java-Version " + javaVer + " ist zwar OK aber verwendet falschen Zeichensatz '" + javaSysCodePage + "' (Richtig wäre '" + toHaveCodepage + "')");
				LogWarn.invoke(LogWarn, logIdent + "ACHTUNG: Java-Version " + javaVer + " ist zwar OK aber verwendet falschen Zeichensatz '" + javaSysCodePage + "' (Richtig wäre '" + toHaveCodepage + "')");
				makeCodepageInfo = true;
		    }
			else {
				MonitorLog.invoke(MonitorLog, "OK: Java-Version " + javaVer + " von '" + javaVenString + "' installiert, aktiv und verwendet Zeichensatz '" + javaSysCodePage + "' (Home: " + javaHomeString + ")");
				LogInfo.invoke(LogInfo, logIdent + "Java-Version " + javaVer + " von '" + javaVenString + "' installiert, aktiv und verwendet Zeichensatz '" + javaSysCodePage + "' (Home: " + javaHomeString + ")");
		   }
		}
		catch (Exception error){
			// Messages from the deliberate throws pass through unchanged. Any other exception,
			// such as a NumberFormatException from a non-numeric version part, is wrapped with a
			// "(JavaVersion): " prefix and its stack trace.
			if (isSelfException)
				throw new Exception(error.getMessage());
			else throw new Exception("(JavaVersion): " + ExceptionUtils.getStackTrace(error));
		}
	}
}
