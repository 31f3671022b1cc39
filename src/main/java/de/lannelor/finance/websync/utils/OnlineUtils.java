/*
 * Downloads files over HTTP(S) and reads JSON from a URL. The download methods write the remote
 * content to a local path. One variant also fetches a checksum file from the same URL plus a
 * digest suffix and verifies against it; others log progress in 10% steps. URL and outputFile are
 * static fields overwritten by every download call and by the setters; each download reads only
 * the values it has just assigned. Logger and progress monitor are classes whose static methods
 * are called by reflection.
 */
package de.lannelor.finance.websync.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class OnlineUtils {

	private static final String LogIdent = "[OnlineUtils] ";
	
	/**
	 * In new URL(URL) below, Java reads the first URL as the java.net.URL type and the second as
	 * this field.
	 */
	private static String URL, outputFile;

	public static void setURL(String url) {
		URL = url;
	}

	public static void setOutputFileName(String name) {
		outputFile = name;
	}

	public static void resetURL() {
		URL = null;
	}

	public static void resetOutputFileName() {
		outputFile = null;
	}

	public static void downloadFromURL (String downloadURL, String targetPath, Class<?> ExternalLogger) throws Exception {
		// external Methods/Calls
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
		URL = downloadURL;
		outputFile = targetPath;
		// Throws only when both values are null; a single null value passes here and fails later
		// in the URL or stream calls.
		if (URL == null && outputFile == null)
			throw new Exception(LogIdent + "Empty args !");
		try {
			LogInfo.invoke(LogInfo, LogIdent + "Downloading File from URL: " + URL);
			try (FileOutputStream toDownload = new FileOutputStream(outputFile)) {
				// transferFrom on this blocking channel keeps reading until the stream ends, so
				// Long.MAX_VALUE means the whole response.
				toDownload.getChannel().transferFrom(Channels.newChannel(new URL(downloadURL).openStream()), 0, Long.MAX_VALUE);
			}
		} catch (Exception e) {
			// Failures are wrapped with the original exception as cause; the empty-args exception
			// above is thrown directly.
			throw new Exception(e);
		}
	}
	
	/**
	 * Downloads the file and a checksum file at the same URL plus a suffix chosen from the digest
	 * name, then compares the two. SHA-256, SHA-512 and MD5 pick their own suffix; any other name
	 * uses .sha1 but still goes to MessageDigest.getInstance, which throws for an unknown name
	 * only after both downloads. The comparison is plain equals, so the checksum file must hold
	 * exactly the lowercase hex string with nothing else.
	 */
	public static void downloadFromURLandVerifyWithChecksum (String downloadURL, String targetPath, String digest, Class<?> externalLogger) throws Exception {
		// external Methods/Calls
		Method LogInfo = externalLogger.getMethod("info", String.class);
		String digestfile = ".sha1";
		if (digest.equals("SHA-256")) 	digestfile = ".sha256";
	    else if (digest.equals("SHA-512")) 	digestfile = ".sha512";
	    else if (digest.equals("MD5")) 		digestfile = ".md5";
		downloadFromURL (downloadURL, targetPath, externalLogger);
		downloadFromURL (downloadURL+digestfile, targetPath+digestfile, externalLogger);
		MessageDigest toCheckDigest = MessageDigest.getInstance(digest);
		String localChecksum = FileSysUtils.getFileChecksum(toCheckDigest, new File (targetPath));
		LogInfo.invoke(LogInfo, LogIdent + "localChecksum from downloaded file local:\t" + localChecksum);
		String onlineChecksum = FileUtils.readFileToString(new File (targetPath+digestfile), "UTF-8");
		LogInfo.invoke(LogInfo, LogIdent + "onlineChecksum from online file:\t\t" + onlineChecksum);
		if (localChecksum.equals(onlineChecksum)) 	LogInfo.invoke(LogInfo, LogIdent + "ok. component '" + targetPath + "' downloaded/write/installed and verifed checksum successful.");
		else {
			// On a mismatch both the file and its checksum file are removed before the exception
			// is thrown.
			FileSysUtils.forceDeleteTarget(new File(targetPath));
			FileSysUtils.forceDeleteTarget(new File(targetPath+digestfile));
			throw new Exception("fail! local checksum from component is different to online checksum! File was deleted!");
		}
	}
	
	// Downloads with progress output in 10% steps.
	// The second variant logs only, without a progress monitor.
	
	public static void downloadFromURL_getStatusPercent (String downloadURL, String targetPath, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {
		// external Methods/Calls
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
		// MonitorLog is invoked with the Method object as receiver, so log(String) must be static
		// on the monitor class.
		Method MonitorLog = ExternalProgressMonitor.getMethod("log", String.class);
		URL = downloadURL;
		outputFile = targetPath;
		if (URL == null && outputFile == null)
			throw new Exception(LogIdent + "Empty args !");
		try {
			LogInfo.invoke(LogInfo, LogIdent + "Downloading File from URL: " + URL);
	        final URL url = new URL(URL);
	        final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	        // getContentLength returns -1 when the server sends no length; the percentage is then
	        // negative and no progress is logged.
	        final int filesize = connection.getContentLength();
	        float totalDataRead=0;
	        try (java.io.BufferedInputStream in = new java.io.BufferedInputStream(connection.getInputStream())) {
	            // fos is closed when bout is closed at the end of the inner try.
	            final java.io.FileOutputStream fos = new java.io.FileOutputStream(outputFile);
	            try (java.io.BufferedOutputStream bout = new BufferedOutputStream(fos,1024)) {
	                final byte[] data = new byte[1024];
	                int i=0;
	                int outputPercent = 10;
	                while((i=in.read(data,0,1024))>=0) {
	                    totalDataRead=totalDataRead+i;
	                    bout.write(data,0,i);
	                    // Uses the running total: 2,048 of 20,480 bytes gives 10.0. If
	                    // StringCharUtils.mathRound turns that into an int equal to outputPercent,
	                    // 10% is logged and the mark moves to 20.
	                    float Percent = (totalDataRead*100)/filesize;
	                    Double d = StringCharUtils.mathRound(Percent, 0);
	                    int cutPercent = d.intValue();
	                    // Only an exact match logs, and the mark advances only on a match, so each
	                    // 10% step is reported at most once.
	                    if (cutPercent == outputPercent) { // output only when the next 10% step is reached
	                    	LogInfo.invoke(LogInfo, LogIdent + "Downloading Percent: " + cutPercent+"%");
	            			MonitorLog.invoke(MonitorLog, "Download-Fortschritt: " + cutPercent+"%");
	                    	outputPercent+=10; // und hier + 10%
	                    };
	                }
	            }
	        }
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Performs the same transfer and 10% logging as the four-argument variant, but with the logger
	 * only and no progress monitor.
	 */
	public static void downloadFromURL_getStatusPercent (String downloadURL, String targetPath, Class<?> ExternalLogger) throws Exception {
		// external Methods/Calls
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
		URL = downloadURL;
		outputFile = targetPath;
		if (URL == null && outputFile == null)
			throw new Exception(LogIdent + "Empty args !");
		try {
			LogInfo.invoke(LogInfo, LogIdent + "Downloading File from URL: " + URL);
	        final URL url = new URL(URL);
	        final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	        final int filesize = connection.getContentLength();
	        float totalDataRead=0;
	        try (java.io.BufferedInputStream in = new java.io.BufferedInputStream(connection.getInputStream())) {
	            final java.io.FileOutputStream fos = new java.io.FileOutputStream(outputFile);
	            try (java.io.BufferedOutputStream bout = new BufferedOutputStream(fos,1024)) {
	                final byte[] data = new byte[1024];
	                int i=0;
	                int outputPercent = 10;
	                while((i=in.read(data,0,1024))>=0) {
	                    totalDataRead=totalDataRead+i;
	                    bout.write(data,0,i);
	                    float Percent = (totalDataRead*100)/filesize;
	                    Double d = StringCharUtils.mathRound(Percent, 0);
	                    int cutPercent = d.intValue();
	                    if (cutPercent == outputPercent) { // output only when the next 10% step is reached
	                    	LogInfo.invoke(LogInfo, LogIdent + "Downloading Percent: " + cutPercent+"%");
	                    	outputPercent+=10; // und hier + 10%
	                    };
	                }
	            }
	        }
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Reads the whole response as UTF-8 and parses it; a body that is not a JSON object makes the
	 * JSONObject constructor throw.
	 */
	public static JSONObject getJson(URL url) throws Exception {
		String json = IOUtils.toString(url, Charset.forName("UTF-8"));
		return new JSONObject(json);
	}

}
