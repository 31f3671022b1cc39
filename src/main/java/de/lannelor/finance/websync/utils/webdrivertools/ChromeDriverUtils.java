/*
 * Keeps a locally extracted Chromium in step with the installed ChromeDriver and lets headless
 * Chrome download files. The driver binary named by a system property is run with --version, and
 * its version picks which browser zip to fetch, unpack into the Chromium root folder and mark
 * executable; on macOS the bundle is also ad-hoc signed. A separate check hashes the unpacked
 * browser and compares it with checksums fetched online, downloading it again on a mismatch. All
 * methods are static and log through static methods that they look up by reflection on the passed
 * logger and progress-monitor classes. The headless helper posts a DevTools command straight to a
 * running driver session.
 */
package de.lannelor.finance.websync.utils.webdrivertools;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.OnlineUtils;
import de.lannelor.finance.websync.utils.SecurityUtils;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.ZipFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.SessionId;

/** ChromeDriverUtils
 *
 * This utils-class tried to solve some pitfails about this browser-driver
 *
 * You need some extra things for these code:
 *
 * - set the three JAVA-Parameters (points to the ChromeDriver-binary and to the Chromium-binary for headless usage.):
 *   System.setProperty("chromedriver.binary.path", <PATH_TO_BINARY>);
 *   System.setProperty("chromium.root.path", <PATH_TO_ROOT-FOLDER_OF_CHROMIUM>);
 *   System.setProperty("chromium.binary.path", <PATH_TO_BINARY_OF_CHROMIUM>);
 *
 */
public class ChromeDriverUtils {
	
		/**
		 * Prefix put before every log line so this class's messages can be told apart in a shared
		 * log.
		 */
		private final static String LogIdent = "[ChromeDriverUtils] ";
		/**
		 * Static fields read their system properties once, when the class is first initialized, so
		 * the three properties must be set before any member of this class is first used. This one
		 * is not final because getChromeDriverVersion may rewrite it to a sibling folder, and the
		 * new path then stays in place for every later call.
		 */
		private static String rawChromeDriverBinaryPath = System.getProperty("chromedriver.binary.path");
		private final static String rawChromiumRootPath = System.getProperty("chromium.root.path");
		private final static String rawChromiumBinaryPath = System.getProperty("chromium.binary.path");

		/**
		 * Download templates for the browser zip, one per platform; the literal "<version>" is
		 * replaced by the full ChromeDriver version so that the browser build matches the driver
		 * exactly.
		 */
		public final static String CHROMIUM_DOWNLOAD_LINUX64 = "https://edgedl.me.gvt1.com/edgedl/chrome/chrome-for-testing/<version>/linux64/chrome-linux64.zip";
		public final static String CHROMIUM_DONWLOAD_MAC64 = "https://edgedl.me.gvt1.com/edgedl/chrome/chrome-for-testing/<version>/mac-x64/chrome-mac-x64.zip";
		public final static String CHROMIUM_DONWLOAD_MACARM = "https://edgedl.me.gvt1.com/edgedl/chrome/chrome-for-testing/<version>/mac-arm64/chrome-mac-arm64.zip";
		public final static String CHROMIUM_DOWNLOAD_WIN32 = "https://edgedl.me.gvt1.com/edgedl/chrome/chrome-for-testing/<version>/win32/chrome-win32.zip";
		public final static String CHROMIUM_DOWNLOAD_WIN64 = "https://edgedl.me.gvt1.com/edgedl/chrome/chrome-for-testing/<version>/win64/chrome-win64.zip";
	
		/**
		 * Get current Chrome-Browser version via the online JSON resource
		 * 
		 * @return the Chrome-version as string
		 * @throws Exception
		 */
		public static final String getCurrentStableVersion(Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {
	
				// Logger methods are found with getMethod, so the logger class must have public
				// debug and trace methods that take a String, or NoSuchMethodException is thrown.
				// invoke is given a Method object as its receiver, which only works when the
				// logger methods are static, because a static call ignores the receiver.
				Method LogDebug = ExternalLogger.getMethod("debug", String.class);
				Method LogTrace = ExternalLogger.getMethod("trace", String.class);
				
				// Reads the "channels" object of the online JSON; a missing key makes
				// getJSONObject throw, and that exception goes to the caller unchanged.
				JSONObject currentChromiumVersionsArray = OnlineUtils.getJson(new URL("https://googlechromelabs.github.io/chrome-for-testing/last-known-good-versions.json")).getJSONObject("channels");
					LogTrace.invoke(LogTrace, LogIdent + "currentChromiumVersionsArray: " + currentChromiumVersionsArray);
				
				JSONObject currentChromiumStable = currentChromiumVersionsArray.getJSONObject("Stable");
						LogDebug.invoke(LogDebug, LogIdent + "currentChromiumStable: " + currentChromiumStable);
				// Returns the full dotted version string of the Stable channel, read from
				// channels.Stable.version.
				String currentChromiumStableVersion = currentChromiumStable.getString("version");
						LogDebug.invoke(LogDebug, LogIdent + "currentChromiumStableVersion: " + currentChromiumStableVersion);
				
				return(currentChromiumStableVersion);
	
		}
		
		/**
		 * Get current Chrome-/Chromium main-version via the ChromeDriver-Utils-function
		 * 
		 * @return only the Chrome-main-version as string
		 * @throws Exception
		 */
		public static final String getCurrentStableMainVersion(Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {
	
				Method LogDebug = ExternalLogger.getMethod("debug", String.class);
				
				// split takes a regular expression, so the dot is escaped; for example
				// "120.0.6099.109" yields "120". This makes a second network fetch through
				// getCurrentStableVersion.
				String currentChromiumStableMainVersion = getCurrentStableVersion(ExternalLogger, ExternalProgressMonitor).split("\\.")[0];
				LogDebug.invoke(LogDebug, LogIdent + "currentChromiumStableVersion: " + String.valueOf(currentChromiumStableMainVersion));
				
				return(currentChromiumStableMainVersion);

		}
		
		/**
		 * Get current Chrome-Browser version via the online JSON resource
		 * 
		 * @return the Chrome-version as string
		 * @throws Exception
		 */
		public static final String getCurrentBetaVersion(Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {
	
				Method LogDebug = ExternalLogger.getMethod("debug", String.class);
				Method LogTrace = ExternalLogger.getMethod("trace", String.class);
				
				// Same lookup as getCurrentStableVersion but reads the "Beta" channel; a missing
				// channel or version key throws from the JSON library.
				JSONObject currentChromiumVersionsArray = OnlineUtils.getJson(new URL("https://googlechromelabs.github.io/chrome-for-testing/last-known-good-versions.json")).getJSONObject("channels");
					LogTrace.invoke(LogTrace, LogIdent + "currentChromiumVersionsArray: " + currentChromiumVersionsArray);
				
				JSONObject currentChromiumBeta = currentChromiumVersionsArray.getJSONObject("Beta");
					LogDebug.invoke(LogDebug, LogIdent + "currentChromiumBeta: " + currentChromiumBeta);
				String currentChromiumBetaVersion = currentChromiumBeta.getString("version");
					LogDebug.invoke(LogDebug, LogIdent + "currentChromiumBetaVersion: " + currentChromiumBetaVersion);
				
				return(currentChromiumBetaVersion);
		
		}
	
		/**
		 * Get and set the current running Chromium-version for extract and download
		 * 
		 * @throws Exception
		 */
		public static void getChromiumBrowser(Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {
	
				// Also needs static info and error methods on the logger and a static log(String)
				// method on the progress monitor, since all of them are called through reflection
				// with no instance.
				Method LogInfo = ExternalLogger.getMethod("info", String.class);
					Method LogDebug = ExternalLogger.getMethod("debug", String.class);
					Method LogError = ExternalLogger.getMethod("error", String.class);
					Method LogTrace = ExternalLogger.getMethod("trace", String.class);
				Method MonitorLog = ExternalProgressMonitor.getMethod("log", String.class);

				// Set just before each deliberate throw in the download branches, so the catch
				// below can pass such messages on as they are and wrap only unexpected errors with
				// a stack trace.
				boolean isSelfException = false;
		        // Built from the chromium.root.path property; if that property was unset the File
		        // constructor throws NullPointerException before anything is downloaded.
		        File extractRootPath = new File(rawChromiumRootPath);
		        // Lower-cased once so the substring tests below can match "mac", "win" and "linux"
		        // in any case.
		        String osname = System.getProperty("os.name").toLowerCase();
		        String osarch = System.getProperty("os.arch").toLowerCase();
		        String osversion = System.getProperty("os.version").toLowerCase();
			        LogError.invoke(LogError, LogIdent + "os.name: " + osname);
			        LogError.invoke(LogError, LogIdent + "os.arch: " + osarch);
			        LogError.invoke(LogError, LogIdent + "os.version: " + osversion);
		        // Fixed temporary zip location, so each run overwrites the previous download and
		        // the later steps know where to find it.
		        String toDownloadTmp = System.getProperty("java.io.tmpdir") + File.separator + "chromedriver-downloads" + File.separator + "chromium-stable.zip";
		        File toDownloadTmpFile = new File(toDownloadTmp);

		        // The browser to fetch is chosen by the installed driver's version rather than by
		        // the current stable release, so driver and browser always match.
		        String runningChromeDriverVersion = ChromeDriverUtils.getChromeDriverVersion(ExternalLogger, ExternalProgressMonitor);
		        	LogDebug.invoke(LogDebug, LogIdent + "runningChromeDriverVersion: " + runningChromeDriverVersion);
		        // Major version, for example 120 from "120.0.6099.109", used for the minimum-OS
		        // checks below; a non-numeric first part throws NumberFormatException outside the
		        // try.
		        int runningChromeDriverMainVersion = Integer.valueOf(runningChromeDriverVersion.split("\\.")[0]);
		        	
		        try {
		        	
		        		// A leftover zip from an earlier run is removed first; if that fails it is
		        		// only logged, and the download then writes over it.
		        		try {
		        				FileSysUtils.forceDeleteTarget(toDownloadTmpFile);
		        			} catch (Exception delLater) {
		        				LogError.invoke(LogError, LogIdent + "Löschen des alternativen Chromium-Download fehlerhaft: " + delLater.getMessage());
		        		}
		        		// Creates the chromedriver-downloads folder in the temp directory if
		        		// needed, so the download has somewhere to write.
		        		FileUtils.forceMkdirParent(toDownloadTmpFile);
	
		        		// Branch order matters: the ARM Mac test comes first because every later
		        		// "mac" test would also match it, and the Linux ARM tests come before the
		        		// Linux 64 test because "aarch64" also contains "64".
		        		if(osname.toLowerCase().contains("mac") && (osarch.toLowerCase().contains("arm64") || osarch.toLowerCase().contains("aarch64")) ) {
		        			
		        				OnlineUtils.downloadFromURL_getStatusPercent(ChromeDriverUtils.CHROMIUM_DONWLOAD_MACARM.replace("<version>", runningChromeDriverVersion), toDownloadTmp, ExternalLogger, ExternalProgressMonitor);
		        						
		        		} else if((runningChromeDriverMainVersion > 113) && osname.toLowerCase().contains("mac") && (osversion.toLowerCase().startsWith("10.") && (Integer.valueOf(osversion.split("\\.")[1]) < 13)) ) {
		        			
		        				// Reached for drivers newer than 113 on a macOS version of the
		        				// form 10.x with x below 13; for example "10.12.6" splits to 12,
		        				// and 12 < 13. The check reads the second dot-separated part of
		        				// os.version.
		        				isSelfException = true;
		        				throw new Exception("Der aktuelle Chrome/Chromium und ChromeDriver wird von dieser macOS-Version nicht mehr unterstützt! "
		        						+ "Installieren Sie Chromium-legacy von https://github.com/blueboxd/chromium-legacy/releases/tag/stable");
		        		
		        		} else if(osname.toLowerCase().contains("mac") ) {
		        				
		        				// Any other Mac, meaning not matched as arm64 or aarch64, gets the
		        				// x64 build.
		        				OnlineUtils.downloadFromURL_getStatusPercent(ChromeDriverUtils.CHROMIUM_DONWLOAD_MAC64.replace("<version>", runningChromeDriverVersion), toDownloadTmp, ExternalLogger, ExternalProgressMonitor);

		        	
		        		} else if((runningChromeDriverMainVersion > 109) && osname.toLowerCase().contains("win") && ((osversion.toLowerCase().startsWith("6.") || osversion.toLowerCase().startsWith("5."))  && (Integer.valueOf(osversion.split("\\.")[1]) < 9)) ) {
		        			
		        				// Reached for drivers newer than 109 on a Windows os.version that
		        				// starts with "5." or "6." and has a minor part below 9; for
		        				// example "6.1" gives 1, which is below 9.
		        				isSelfException = true;
		        				throw new Exception("Der aktuelle Chrome/Chromium und ChromeDriver wird von dieser Windows-Version nicht mehr unterstützt! "
		        						+ "Installieren Sie maximal Version 109 des Chrome-Browser und ChromeDrivers!");

		        		} else if(osname.toLowerCase().contains("win") && ( osarch.toLowerCase().contains("amd64") )) {
		        				
		        				// A 64-bit Windows is recognised only by an arch containing
		        				// "amd64"; every other Windows arch falls to the 32-bit build
		        				// below.
		        				OnlineUtils.downloadFromURL_getStatusPercent(ChromeDriverUtils.CHROMIUM_DOWNLOAD_WIN64.replace("<version>", runningChromeDriverVersion), toDownloadTmp, ExternalLogger, ExternalProgressMonitor);
		        						
		        		} else if(osname.toLowerCase().contains("win") ) {
		        				
		        				OnlineUtils.downloadFromURL_getStatusPercent(ChromeDriverUtils.CHROMIUM_DOWNLOAD_WIN32.replace("<version>", runningChromeDriverVersion), toDownloadTmp, ExternalLogger, ExternalProgressMonitor);
		        				
		        		} else if(osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm64") || osarch.toLowerCase().contains("aarch64") || osarch.toLowerCase().contains("armv8") || osarch.toLowerCase().contains("armv9") ) ) {
		        			
        						// ARM Linux is refused because no matching zip is offered for it;
        						// the browser and driver have to come from the system package
        						// manager.
        						isSelfException = true;
		        				throw new Exception("Chrome/Chromium und ChromeDriver werden unter aarch64-Linux nicht direkt angeboten! Installieren Sie Chromium mit/und passendem chromium-chromedriver über die Paketverwaltung.");
		        				
		        		} else if(osname.toLowerCase().contains("linux") && osarch.contains("386") ) {
		        			
        						// The 386 test is case-sensitive, since it skips toLowerCase,
        						// unlike the tests around it.
        						isSelfException = true;
		        				throw new Exception("Chrome/Chromium und daher auch ChromeDriver werden unter 32-Bit-Linux nicht mehr angeboten! "
		        						+ "Verwenden Sie den GeckoDriver oder wechseln Sie zu 64-Bit.");
		        				
		        		} else if(osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm")  || osarch.toLowerCase().contains("aarch") ) ) {
		        			
        						// Catches any other ARM Linux arch, such as "arm", that the more
        						// specific test above did not match.
        						isSelfException = true;
		        				throw new Exception("Chrome/Chromium und ChromeDriver werden unter aarch-Linux nicht direkt angeboten! "
		        						+ "Installieren Sie Chromium mit/und passendem chromium-chromedriver über die Paketverwaltung.");
		        				
		        		} else if(osname.toLowerCase().contains("linux") && ( osarch.contains("64") || osarch.contains("amd64") ) ) {
		        				
		        				// Any Linux arch containing "64" that was not caught as ARM above
		        				// gets the linux64 zip.
		        				OnlineUtils.downloadFromURL_getStatusPercent(ChromeDriverUtils.CHROMIUM_DOWNLOAD_LINUX64.replace("<version>", runningChromeDriverVersion), toDownloadTmp, ExternalLogger, ExternalProgressMonitor);

		        	
		        		} else if(runningChromeDriverMainVersion < 113) {
		        			
        						// Reached only when no OS branch matched; the message then depends
        						// on whether the driver is older than 113.
        						isSelfException = true;
		        				throw new Exception("Der Download des passenden Chromium zum verwendeten ChromeDriver wird nicht unterstützt! "
		        						+ "Bitte aktualisieren Sie den ChromeDriver oder installiern manuell den passenden Chrome-Browser.");
		        				
		        		} else {
		        			
        						isSelfException = true;
		        				throw new Exception("OS konnte nicht ermittelt werden!");
		        		
		        		}
		        	
		        } catch (Exception error) {
		        	
		        		// Deliberate messages are passed on as plain text; anything else, such as
		        		// a network or IO failure, is wrapped with its full stack trace so its
		        		// cause can be found.
		        		if(isSelfException) {
		        			throw new Exception(error.getMessage());
		        		} else {
		        			throw new Exception("Download fehlgeschlagen! Stacktrace: " + ExceptionUtils.getStackTrace(error));
		        		}
		        }
				

				// Reached only after a download branch ran without an exception; every refusal
				// above has already left the method.
				LogInfo.invoke(LogInfo, LogIdent + "... Download erfolgreich, beginne entpacken ...");
			        MonitorLog.invoke(MonitorLog, "... Download erfolgreich, beginne entpacken ...");

		        try {
		
			        	// An existing browser folder is removed so files from an older version
			        	// cannot mix with the new ones; a failed delete is only logged, and the
			        	// extraction then writes over what is left.
			        	if(extractRootPath.exists()) {
		        			
		        				try {
		        						FileSysUtils.forceDeleteTarget(extractRootPath);
		        					} catch (Exception delError) {
		        						LogError.invoke(LogError, LogIdent + "Löschen des alternativen Chromium fehlerhaft: " + delError.getMessage());
		        				}
			            } 
			        	// Checked again because the delete above may have failed; forceMkdir is
			        	// only called when the folder is really gone.
			        	if(!extractRootPath.exists()) {

			        			FileUtils.forceMkdir(extractRootPath);
	
			            }
		        	
			    		// Unpacks the zip into the root folder, where it creates the platform's
			    		// top folder such as chrome-mac-arm64, which the signing step and the
			    		// checksum check expect.
			    		ZipFileUtils.extractAll(toDownloadTmpFile, extractRootPath, ExternalLogger);

						// Only on macOS is the unpacked browser ad-hoc signed; a signing failure
						// is logged but does not abort the setup.
						if(osname.toLowerCase().contains("mac") ) {
							
			        			// Counts lines read so the output can be joined with "\n" between
			        			// lines and no newline after the last.
			        			int linerun = 0;
					         try {
							         		// redirectErrorStream(true) merges stderr into stdout,
							         		// so the single read loop below collects both and the
							         		// process cannot stall on an unread error pipe.
							         		ProcessBuilder builder = new ProcessBuilder(); 
							         		builder.redirectInput();
							         		builder.redirectOutput();
							         		builder.redirectErrorStream(true);

							         		// ad-hoc signing of the extracted browser so that macOS allows it to run
							         		if(osname.toLowerCase().contains("mac") && (osarch.toLowerCase().contains("arm64") || osarch.toLowerCase().contains("aarch64")) ) {
								         			// "--sign -" asks codesign for an ad-hoc signature,
								         			// and --deep signs the nested code too; the path
								         			// points at the executable inside the unpacked app
								         			// bundle, whose folder name depends on the
								         			// architecture.
								         			String[] cmd = { "codesign", "--force", "--deep", "--sign", "-", extractRootPath + "/chrome-mac-arm64/Google Chrome for Testing.app/Contents/MacOS/Google Chrome for Testing" };
								         			builder.command(cmd);
							         		} else if(osname.toLowerCase().contains("mac")) {
								         			String[] cmd = { "codesign", "--force", "--deep", "--sign", "-", extractRootPath + "/chrome-mac-x64/Google Chrome for Testing.app/Contents/MacOS/Google Chrome for Testing" };
								         			builder.command(cmd);
							         		} 
							         		
							         		// If neither mac branch set a command, start fails
							         		// because the command list is empty; that exception is
							         		// caught and logged below.
							         		Process process = builder.start();
							         			LogTrace.invoke(LogTrace, LogIdent + "Command-Object: " + process.toString());
							         		
							         		LogTrace.invoke(LogTrace, LogIdent + "Command InputStream: " + process.getInputStream().toString()); 
							
							         		InputStream is = process.getInputStream();
							         		Reader r = new InputStreamReader(is);
							         		BufferedReader in = new BufferedReader(r);
							         		String line;
							         		String output = "";
							         		
								             // Reading until end of stream blocks until codesign
								             // closes its output, which in effect waits for the
								             // command to finish before the zip is deleted.
								             while ((line = in.readLine()) != null) {
								                 linerun++;
								                 if (linerun > 1) { output = output + "\n"; }
								                 output = output + line;
								             }                       
        	                                 in.close();
        	   		 
								    		LogTrace.invoke(LogTrace, LogIdent + "Command Input/Output/Error: " + output);
						
					             } catch (Exception error) {
					            	 		LogError.invoke(LogError, LogIdent + "Signieren des alternaitven Browser fehlgeschlagen! Stacktrace: " + ExceptionUtils.getStackTrace(error));
					                }
					     }
			        	
		
		        } catch (Exception error) {
		
		        		// A failed extraction removes the half-filled browser folder so a broken
		        		// install is not left for the checksum check or for the driver to use.
		        		if(extractRootPath.exists()) {
		        			
	        					try {
	        							FileSysUtils.forceDeleteTarget(extractRootPath);
	        						} catch (Exception delError) {
	        							LogError.invoke(LogError, LogIdent + "Löschen des alternativen Chromium fehlerhaft: " + delError.getMessage());
	        					}
		            } 
		        	
		        		// Every extraction failure reaches the caller with the original stack
		        		// trace inside the message text.
		        		throw new Exception("Entpacken fehlgeschlagen! Stacktrace: " + ExceptionUtils.getStackTrace(error));
	
		        }

		        try {
		        	
		        	// The zip is no longer needed once extracted; a failed delete is only logged,
		        	// and the next run tries again.
		        	try {
	        				FileSysUtils.forceDeleteTarget(toDownloadTmpFile);
	        			} catch (Exception delLater) {
	        				LogError.invoke(LogError, LogIdent + "Löschen des alternativen Chromium-Download fehlerhaft: " + delLater.getMessage());
	        		}
	
		            // The binary path is only checked after the browser is unpacked, because it is
		            // expected to point inside the unpacked folder.
		            if (StringCharUtils.isNullOrEmptyOrNothing(ChromeDriverUtils.rawChromiumBinaryPath)) {
		                throw new Exception("Pfad zur Chromium-Binary ist leer! "
		                		+ "Bitte setzen Sie für Java 'System.setProperty(\"chromium.binary.path\", <Pfad zur Binary>);'");
		            }

		            try {
		          
		    	            File chromiumBinary = new File(ChromeDriverUtils.rawChromiumBinaryPath);
				            // Zip extraction may not keep the executable bit, so it is set when
				            // missing; the boolean result of setExecutable is not checked.
				            if (!chromiumBinary.canExecute()) {
				
						        	chromiumBinary.setExecutable(true);
						            LogDebug.invoke(LogDebug, LogIdent + "Chromium-Binary wurde erfolgreich als ausf\u00fcrbar markiert");
		
				        	}
						        
				        } catch (Exception error) {
		
		                	throw new Exception("Chromium-Binary konnte nicht auf Ausführbarkeit geprüft oder gesetzt werden: " + ExceptionUtils.getStackTrace(error));
		
		                }

		            // The success message goes both to the log and to the progress monitor shown
		            // to the user.
		            LogInfo.invoke(LogInfo, LogIdent + "OK. Chrome/Chromium erfolgreich bezogen und abgelegt unter "
		            			+ "'" + extractRootPath.getAbsolutePath() + "'");
				        MonitorLog.invoke(MonitorLog, "OK. Chrome/Chromium erfolgreich bezogen und abgelegt unter "
				        			+ "'" + extractRootPath.getAbsolutePath() + "'");
		            
	            } catch (Exception error) {
	            
	            	// Failures of the clean-up and binary setup are wrapped once more, so a
	            	// missing binary-path property arrives with this prefix and a nested stack
	            	// trace.
	            	throw new Exception("Einrichten fehlgeschlagen! " + ExceptionUtils.getStackTrace(error));
	            
	            }

		}
	
		/**
		 * Checks the extracted Chromium against the online stored checksums and reloads it on mismatch
		 * 
		 * @throws Exception
		 */
		public static void secuityCheckOfBrowser(Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {
            
			// Needs static info, warn, debug and trace methods on the logger and a static
			// log(String) method on the monitor, all called through reflection with no instance.
			Method LogInfo = ExternalLogger.getMethod("info", String.class);
				Method LogWarn = ExternalLogger.getMethod("warn", String.class);
				Method LogDebug = ExternalLogger.getMethod("debug", String.class);
				Method LogTrace = ExternalLogger.getMethod("trace", String.class);
			Method MonitorLog = ExternalProgressMonitor.getMethod("log", String.class);

			String osname = System.getProperty("os.name").toLowerCase();
			String osarch = System.getProperty("os.arch").toLowerCase();
            String osversion = System.getProperty("os.version").toLowerCase();

			// Checksum endpoints per platform; "ARCH" in the query is replaced by a platform tag
			// below. Each response is plain text that must contain the computed hash.
			String checkSumsURL_linux64 = "https://updates.example/browserchecksum_linux64.php?browser=chromium&os=ARCH";
			String checkSumsURL_mac64 = "https://updates.example/browserchecksum_mac64.php?browser=chromium&os=ARCH";
			String checkSumsURL_mac_aarch64 = "https://updates.example/browserchecksum_mac_aarch64.php?browser=chromium&os=ARCH";
			String checkSumsURL_win32 = "https://updates.example/browserchecksum_win32.php?browser=chromium&os=ARCH";
			String checkSumsURL_win64 = "https://updates.example/browserchecksum_win64.php?browser=chromium&os=ARCH";

			// Stays null when no branch below assigns it, but every unmatched branch throws first.
			String storedCecksum = null;
			String runningChromeDriverVersion = ChromeDriverUtils.getChromeDriverVersion(ExternalLogger, ExternalProgressMonitor);
	        	LogDebug.invoke(LogDebug, LogIdent + "runningChromeDriverVersion: " + runningChromeDriverVersion);
			// Triggers a second online lookup, of the current stable release, so the hash check
			// cannot run offline even before any hashing starts.
			int currentChromiumStableMainVersion = Integer.valueOf(ChromeDriverUtils.getCurrentStableMainVersion(ExternalLogger, ExternalProgressMonitor));
			int runningChromeDriverMainVersion = Integer.valueOf(runningChromeDriverVersion.split("\\.")[0]);

				LogDebug.invoke(LogDebug, LogIdent + "rawChromiumRootPath: " + rawChromiumRootPath);
				LogDebug.invoke(LogDebug, LogIdent + "rawChromiumBinaryPath: " + rawChromiumBinaryPath);
            
            	// Every exception thrown inside, including the deliberate "skipped" messages, is
            	// caught at the end and passed on as a single "checksum test failed" exception
            	// with the original message appended.
            	try {
            		LogInfo.invoke(LogInfo, LogIdent + "Sicherheits-Check der Integrität des alternativen Chromium-Browser gegen Manipulation ...");
                        MonitorLog.invoke(MonitorLog, "Sicherheits-Check der Integrität des alternativen Chromium-Browser gegen Manipulation ...");
				
				        	// The same unsupported-macOS test as in getChromiumBrowser; for
				        	// example driver 120 on "10.12" throws here, before any hashing.
				        	if((runningChromeDriverMainVersion > 113) && osname.toLowerCase().contains("mac") && (osversion.toLowerCase().startsWith("10.") && (Integer.valueOf(osversion.split("\\.")[1]) < 13)) ) {
	
								throw new Exception("... wird ausgelassen; Der aktuelle Chrome/Chromium und ChromeDriver wird von dieser macOS-Version nicht mehr unterstützt! "
										+ "Installieren Sie Chromium-legacy von https://github.com/blueboxd/chromium-legacy/releases/tag/stable");
	
				        	} else if((osarch.toLowerCase().contains("aarch") || osname.toLowerCase().contains("arm")) && osname.toLowerCase().contains("mac") && (new File(rawChromiumRootPath + "/chrome-mac-arm64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources").exists()) ) {
				        		
					        		LogInfo.invoke(LogInfo, LogIdent + "... wird ausgelassen, da dieser Chromium scheinbar signiert wurde.");
		                        			MonitorLog.invoke(MonitorLog, "... wird ausgelassen, da dieser Chromium scheinbar signiert wurde.");

				        				LogDebug.invoke(LogDebug, LogIdent + rawChromiumRootPath + "/chrome-mac-arm64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources is file?: " + String.valueOf(new File(rawChromiumRootPath + "/chrome-mac-arm64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources").isFile()));
				        				LogDebug.invoke(LogDebug, LogIdent + rawChromiumRootPath + "/chrome-mac-arm64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources is directory?: " + String.valueOf(new File(rawChromiumRootPath + "/chrome-mac-arm64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources").isDirectory()));
			            
						        	// Returns early so that a signed ARM bundle is neither hashed
						        	// nor downloaded again.
						        	return;
						        	
			            } else if( osname.toLowerCase().contains("mac") && (new File(rawChromiumRootPath + "/chrome-mac-x64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources").exists()) ) {
				        		
					        		LogInfo.invoke(LogInfo, LogIdent + "... wird ausgelassen, da dieser Chromium scheinbar signiert wurde.");
		                        			MonitorLog.invoke(MonitorLog, "... wird ausgelassen, da dieser Chromium scheinbar signiert wurde.");

				        				LogDebug.invoke(LogDebug, LogIdent + rawChromiumRootPath + "/chrome-mac-x64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources is file?: " + String.valueOf(new File(rawChromiumRootPath + "/chrome-mac-x64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources").isFile()));
				        				LogDebug.invoke(LogDebug, LogIdent + rawChromiumRootPath + "/chrome-mac-x64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources is directory?: " + String.valueOf(new File(rawChromiumRootPath + "/chrome-mac-x64/Google Chrome for Testing.app/Contents/_CodeSignature/CodeResources").isDirectory()));
				    			            
			            
						        	return;
						        	
				        	} else if((runningChromeDriverMainVersion > 109) && osname.toLowerCase().contains("win") && ((osversion.toLowerCase().startsWith("6.") || osversion.toLowerCase().startsWith("5."))  && (Integer.valueOf(osversion.split("\\.")[1]) < 9)) ) {

							// Unsupported Windows versions stop the check before hashing, using
							// the same 5.x or 6.x rule with a minor part below 9.
							throw new Exception("... wird ausgelassen; Der aktuelle Chrome/Chromium und ChromeDriver wird von dieser Windows-Version nicht mehr unterstützt! "
	        								+ "Installieren Sie maximal Version 109 des Chrome-Browser und ChromeDrivers!");

				        }
					
				        // The start time is taken before hashing and before fetching the stored
				        // checksums, so the reported duration covers both.
				        long startTime = new Date().getTime();
		            	// Hashes the whole browser root folder; a null result means the path was
		            	// wrong or missing, and is handled as a warning below.
		            	String checksum = SecurityUtils.checkBrowserHashWithApacheCommons(rawChromiumRootPath, ExternalLogger);
			            LogDebug.invoke(LogDebug, LogIdent + "calculated security-checksum for this browser is: " + checksum);
			            
			            	// Picks the checksum endpoint by platform in the same order as the
			            	// download branches, with ARM Mac before other Macs and ARM Linux
			            	// before Linux 64.
			            	if(osname.toLowerCase().contains("mac") && (osarch.toLowerCase().contains("arm64") || osarch.toLowerCase().contains("aarch64")) ) {
			            			storedCecksum = IOUtils.toString(new URL(checkSumsURL_mac_aarch64.replace("ARCH", "macos_aarch64")), "UTF-8");
			            	} else if(osname.toLowerCase().contains("mac")) {
			            			storedCecksum = IOUtils.toString(new URL(checkSumsURL_mac64.replace("ARCH", "macos64")), "UTF-8");
			            	} else if(osname.toLowerCase().contains("win") && ( osarch.toLowerCase().contains("amd64") ) ) {
			            			storedCecksum = IOUtils.toString(new URL(checkSumsURL_win64.replace("ARCH", "win64")), "UTF-8");
			            	} else if(osname.toLowerCase().contains("win")) {
			            			storedCecksum = IOUtils.toString(new URL(checkSumsURL_win32.replace("ARCH", "win32")), "UTF-8");
			            	} else if(osname.toLowerCase().contains("linux") && osarch.contains("386") ) {
			        			throw new Exception("... wird ausgelassen; Chrome/Chromium und daher auch ChromeDriver werden unter 32-Bit-Linux nicht mehr angeboten! "
			        						+ "Verwenden Sie den GeckoDriver oder wechseln Sie zu 64-Bit.");
			        		} else if(osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm")  || osarch.toLowerCase().contains("aarch") ) ) {
			        			throw new Exception("... wird ausgelassen; Chrome/Chromium und ChromeDriver werden unter aarch-Linux nicht direkt angeboten! "
		        						+ "Installieren Sie Chromium mit/und passendem chromium-chromedriver über die Paketverwaltung.");
			        		} else if(osname.toLowerCase().contains("linux") && ( osarch.contains("64") || osarch.toLowerCase().contains("amd64") ) ) {
			            			// "aarch64" also contains "64", but ARM Linux has already
			            			// thrown above, so only x86-64 Linux reaches this line.
			            			storedCecksum = IOUtils.toString(new URL(checkSumsURL_linux64.replace("ARCH", "linux64")), "UTF-8");
			            	} else {
							throw new Exception("OS konnte nicht ermittelt werden!");
							}

					LogTrace.invoke(LogTrace, LogIdent + "stored security-checksums for this browser are: " + storedCecksum);
			            
				        long endTime = new Date().getTime();
						// Whole seconds, truncated by integer division; for example 4500 ms
						// becomes 4.
						long runtime = (endTime - startTime) / 1000;
			            
			            // A null hash skips the comparison entirely, so only a warning is logged
			            // and nothing is downloaded again.
			            if(checksum != null) {
			            
			            		// contains is a substring test, so the stored text can list many
			            		// accepted hashes and any of them counts as a match.
			            		if(storedCecksum.contains(checksum)) {
					            		LogInfo.invoke(LogInfo, LogIdent + "OK. Ergebnis der Berechnung: " + checksum.toUpperCase() + " (Dauer: " + String.valueOf(runtime) + " Sek.)");
					            			MonitorLog.invoke(MonitorLog, "OK. Ergebnis der Berechnung: " + checksum.toUpperCase() + " (Dauer: " + String.valueOf(runtime) + " Sek.)");
			            		} else if(runningChromeDriverMainVersion > currentChromiumStableMainVersion) {
			            				// A mismatch is tolerated when the driver's major version
			            				// is above the current stable major, for example driver
			            				// 121 against stable 120, since no stored checksum is
			            				// expected for such a newer build.
			            				LogInfo.invoke(LogInfo, LogIdent + "Browser hat Prüfsummen-Test nicht bestanden. Wird aber ignoriert, da es sich wohl um eine Testversion handelt...");
	            							MonitorLog.invoke(MonitorLog, "Browser hat Prüfsummen-Test nicht bestanden. Wird aber ignoriert, da es sich wohl um eine Testversion handelt...");
			            		} else {
			            				// Otherwise the browser is downloaded and unpacked again
			            				// through getChromiumBrowser; the fresh copy is not hashed
			            				// again in this call.
			            				LogWarn.invoke(LogWarn, LogIdent + "Browser hat Prüfsummen-Test nicht bestanden! Wird daher nun neu geladen ...");
			            					MonitorLog.invoke(MonitorLog, "Browser hat Prüfsummen-Test nicht bestanden! Wird daher nun neu geladen...");
			            				ChromeDriverUtils.getChromiumBrowser(ExternalLogger, ExternalProgressMonitor);
			            		}
			            	
			            } else {
			            	// Reached when the hash came back null; the check ends with a warning
			            	// instead of an exception.
			            	LogWarn.invoke(LogWarn, LogIdent + "Prüfsummen-Berechnung abgebrochen! (Pfad war falsch oder existiert nicht)");
		                    	MonitorLog.invoke(MonitorLog, "Prüfsummen-Berechnung abgebrochen! (Pfad war falsch oder existiert nicht)");
			            }
			
		        } catch (Exception err) {

		        		// Only the message of the inner exception is kept, not its stack trace, so
		        		// skip reasons reach the caller as readable text.
		        		throw new Exception("Checksum-Test fehlgeschlagen! " + err.getMessage());
	
		        }
		
		}

		/**
		 * Get and set the current running ChromeDriver-version for further analysis
		 * 
		 * @return the ChromeDriver-version as string
		 * @throws Exception
		 */
		public static String getChromeDriverVersion(Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {

			// Reads raw os.* properties, not lower-cased; the comparisons below lower-case them
			// where needed.
			Method LogDebug = ExternalLogger.getMethod("debug", String.class);
				Method LogTrace = ExternalLogger.getMethod("trace", String.class);

	        String osname = System.getProperty("os.name");
	        String osarch = System.getProperty("os.arch");
	        String osversion = System.getProperty("os.version");
	        	LogDebug.invoke(LogDebug, LogIdent + "OS-Info: " + osname + " " + osversion + " " + osarch);

	        File chromeDriverBinary;

	        // Fails at once when the chromedriver.binary.path property was unset or blank when the
	        // class was loaded.
	        if (StringCharUtils.isNullOrEmptyOrNothing(ChromeDriverUtils.rawChromeDriverBinaryPath)) {
	
	        	    throw new Exception("Pfad zur ChromeDriver-Binary ist leer! "
	        	    		+ "Bitte setzen Sie für Java 'System.setProperty(\"chromedriver.binary.path\", <Pfad zur Binary>);'");
	        
	        }

	        chromeDriverBinary = new File(ChromeDriverUtils.rawChromeDriverBinaryPath);
	        // When the configured binary is missing, the code tries one alternative folder name
	        // for the known bundled-driver layouts and writes it back into the static field, so
	        // later calls in this process use the rewritten path.
	        if (!chromeDriverBinary.exists()) {
	  
	        		// Each pair of branches swaps one folder name for its sibling, for example
	        		// macos and macos64, so whichever of the two was configured, the other one is
	        		// tried. String.replace changes every occurrence of the name in the path, not
	        		// just the last folder.
	        		if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "macos" + File.separator + "chromedriver")) {
	
	        			ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("macos", "macos64");
	      			
	        		} else if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "macos64" + File.separator + "chromedriver")) {
		
	        			ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("macos64", "macos");
	      			
	        		} else if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "macos-arm" + File.separator + "chromedriver")) {
		
	        			ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("macos-arm", "macos-aarch64");
	      			
	        		} else if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "macos-aarch64" + File.separator + "chromedriver")) {
		
	        			ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("macos-aarch64", "macos-arm");
	      			
	        		} else if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "windows" + File.separator + "chromedriver.exe")) {
		
	        			ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("windows", "win32");
	        			
	        		} else if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "win32" + File.separator + "chromedriver.exe")) {
		
	        			ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("win32", "windows");
	        			
	        		} else if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "win64" + File.separator + "chromedriver.exe")) {
	        			
	                	// For win64 the fallback is win32; this is the one branch that checks
	                	// existence again before rewriting.
	                	File chromeDriverPath = new File(ChromeDriverUtils.rawChromeDriverBinaryPath);
	                	
		                if (!chromeDriverPath.exists()) {	
		                	
		        		     	ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("win64", "win32");
		        		     
		                }
		                
	        		} else if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "linux-arm" + File.separator + "chromedriver")) {
		
	        			ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("linux-arm", "linux-aarch64");
	      			
	        		} else if(ChromeDriverUtils.rawChromeDriverBinaryPath.endsWith("hibiscus.scripting.chromedriver" + File.separator + "bin" + File.separator + "linux-aarch64" + File.separator + "chromedriver")) {
		
	        			ChromeDriverUtils.rawChromeDriverBinaryPath = ChromeDriverUtils.rawChromeDriverBinaryPath.replace("linux-aarch64", "linux-arm");
	      			
	        		}
		        
		    	// Rebuilt from the possibly rewritten field so the existence test below checks the
		    	// alternative path.
		    	chromeDriverBinary = new File(ChromeDriverUtils.rawChromeDriverBinaryPath);
	                
	            // Still missing after the fallback: the error text is chosen to point to the
	            // likely cause, a broken symbolic link, ARM Linux needing packaged drivers, or
	            // simply a wrong path.
	            if(! chromeDriverBinary.exists() ) {               
	            	
	            		// isSymbolicLink is true for a link whose target is missing, which
	            		// File.exists reports as not existing, so a dangling link is told apart
	            		// from a wrong path.
	            		if(Files.isSymbolicLink(chromeDriverBinary.toPath())) {
	                	
	                			throw new Exception("Pfad zur ChromeDriver-Binary scheint nicht korrekt. Bitte überprüfen Sie diesen:\n" 
	                					+ ChromeDriverUtils.rawChromeDriverBinaryPath
	                					+ "\nBitte beachten Sie: Setzen Sie den Symbolic-Link richtig oder installieren Sie Chromium "
	                					+ "mit/und passendem chromium-chromedriver über die Paketverwaltung!");
	                			
	            	 	} else if(!chromeDriverBinary.exists() && osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm") || osarch.toLowerCase().contains("aarch")) ) {
	            	 		
	            	 			// ARM Linux gets the hint to install the browser and driver
	            	 			// through the package manager, since no bundled driver is used
	            	 			// there.
	            	 			throw new Exception("Pfad zur ChromeDriver-Binary scheint nicht korrekt. Bitte überprüfen Sie diesen:\n" 
	        						+ ChromeDriverUtils.rawChromeDriverBinaryPath
	        						+ "\nBitte beachten Sie: Installieren Sie Chromium "
	        						+ "mit/und passendem chromium-chromedriver über die Paketverwaltung!");
	        				
		                } else {
	                	
	        					throw new Exception("Pfad zur ChromeDriver-Binary scheint nicht korrekt. Bitte überprüfen Sie diesen:\n" 
	            						+ ChromeDriverUtils.rawChromeDriverBinaryPath);
	                
	            		} 
	                
	            } 
	        }

	        LogDebug.invoke(LogDebug, LogIdent + "Pfad zur ChromeDriver-Binary: " + chromeDriverBinary.getAbsolutePath());

	        try {
	    
	            // A driver unpacked or copied without the executable bit is made executable before
	            // it is run; the result of setExecutable is not checked.
	            if (!chromeDriverBinary.canExecute()) {
	
	                	chromeDriverBinary.setExecutable(true);
	                    LogDebug.invoke(LogDebug, LogIdent + "ChromeDriver-Binary wurde erfolgreich als ausf\u00fcrbar markiert");
	
	            } 
	            	
	        } catch (Exception error) {

	            	throw new Exception("ChromeDriver-Binary konnte nicht auf Ausführbarkeit geprüft oder gesetzt werden: "
	            			+ ExceptionUtils.getStackTrace(error));

	        }

            // Collects every output line, each followed by "\n", for parsing after the process has
            // run.
            String output = "";
	        try {
	        	
		            // stderr is merged into stdout so any error text is also read and logged, and
		            // the single loop cannot block on an unread pipe.
		            ProcessBuilder builder = new ProcessBuilder(); 
		            builder.redirectInput();
		            builder.redirectOutput();
		            builder.redirectErrorStream(true);
		            
		            // On Windows the driver is started through cmd /c; elsewhere it is run
		            // directly.
		            if(osname.toLowerCase().contains("win")) {
			            String[] cmd = { "cmd", "/c", chromeDriverBinary.getAbsolutePath(), "--version" };
			            builder.command(cmd);
		            } else {
			            String[] cmd = { chromeDriverBinary.getAbsolutePath(), "--version" };
			            builder.command(cmd);
		            }
		            
		            Process process = builder.start();
		            	LogTrace.invoke(LogTrace, LogIdent + "Version-Object: " + process.toString());
		            	
		            LogTrace.invoke(LogTrace, LogIdent + "Version-Command InputStream: " + process.getInputStream().toString());
		
		            // Reading to end of stream waits for the --version process to finish writing
		            // before parsing.
		            InputStream is = process.getInputStream();
		            Reader r = new InputStreamReader(is);
		            BufferedReader in = new BufferedReader(r);
		            
		            String line;
		            
		            while ((line = in.readLine()) != null) {
		                   output = output + line + "\n";
		            }
		
		            in.close();
		
	        } catch (Exception error) {
	
	        		throw new Exception("ChromeDriver-Version konnte nicht ermittelt werden! Stellen Sie sicher die passende ChromeDriver-Binary für "
	        				+ "ihr System installiert ist\nStacktrace: " + ExceptionUtils.getStackTrace(error));
	
	        }
		
	        LogTrace.invoke(LogTrace, LogIdent + "Version-Command Input/Output/Error: " + output);

	        // Cuts the output from the first "ChromeDriver" and splits on single spaces; for
	        // example "ChromeDriver 120.0.6099.109 (...)" gives ["ChromeDriver", "120.0.6099.109",
	        // ...]. If "ChromeDriver" is absent, indexOf returns -1 and substring throws
	        // StringIndexOutOfBoundsException.
	        String[] chromeDriverVerRAWarray = output.substring(output.indexOf("ChromeDriver")).split(" ");
	        
		// Returns the token after the first space, which every caller splits on dots to get the
		// major version.
		return(chromeDriverVerRAWarray[1]);   
	        
		}  
      

	    /**
	     * Allows downloads in headless Chrome by sending Page.setDownloadBehavior to the running driver session
	     * 
	     * @throws Exception
	     */
		public static void sendCommandForDownloadChromeHeadLess(HttpCommandExecutor driverCommandExecutor, SessionId sessionId,
	            String downloadPath, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {

			// Needs static error and debug methods on the logger, called through reflection with
			// no instance; the monitor is not used here.
			Method LogError = ExternalLogger.getMethod("error", String.class);
			Method LogDebug = ExternalLogger.getMethod("debug", String.class);
        
			try {
	            // Enable download file option
	            Json json = new Json();
	            // Builds the body
	            // {"cmd":"Page.setDownloadBehavior","params":{"behavior":"allow","downloadPath":...}}
	            // that the driver's chromium send_command endpoint passes on to the browser.
	            Map<String, Object> paramsMap = new HashMap<>();
	            paramsMap.put("cmd", "Page.setDownloadBehavior");
	            Map<String, String> cmdParamsMap = new HashMap<>();
	            cmdParamsMap.put("behavior", "allow");
	            cmdParamsMap.put("downloadPath", downloadPath);
	                LogDebug.invoke(LogDebug, LogIdent + "Put Download-Pfad '" + downloadPath + "' with Download-behavior=allow");
	            paramsMap.put("params", cmdParamsMap);
	            // Selenium's Json turns the nested maps into a JSON string for the POST body.
	            String content = json.toJson(paramsMap);
	        		LogDebug.invoke(LogDebug, LogIdent + "The request content is :: {}" + content);
	        
	            // we can't access the variable privately, so we need to use this approach
	            URL remoteServerUri = null;
	            try {
	                // The driver's server URL is only held in the private remoteServer field, so
	                // it is read by reflection; this works only while that field exists with that
	                // name and holds a URL.
	                Field field = HttpCommandExecutor.class.getDeclaredField("remoteServer");
	                field.setAccessible(true);
	                remoteServerUri = (URL) field.get(driverCommandExecutor);
	            } catch (Exception e) {
	            		LogError.invoke(LogError, LogIdent + "The HttpCommandExecutor has been modified please check with the framework team" + e);
	            		LogError.invoke(LogError, LogIdent + "This will cause all the file validations to fail");
	                // When the field cannot be read, the method logs and returns without an
	                // exception, so downloads simply stay disabled.
	                return;
	            }
	            CloseableHttpClient httpclient = null;
	            try {
	                // A fresh client is created for this one request and closed in the finally
	                // block.
	                httpclient = HttpClients.createDefault();
	                URIBuilder builder = new URIBuilder(remoteServerUri.toURI());
	                // Builds the path session/<id>/chromium/send_command on the driver's host and
	                // port; setPath sets the whole path of the URI.
	                builder.setPath("session/" + sessionId.toString() + "/chromium/send_command");
	                HttpPost sendCommandPost = new HttpPost(builder.build());
	                sendCommandPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
	                StringEntity entity = new StringEntity(content, ContentType.APPLICATION_JSON);
	                sendCommandPost.setEntity(entity);
	                // The response is read only for its status code; the body is not used.
	                CloseableHttpResponse response = httpclient.execute(sendCommandPost);

	                int statusCode = response.getStatusLine().getStatusCode();
	                LogDebug.invoke(LogDebug, LogIdent + "The Response Status code is {}" + statusCode);

	                // A status outside 200 to 299 is only logged at debug level; the method still
	                // returns normally.
	                if (statusCode < 200 || statusCode >= 300) {
	                		LogDebug.invoke(LogDebug, LogIdent + "Un-Successfull status code received");
	                }
	        
	            } catch (IOException e) {
	            	
	                // Network failures are logged and swallowed, so the caller goes on without
	                // downloads being allowed.
	                LogError.invoke(LogError, LogIdent + "Error Occured while enabling download file setting for chrome headless mode");
	                LogError.invoke(LogError, LogIdent + "This will cause all the file validations to fail" + e);
	                
	            } catch (URISyntaxException e) {
	            	
	                // Reached when the server URL cannot be turned into a valid URI; this is also
	                // only logged.
	                LogError.invoke(LogError, LogIdent + "this should never ever occur");
	                
	            } finally {
	            	
	                // The client is closed even after a failed request; an error while closing is
	                // only logged.
	                if (httpclient != null) {
	                	
	                    try {
	                        httpclient.close();
	                    } catch (IOException e) {
	                        LogError.invoke(LogError, LogIdent + "Error Occured while closing the http client" + e);
	                    }
	                }
	            }
	        
			} catch (Exception error) {
        	
				// Any other failure, such as a reflective logging call failing, is wrapped in a
				// plain Exception with the original as its cause.
				throw new Exception(error);
			
			}

	    }

}
