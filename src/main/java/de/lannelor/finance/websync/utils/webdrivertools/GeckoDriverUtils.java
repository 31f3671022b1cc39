/*
 * Downloads, installs and checks a portable Firefox for Selenium, and reads the version of the
 * installed geckodriver. All members are static, and their paths come from system properties that
 * are read once, when the class loads; setting those properties later has no effect here.
 * getFirefoxBrowser downloads an archive for the current OS into a temp folder, wipes and refills
 * the Firefox root folder, then makes the configured Firefox binary executable.
 * secuityCheckOfBrowser hashes that root folder and calls getFirefoxBrowser again if the hash does
 * not match the published checksums. Callers pass logger and progress-monitor classes whose
 * info/debug/warn/trace and log methods are found by reflection and invoked for each message.
 */
package de.lannelor.finance.websync.utils.webdrivertools;

import de.lannelor.finance.websync.utils.DmgFileUtils;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.OnlineUtils;
import de.lannelor.finance.websync.utils.SecurityUtils;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.TarBzip2FileUtils;
import de.lannelor.finance.websync.utils.ZipFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/** Stellt Funktionen für das Selenium Framework + gecko/firefox bereit.
 */
public class GeckoDriverUtils {
  
  /**
   * Put in front of messages sent to the logger only; progress-monitor messages get the bare text.
   */
  private static final String LogIdent = "[GeckoDriverUtils] ";
  // GeckoDriver-Binary: (Notation direkt mit System.setProperty("webdriver.gecko.driver",<Der Pfad zum GeckoDriver>);)
  private static       String rawGeckoDriverBinaryPath          = System.getProperty("webdriver.gecko.driver");
  // FirefoxRootDir
  private static final String rawFirefoxRootPath                = System.getProperty("firefox.root.path");
  // FirefoxBin (Notation direkt mit System.setProperty("firefox.binary.path",<Der Pfad zum Firefox-Binary>);)
  private static final String rawFirefoxBinaryPath              = System.getProperty("firefox.binary.path");
  // public
  public  static final String FIREFOX_DOWNLOAD_MAC              = "https://ftp.mozilla.org/pub/firefox/nightly/2023/02/2023-02-24-16-04-01-mozilla-central-l10n/firefox-112.0a1.de.mac.dmg";
  /**
   * Each archive format matches the extractor chosen later: the macOS image is mounted and copied,
   * the Windows archives are unzipped and the Linux archives are unpacked as tar.bz2.
   */
  public  static final String FIREFOX_DOWNLOAD_WIN32            = "https://ftp.mozilla.org/pub/firefox/nightly/2023/02/2023-02-24-16-04-01-mozilla-central-l10n/firefox-112.0a1.de.win32.zip";
  public  static final String FIREFOX_DOWNLOAD_WIN64            = "https://ftp.mozilla.org/pub/firefox/nightly/2023/02/2023-02-24-16-04-01-mozilla-central-l10n/firefox-112.0a1.de.win64.zip";
  public  static final String FIREFOX_DOWNLOAD_LINUX32          = "https://ftp.mozilla.org/pub/firefox/nightly/2023/02/2023-02-24-16-04-01-mozilla-central-l10n/firefox-112.0a1.de.linux-i686.tar.bz2";
  public  static final String FIREFOX_DOWNLOAD_LINUX64          = "https://ftp.mozilla.org/pub/firefox/nightly/2023/02/2023-02-24-16-04-01-mozilla-central-l10n/firefox-112.0a1.de.linux-x86_64.tar.bz2";
  
  /** Lädt den passenden alternativen Firefox und legt diesen im konfigurierten Installationsordner ab. Andere ggf. bereits installierte Inhalte werden gelöscht.
   * <br><br>
   * @param ExternalLogger         Logger für das ausrufende Programmteil
   * @param ExternalProgressMonitor ProgressMonitor für das ausrufende Programmteil
   * @throws Exception
   */
  public static void getFirefoxBrowser(
      Class<?> ExternalLogger,
      Class<?> ExternalProgressMonitor
      ) throws Exception {
    
    // Methods to logging and more:
    Method LogInfo    = ExternalLogger.getMethod("info",String.class);
    // getMethod only finds public methods with one String parameter, so a missing one throws
    // NoSuchMethodException before any file is touched. Later each call passes the Method object
    // itself as the receiver, and Java ignores the receiver only for static methods, so these must
    // be static.
    Method LogDebug   = ExternalLogger.getMethod("debug",String.class);
    Method MonitorLog = ExternalProgressMonitor.getMethod("log",String.class);
    
    // If firefox.root.path was unset when the class loaded, this throws a NullPointerException
    // before anything is downloaded.
    File extractRootPath = new File(rawFirefoxRootPath);
    
    String osname = System.getProperty("os.name").toLowerCase();
    String osarch = System.getProperty("os.arch").toLowerCase();
    File toDownloadTmpFile;
    
    try {
      
      String toDownloadTmp;
      // The temp file's extension follows the OS so it matches the extractor used later; every OS
      // name without "mac" or "linux" is treated as Windows and gets a zip.
      if(osname.toLowerCase().contains("mac")) {
        toDownloadTmp = System.getProperty("java.io.tmpdir")+File.separator+"geckodriver-downloads"+File.separator+"firefox-stable.dmg";
      } else if(osname.toLowerCase().contains("linux")) {
        toDownloadTmp = System.getProperty("java.io.tmpdir")+File.separator+"geckodriver-downloads"+File.separator+"firefox-stable.tar.bz2";
      } else {
        // Each Windows:
        toDownloadTmp = System.getProperty("java.io.tmpdir")+File.separator+"geckodriver-downloads"+File.separator+"firefox-stable.zip";
      }
      
      // cleanup:
      toDownloadTmpFile = new File(toDownloadTmp);
      try {
        // Clears a leftover archive from an earlier run; a FileNotFoundException for a missing
        // file is tolerated, while any other IO error goes to the outer catch.
        FileUtils.forceDelete(toDownloadTmpFile);
      } catch(FileNotFoundException fne) {
        // ok file not found is ok and planned
      } // end try
      // Creates the geckodriver-downloads folder under the JVM temp directory if it does not exist
      // yet.
      FileUtils.forceMkdirParent(toDownloadTmpFile);
      
      if(osname.toLowerCase().contains("mac")) {
        OnlineUtils.downloadFromURL_getStatusPercent(
            GeckoDriverUtils.FIREFOX_DOWNLOAD_MAC,
            toDownloadTmp,
            ExternalLogger,
            ExternalProgressMonitor
            );
      } else if(osname.toLowerCase().contains("win") && (osarch.contains("386") || osarch.equals("x86"))) {
        // 32-bit Windows is matched by "386" or an exact "x86"; for example os.arch "amd64" fails
        // both tests and falls through to the 64-bit branch.
        OnlineUtils.downloadFromURL_getStatusPercent(
            GeckoDriverUtils.FIREFOX_DOWNLOAD_WIN32,
            toDownloadTmp,
            ExternalLogger,
            ExternalProgressMonitor
            );
      } else if(osname.toLowerCase().contains("win") && (osarch.contains("64") || osarch.toLowerCase().contains("amd64"))) {
        OnlineUtils.downloadFromURL_getStatusPercent(
            GeckoDriverUtils.FIREFOX_DOWNLOAD_WIN64,
            toDownloadTmp,
            ExternalLogger,
            ExternalProgressMonitor
            );
      } else if(osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm64") || osarch.toLowerCase().contains("aarch64") || osarch.toLowerCase().contains("armv8") || osarch.toLowerCase().contains("armv9"))) {
        // 64-bit ARM Linux is tested before the generic "64" branch, because "aarch64" contains
        // "64" and would otherwise get the x86_64 archive.
        throw new Exception("Firefox wird unter aarch64-Linux nicht direkt angeboten! Installieren Sie Firefox mit/und passendem firefox-geckodriver über die Paketverwaltung!");
      } else if(osname.toLowerCase().contains("linux") && osarch.contains("386")) {
        OnlineUtils.downloadFromURL_getStatusPercent(
            GeckoDriverUtils.FIREFOX_DOWNLOAD_LINUX32,
            toDownloadTmp,
            ExternalLogger,
            ExternalProgressMonitor
            );
      } else if(osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm") || osarch.toLowerCase().contains("aarch"))) {
        // Reached only after the 386 test, so the remaining ARM variants, such as a plain "arm",
        // are rejected here instead of falling into the 64-bit branch.
        throw new Exception("Firefox wird unter aarch32-Linux nicht direkt angeboten! Installieren Sie Firefox mit/und passendem firefox-geckodriver über die Paketverwaltung!");
      } else if(osname.toLowerCase().contains("linux") && (osarch.contains("64") || osarch.toLowerCase().contains("amd64"))) {
        OnlineUtils.downloadFromURL_getStatusPercent(
            GeckoDriverUtils.FIREFOX_DOWNLOAD_LINUX64,
            toDownloadTmp,
            ExternalLogger,
            ExternalProgressMonitor
            );
      } else {
        // Any other combination, for example Linux on an arch matching none of the tests, ends
        // here without a download.
        throw new Exception("OS konnte nicht ermittelt werden!");
      } // end if os
      
    } catch(Exception err) {
      // Wraps every failure of this phase, including the unsupported-arch exceptions above, and
      // puts the full stack trace into the message. The root folder has not been touched yet, so
      // an existing install is kept.
      throw new Exception("Download fehlgeschlagen! Stacktrace: "+ExceptionUtils.getStackTrace(err));
    } // end try
    // Reached only after a successful download.
    LogInfo.invoke(LogInfo,LogIdent+"... Download erfolgreich, beginne entpacken ...");
    MonitorLog.invoke(MonitorLog,"... Download erfolgreich, beginne entpacken ...");
    
    // Extract Firefox in Path:
    try {
      
      // Alten Krams weg:
      if(extractRootPath.exists()) {
        // Deletes the whole existing root folder, so a previous install is gone before extraction
        // starts; the following check then always recreates the folder empty.
        FileUtils.forceDelete(extractRootPath);
      } // end if
      if(!extractRootPath.exists()) {
        FileUtils.forceMkdir(extractRootPath);
      } // end if
      if(osname.contains("mac")) {
        // Assumes the mounted image always appears under this fixed volume name; the app bundle is
        // copied to the root path joined with "/".
        String firefoxVol = "/Volumes/Firefox Nightly/";
        String firefoxVolApp = "/Volumes/Firefox Nightly/Firefox Nightly.app";
        // Mounte DMG-Image:
        DmgFileUtils.mountDmgImage(toDownloadTmpFile.getAbsolutePath(), ExternalLogger);
        FileSysUtils.copyDirectory(new File(firefoxVolApp), new File(rawFirefoxRootPath+"/Firefox Nightly.app"));
        // umount DMG-Image:
        DmgFileUtils.umountDmgImage(firefoxVol, ExternalLogger);
      } else if(osname.contains("linux")) {
        // Linux unpacks the tar.bz2 straight into the root folder; Windows does the same with the
        // zip.
        TarBzip2FileUtils.extractAll(toDownloadTmpFile.getAbsolutePath(), extractRootPath.getAbsolutePath(), ExternalLogger);
      } else {
        //Win32 and Win64:
        ZipFileUtils.extractAll(toDownloadTmpFile,extractRootPath,ExternalLogger);
      } // end if
      
    } catch(Exception err) {
      try {
        // A failed extraction removes the partly filled root folder; if that delete fails too, the
        // folder is scheduled for deletion at JVM exit. The temp archive is left in place.
        FileUtils.forceDelete(extractRootPath);
      } catch(Exception e) {
        FileUtils.forceDeleteOnExit(extractRootPath);
      }
      throw new Exception("Entpacken fehlgeschlagen! Stacktrace: "+ExceptionUtils.getStackTrace(err));
    } // end try
    
    // End:
    try {
      // cleanup
      try {
        // The temp archive is removed only after a successful extraction.
        FileUtils.forceDelete(toDownloadTmpFile);
      } catch(Exception e) {
        FileUtils.forceDeleteOnExit(toDownloadTmpFile);
      }
      
      // FirefoxBin
      if(StringCharUtils.isNullOrEmptyOrNothing(rawFirefoxBinaryPath)) {
        // The binary path comes from its own property and is not derived from the root path; an
        // empty value aborts here, and the catch below wraps the message again.
        throw new Exception("Pfad zur Firefox-Binary ist leer! Bitte setzen Sie für Java 'System.setProperty(\"firefox.binary.path\", <Pfad zur Binary>);'");
      } else {
        try {
          File firefoxBinary = new File(rawFirefoxBinaryPath);
          if(!firefoxBinary.canExecute()) {
            // Only a binary that is not executable yet is changed and logged.
            firefoxBinary.setExecutable(true);
            LogDebug.invoke(LogDebug,LogIdent+"Firefox-Binary wurde erfolgreich als ausfürbar markiert");
          } // end if canExecute
        } catch(Exception err) {
          throw new Exception("Firefox-Binary konnte nicht auf Ausführbarkeit geprüft oder gesetzt werden: "+ExceptionUtils.getStackTrace(err));
        } // end try
      } // endIf
      
      LogInfo.invoke(LogInfo,LogIdent+"OK. Firefox erfolgreich bezogen und abgelegt unter '"+extractRootPath.getAbsolutePath()+"'");
      MonitorLog.invoke(MonitorLog,"OK. Firefox erfolgreich bezogen und abgelegt unter '"+extractRootPath.getAbsolutePath()+"'");
    
    } catch(Exception err) {
      throw new Exception("Einrichten fehlgeschlagen! "+ExceptionUtils.getStackTrace(err));
    } // end try
  }
  
  /**
   * Checks the installed Firefox against checksums published online; macOS bundles that look
   * signed and any ARM arch skip the check.
   */
  public static void secuityCheckOfBrowser(
      Class<?> ExternalLogger,
      Class<?> ExternalProgressMonitor
      ) throws Exception {
    
    Method LogInfo = ExternalLogger.getMethod("info",String.class);
    Method LogWarn = ExternalLogger.getMethod("warn",String.class);
    Method LogDebug = ExternalLogger.getMethod("debug",String.class);
    Method MonitorLog = ExternalProgressMonitor.getMethod("log",String.class);
    
    String osname = System.getProperty("os.name").toLowerCase();
    String osarch = System.getProperty("os.arch").toLowerCase();
    // ARCH is later replaced with an OS key such as "win64" or "linux32" to choose the checksum
    // list.
    String checkurl = "https://checksums.example/browserchecksum.php?browser=firefox&os=ARCH";
    String storeCecksum = null;
    
    // Sicherstellung der Browser-Integrität:
    try {
      LogInfo.invoke(LogInfo,LogIdent+"Sicherheits-Check der Integrit\u00E4t des alternativen Firefox-Browser gegen Manipulation ...");
      MonitorLog.invoke(MonitorLog,"Sicherheits-Check der Integrit\u00E4t des alternativen Firefox-Browser gegen Manipulation ...");
      
      // Check, ob der Browser signiert ist (-> MacOS):
      if(osname.toLowerCase().contains("mac") && new File(rawFirefoxRootPath+"/Firefox Nightly.app/Contents/_CodeSignature/CodeResources").exists()) {
        // The mere existence of CodeResources in the bundle's _CodeSignature folder counts as
        // signed; the debug lines only report whether it is a file or a directory.
        LogInfo.invoke(LogInfo,LogIdent+"... wird ausgelassen, da dieser Chromium scheinbar signiert wurde.");
        MonitorLog.invoke(MonitorLog,"... wird ausgelassen, da dieser Chromium scheinbar signiert wurde.");
        LogDebug.invoke(LogDebug,LogIdent+rawFirefoxRootPath+"/Firefox Nightly.app/Contents/_CodeSignature/CodeResources is file?: "+String.valueOf(new File(rawFirefoxRootPath+"/Firefox Nightly.app/Contents/_CodeSignature/CodeResources").isFile()));
        LogDebug.invoke(LogDebug,LogIdent+rawFirefoxRootPath+"/Firefox Nightly.app/Contents/_CodeSignature/CodeResources is directory?: "+String.valueOf(new File(rawFirefoxRootPath+"/Firefox Nightly.app/Contents/_CodeSignature/CodeResources").isDirectory()));
        return;
      } else if(osarch.toLowerCase().contains("aarch") || osarch.toLowerCase().contains("arm") ) {
        // Any arch containing "aarch" or "arm" is skipped on every OS; because this test comes
        // after the macOS test, a signed Mac bundle returns first.
        LogInfo.invoke(LogInfo,LogIdent+"... wird ausgelassen, da dieser Firefox als aarch/arm-Variante vorliegen sollte...");
        MonitorLog.invoke(MonitorLog,"... wird ausgelassen, da dieser Firefox als aarch/arm-Variante vorliegen sollte...");
        return;
      } else {
        
        // Prepare Security-Check:
        long startTime = new Date().getTime();
        // HashCode checken:
        String checksum = SecurityUtils.checkBrowserHashWithApacheCommons(rawFirefoxRootPath, ExternalLogger);
        // Hashes the whole root folder via SecurityUtils; a null result is handled further down by
        // a warning.
        LogDebug.invoke(LogDebug, LogIdent+"calculated security-checksum for this browser is: " + checksum);
        // Gespeicherte Prüfsummen für das jeweilige OS abrufen:
        if(osname.toLowerCase().contains("mac")) {
          // The whole response body is kept as one string, which may hold several checksums,
          // because it is matched by containment below.
          storeCecksum = IOUtils.toString(new URL(checkurl.replace("ARCH", "macos")), "UTF-8");
        } else if(osname.toLowerCase().contains("win") && (osarch.contains("386") || osarch.equals("x86"))) {
          storeCecksum = IOUtils.toString(new URL(checkurl.replace("ARCH", "win32")), "UTF-8");
        } else if(osname.toLowerCase().contains("win") && osarch.contains("64")) {
          // Standard 64-bit Windows reports "amd64", which contains "64" and so lands here.
          storeCecksum = IOUtils.toString(new URL(checkurl.replace("ARCH", "win64")), "UTF-8");
        } else if(osname.toLowerCase().contains("linux") && osarch.contains("386")) {
          storeCecksum = IOUtils.toString(new URL(checkurl.replace("ARCH", "linux32")), "UTF-8");
        } else if(osname.toLowerCase().contains("linux") && (osarch.contains("64") || osarch.toLowerCase().contains("amd64"))) {
          storeCecksum = IOUtils.toString(new URL(checkurl.replace("ARCH", "linux64")), "UTF-8");
        } else {
          throw new Exception("OS konnte nicht ermittelt werden!");
        }
        LogDebug.invoke(LogDebug, LogIdent+"stored security-checksums for this browser are: " + storeCecksum);
        // Ende Security-Check:
        long endTime = new Date().getTime();
        // Covers both hashing and fetching, in whole seconds by integer division; for example 2500
        // ms gives 2.
        long runtime = (endTime - startTime) / 1000;
        // Check and message:
        if(checksum!=null) {
          // A plain substring test: the checksum passes if it appears anywhere in the response
          // text.
          if(storeCecksum.contains(checksum)) {
            LogInfo.invoke(LogInfo, LogIdent + "OK. Ergebnis der Berechnung: " + checksum.toUpperCase() + " (Dauer: " + String.valueOf(runtime) + " Sek.)");
            MonitorLog.invoke(MonitorLog, "OK. Ergebnis der Berechnung: " + checksum.toUpperCase() + " (Dauer: " + String.valueOf(runtime) + " Sek.)");
          } else {
            LogWarn.invoke(LogWarn,LogIdent+"Browser hat Prüfsummen-Test nicht bestanden! Wird daher nun neu geladen ...");
            MonitorLog.invoke(MonitorLog,"Browser hat Prüfsummen-Test nicht bestanden! Wird daher nun neu geladen ...");
            // A mismatch triggers a full re-download that replaces the root folder; this call does
            // not check the new install again.
            getFirefoxBrowser(ExternalLogger,ExternalProgressMonitor);
          } // end if compare checksums
        } else {
          LogWarn.invoke(LogWarn,LogIdent+"Prüfsummen-Berechnung abgebrochen! (Pfad war falsch oder existiert nicht)");
          MonitorLog.invoke(MonitorLog,"Prüfsummen-Berechnung abgebrochen! (Pfad war falsch oder existiert nicht)");
        } // end if
      } // endIf OS is aarch
    } catch(Exception err) {
      // Only the message of the caught exception is kept here; the stack trace is dropped, unlike
      // in the other methods.
      throw new Exception("Checksum-Test fehlgeschlagen! "+err.getMessage());
    } // end try
  } // end secuityCheckOfBrowser()
  
  /**
   * Ermittelt die installierte Version des verwendeten GeckoDrivers und gibt diese zurück.
   *
   * @param ExternalLogger
   * @param ExternalProgressMonitor
   * @return Version des GeckoDrivers /bin/geckodriver --version
   * @throws Exception
   */
  public static String getGeckoDriverVersion(
      Class<?> ExternalLogger,
      Class<?> ExternalProgressMonitor
      ) throws Exception {
    
    // Methods to logging and more:
    Method LogDebug   = ExternalLogger.getMethod("debug",String.class);
    // The logger class must also offer a public trace(String) method, otherwise the lookup fails
    // at once.
    Method LogTrace   = ExternalLogger.getMethod("trace",String.class);
    
    // Aktuelle Version des GeckoDriver ermitteln:
    String osname = System.getProperty("os.name");
    String osarch = System.getProperty("os.arch");
    LogDebug.invoke(LogDebug,LogIdent+"OS-Info: "+osname+" "+osarch);
    
    // Check GeckoDriver Binary:
    File geckoDriverBinary;
    // Reads the static field, which an earlier call of this method may already have rewritten.
    if(StringCharUtils.isNullOrEmptyOrNothing(rawGeckoDriverBinaryPath)) {
      throw new Exception("Pfad zur GeckoDriver-Binary ist leer! Bitte setzen Sie für Java 'System.setProperty(\"webdriver.gecko.driver\", <Pfad zur Binary>);'");
    } else {
      geckoDriverBinary = new File(rawGeckoDriverBinaryPath);
      // @formatter:off
      if(!geckoDriverBinary.exists()) {
        if(rawGeckoDriverBinaryPath.endsWith("hibiscus.scripting.geckodriver"+File.separator+"bin"+File.separator+"macos"+File.separator+"geckodriver")) {
          // When the configured binary is missing, the sibling macOS folder is tried instead:
          // macos and macos64 are swapped, as are macos-arm and macos-aarch64. For example
          // ".../bin/macos/geckodriver" becomes ".../bin/macos64/geckodriver". The change is
          // stored in the static field, so later calls use the swapped path.
          rawGeckoDriverBinaryPath = rawGeckoDriverBinaryPath.replace("macos","macos64");
        } else if(rawGeckoDriverBinaryPath.endsWith("hibiscus.scripting.geckodriver"+File.separator+"bin"+File.separator+"macos64"+File.separator+"geckodriver")) {
          rawGeckoDriverBinaryPath = rawGeckoDriverBinaryPath.replace("macos64","macos");
        } else if(rawGeckoDriverBinaryPath.endsWith("hibiscus.scripting.geckodriver"+File.separator+"bin"+File.separator+"macos-arm"+File.separator+"geckodriver")) {
          rawGeckoDriverBinaryPath = rawGeckoDriverBinaryPath.replace("macos-arm","macos-aarch64");
        } else if(rawGeckoDriverBinaryPath.endsWith("hibiscus.scripting.geckodriver"+File.separator+"bin"+File.separator+"macos-aarch64"+File.separator+"geckodriver")) {
          rawGeckoDriverBinaryPath = rawGeckoDriverBinaryPath.replace("macos-aarch64","macos-arm");
        } // end if
        // @formatter:on
        geckoDriverBinary = new File(rawGeckoDriverBinaryPath);
        // Notes: Fallback to geckodriver manual installation if linux + aarch
        if(!geckoDriverBinary.exists() && Files.isSymbolicLink(geckoDriverBinary.toPath())) {
          // exists() follows the link while isSymbolicLink() does not, so this branch catches a
          // link whose target is missing.
          throw new Exception(
              "Pfad zur GeckoDriver-Binary scheint nicht korrekt. Bitte überprüfen Sie diesen:\n"
                  + rawGeckoDriverBinaryPath + "\nBitte beachten Sie: Setzen Sie den Symbolic-Link richtig oder installieren Sie Firefox mit/und passendem firefox-geckodriver über die Paketverwaltung!"
              );
        }
        // A missing binary on ARM Linux gets a hint to use the package manager.
        if(!geckoDriverBinary.exists() && osname.toLowerCase().contains("linux") && (osarch.toLowerCase().contains("arm") || osarch.toLowerCase().contains("aarch"))) {
          throw new Exception(
              "Pfad zur GeckoDriver-Binary scheint nicht korrekt. Bitte überprüfen Sie diesen:\n"
                  + rawGeckoDriverBinaryPath + "\nBitte beachten Sie: Installieren Sie Firefox mit/und passendem firefox-geckodriver über die Paketverwaltung!"
              );
        }
        // Any other path that is still missing after the swap attempt fails here.
        if(!geckoDriverBinary.exists()) {
          throw new Exception(
              "Pfad zur GeckoDriver-Binary scheint nicht korrekt. Bitte überprüfen Sie diesen: "
                  + rawGeckoDriverBinaryPath
              );
        }
      }
      // Weiterfahren
      LogDebug.invoke(LogDebug,LogIdent+"Pfad zur GeckoDriver-Binary: "+geckoDriverBinary.getAbsolutePath());
      // Check, ob ausführbar, wenn nicht, dann setzen:
      try {
        // Runs only once the binary is known to exist.
        if(!geckoDriverBinary.canExecute()) {
          geckoDriverBinary.setExecutable(true);
          LogDebug.invoke(LogDebug,LogIdent+"GeckoDriver-Binary wurde erfolgreich als ausfürbar markiert");
        } // end if
      } catch(Exception err) {
        throw new Exception("GeckoDriver-Binary konnte nicht auf Ausführbarkeit geprüft oder gesetzt werden: "+ExceptionUtils.getStackTrace(err));
      } // end try
    } // endIf
  
    // get driver-version:
    String output = "";
    try {
      // Create a new ProcessBuilder
      ProcessBuilder builder = new ProcessBuilder();
      // Set Builder-Parameters
      builder.redirectInput();
      builder.redirectOutput();
      // Merges stderr into stdout, so version text printed on either stream shows up in the one
      // reader below.
      builder.redirectErrorStream(true);
      // Set Command, if win then with cmd /c
      if(osname.toLowerCase().contains("win")) {
        // On Windows the binary is started through cmd /c; on other systems it is started
        // directly.
        String[] command = {"cmd", "/c", geckoDriverBinary.getAbsolutePath(), "--version"};
        builder.command(command);
      } else {
        String[] command = {geckoDriverBinary.getAbsolutePath(), "--version"};
        builder.command(command);
      } // newIf
      // Execute Comand
      Process process = builder.start();
      // Get Command-Output as String
      LogTrace.invoke(LogTrace,LogIdent+"Version-Object: "+process.toString());
      LogTrace.invoke(LogTrace,LogIdent+"Version-Command InputStream: "+process.getInputStream().toString());
      InputStream is = process.getInputStream();
      Reader r = new InputStreamReader(is);
      BufferedReader in = new BufferedReader(r);
      // Read Output, line by line
      String line;
      // Reads until the process closes its output and joins the lines with "\n"; the exit code is
      // never checked.
      while((line = in.readLine()) != null) {
        output = output+line+"\n";
      } // end while
      in.close();
    } catch(Exception err) {
      throw new Exception("GeckoDriver-Version konnte nicht ermittelt werden! Stellen Sie sicher die passende GeckoDriver-Binary für ihr System installiert ist\nStacktrace: "+ExceptionUtils.getStackTrace(err));
    } // end try
    LogTrace.invoke(LogTrace,LogIdent+"Version-Command Input/Output/Error: "+output);
    // The output must contain "geckodriver" followed by a space. For output "geckodriver X.Y.Z
    // (build)", the substring starts at that word and the split yields "geckodriver" and "X.Y.Z
    // (build)". If the word is missing, substring(-1) throws an index exception outside the try
    // above, so it is not wrapped.
    String[] geckoDriverVerRAWarray = output.substring(output.indexOf("geckodriver")).split(" ",2);
    // Runs the second element through StringCharUtils.shrinkString and then drops everything from
    // its first space on, so the token after "geckodriver" is returned, for example "X.Y.Z".
    String geckoDriverVer = StringCharUtils.shrinkString(geckoDriverVerRAWarray[1]).split(" ",2)[0];
    return geckoDriverVer;
    
  } // end getGeckoDriverVersion()
  
}
