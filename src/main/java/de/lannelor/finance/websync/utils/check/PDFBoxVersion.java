/*
 * Checks the Apache PDFBox version on the classpath against a three-part minimum, reporting
 * through a logger class and a progress-monitor class whose static methods are invoked by
 * reflection. The version comes from org.apache.pdfbox.util.Version.getVersion, and both strings
 * are split on dots and compared part by part as numbers. A version that is too low or cannot be
 * read ends in an Exception with a plain message, and any other failure is rethrown with a prefix
 * and the stack trace.
 */
package de.lannelor.finance.websync.utils.check;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.pdfbox.util.Version;

public class PDFBoxVersion {
	final static String LogIdent = "[WebSync:PDFBoxVersionCheck] ";
	
	public static void check(final String minPDFBoxVer, final Class<?> externalLogger, final Class<?> externalProgressMonitor) throws Exception {
		Method LogInfo;
		// Every lookup runs outside the try, so a class lacking one of these method signatures
		// fails with an unwrapped NoSuchMethodException.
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

		// Set just before each deliberate throw so the outer catch can tell a user-facing message
		// from an unexpected failure.
		boolean isSelfException = false;
		
		MonitorLog.invoke(MonitorLog, "Überprüfe PDFBox-Version ...");
		LogInfo.invoke(LogInfo, LogIdent + "Überprüfe PDFBox-Version ...");

		try {
			String pdfBoxVer = null;

		    try {
		    	// Class.forName throws ClassNotFoundException when the class cannot be loaded, and
		    	// the catch replaces it with a message naming the minimum version.
		    	Class.forName("org.apache.pdfbox.util.Version");
		    	pdfBoxVer = Version.getVersion();		    	
		    } catch (Exception error) {
				isSelfException = true;
		    	throw new Exception("PDFBox-Version konnte nicht ermittelt werden. Stellen Sie sicher, dass PDFBox mindestens in der Version " + minPDFBoxVer + " installiert ist");
		    }   

			LogDebug.invoke(LogDebug, LogIdent + "minPDFBoxVer: " + minPDFBoxVer);
			LogDebug.invoke(LogDebug, LogIdent + "PDFBoxVer: " + pdfBoxVer);

			String[] minPDFBoxArray = minPDFBoxVer.split("\\.");
			
			LogDebug.invoke(LogDebug, LogIdent + "minPDFBoxArray[0]: " + minPDFBoxArray[0] + " / in parseFloat: " + Float.parseFloat(minPDFBoxArray[0])
			+ "    und    minPDFBoxArray[1]: " + minPDFBoxArray[1] + " / in parseFloat: " + Float.parseFloat(minPDFBoxArray[1])
			+ "    und    minPDFBoxArray[2]: " + minPDFBoxArray[2] + " / in parseFloat: " + Float.parseFloat(minPDFBoxArray[2]));
			
			// Both strings need at least three numeric dot-separated parts for the debug line and
			// the test below. A value like 3.0.0-RC1 has "0-RC1" as its third part, which
			// Float.parseFloat rejects, so it ends in the generic stack-trace path.
			String[] pdfBoxVerArray = pdfBoxVer.split("\\.");
	        
			LogDebug.invoke(LogDebug, LogIdent + "PDFBoxVerArray[0]: " + pdfBoxVerArray[0] + " / in parseFloat: " + Float.parseFloat(pdfBoxVerArray[0])
			+ "    und    PDFBoxVerArray[1]: " + pdfBoxVerArray[1] + " / in parseFloat: " + Float.parseFloat(pdfBoxVerArray[1])
			+ "    und    PDFBoxVerArray[2]: " + pdfBoxVerArray[2] + " / in parseFloat: " + Float.parseFloat(pdfBoxVerArray[2]));
			
			// The first test covers a lower major part. Example: installed 2.0.29 against minimum
			// 2.0.30 fails the patch test and throws, and 3.0.0 passes at the major test. 2.10.0
			// counts as newer than 2.9.0 because parts compare as numbers, not text.
			if ((Float.parseFloat(pdfBoxVerArray[0]) < Float.parseFloat(minPDFBoxArray[0])) || 
				((Float.parseFloat(pdfBoxVerArray[0]) == Float.parseFloat(minPDFBoxArray[0])) // Ist minor-Version zu niedrig
					&& (Float.parseFloat(pdfBoxVerArray[1]) < Float.parseFloat(minPDFBoxArray[1]))) ||
					((Float.parseFloat(pdfBoxVerArray[0]) == Float.parseFloat(minPDFBoxArray[0]) // Ist  sub-Version äquivalent aber patch-Version zu niedrig
							&& Float.parseFloat(pdfBoxVerArray[1]) == Float.parseFloat(minPDFBoxArray[1])) && 
					(Float.parseFloat(pdfBoxVerArray[2]) < Float.parseFloat(minPDFBoxArray[2])))) {
						isSelfException = true;
						throw new Exception("Fehler: PDFBox-Version zu niedrig. Mindestens Version " + minPDFBoxVer + " wird benötigt. (Ihre Version ist " + pdfBoxVer + ")");
			}
	        
			MonitorLog.invoke(MonitorLog, "OK: PDFBox-Version " + pdfBoxVer + " installiert und aktiv");
			LogInfo.invoke(LogInfo, LogIdent + "OK: PDFBox-Version " + pdfBoxVer + " installiert und aktiv");
		}
		catch (Exception error){
			if (isSelfException)
				throw new Exception(error.getMessage());
			else throw new Exception("(PDFBoxVersion): " + ExceptionUtils.getStackTrace(error));
		}
	}
		
}
