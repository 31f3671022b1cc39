/*
 * Verifies that a PhantomJS executable named by the phantomjs.binary.path system property exists,
 * can be executed and reports at least a given version. The static Check method validates the path
 * and marks the file executable when needed. It then runs the file with --version as a child
 * process, cuts the version out of the merged output and compares major, minor and revision
 * numerically against the minimum. Progress goes to logger and monitor classes supplied by the
 * caller, through reflection. Errors it raises itself are rethrown with their bare message, others
 * with a class prefix and the stack trace.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.utils.StringCharUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PhantomJSVersion {

  static final String LogIdent = "[WebSync:PhantomJSVersionCheck] ";

  // Versionspruefung: PhantomJS-Version
  public static void Check(String minPhantomJSVer, Class<?> externalLogger, Class<?> externalProgressMonitor) throws Exception {
    // Every named method must exist publicly on the supplied class, or getMethod fails at once.
    // Because the Method object is passed as the receiver to invoke, only static methods can be
    // called this way.
    Method externalAppLoggerInfo = externalLogger.getMethod("info", new Class[]{String.class});
    Method externalAppLoggerWarn = externalLogger.getMethod("warn", new Class[]{String.class});
    Method externalAppLoggerError = externalLogger.getMethod("error", new Class[]{String.class});
    Method externalAppLoggerDebug = externalLogger.getMethod("debug", new Class[]{String.class});
    Method externalAppLoggerTrace = externalLogger.getMethod("trace", new Class[]{String.class});

    Method externalProgressMonitorLog = externalProgressMonitor.getMethod("log", new Class[]{String.class});
    Method externalProgressMonitorSetPercentComplete = externalProgressMonitor
        .getMethod("setPercentComplete", new Class[]{int.class});

    // Set right before each deliberate throw so the outer catch can tell user-facing messages
    // apart from unexpected errors.
    boolean isSelfException = false;

    externalProgressMonitorLog.invoke(externalProgressMonitorLog,
        new Object[]{"Überprüfe PhantomJS-Version ..."});
    externalAppLoggerInfo.invoke(externalAppLoggerInfo,
        new Object[]{LogIdent + "Überprüfe PhantomJS-Version ..."});

    try {
      // PhantomJS
      String rawPhantomJSBinaryPath = System.getProperty("phantomjs.binary.path");
      // Stops early when the property is unset or, according to StringCharUtils, has no usable
      // content, because nothing can be launched without a path.
      if (StringCharUtils.isNullOrEmptyOrNothing(rawPhantomJSBinaryPath)) {
        isSelfException = true;
        throw new Exception(
            "Pfad zur PhantomJS-Binary ist leer! Bitte setzen Sie für Java 'System.setProperty(\"phantomjs.binary.path\", <Pfad zur Binary>);'");
      }
      File phantomJSBinary = new File(rawPhantomJSBinaryPath);
      if (!phantomJSBinary.exists()) {
        isSelfException = true;
        throw new Exception(
            "Pfad zur PhantomJS-Binary scheint nicht korrekt. Bitte überprüfen Sie diesen.");
      }

      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
          new Object[]{LogIdent + "Pfad zur PhantomJS-Binary: " + phantomJSBinary.getAbsolutePath()});

      try {
        // The executable flag is set only when the file is not executable yet. Any exception from
        // either call, for example a SecurityException, becomes a user-facing error.
        if (!phantomJSBinary.canExecute()) {
          phantomJSBinary.setExecutable(true);
          externalAppLoggerDebug.invoke(externalAppLoggerDebug,
              new Object[]{LogIdent + "PhantomJS-Binary wurde erfolgreich als ausfürbar markiert"});
        }
      } catch (Exception ex) {
        isSelfException = true;
        throw new Exception(
            "PhantomJS-Binary konnte nicht auf Ausführbarkeit geprüft oder gesetzt werden: "
                + ExceptionUtils.getStackTrace(ex));
      }

      // OS & Arch
      String osname = System.getProperty("os.name");
      String osarch = System.getProperty("os.arch");
      // This goes to standard output, not through the external logger.
      System.out.println("OS-Info: " + osname + " " + osarch);

      String PhantomJSVer = null;
      String output = "";

      try {

        ProcessBuilder builder;
        builder = new ProcessBuilder();
        builder.redirectInput();
        builder.redirectOutput();
        // stderr is merged into stdout, so the version can be read from one stream
        builder.redirectErrorStream(true);

        // An os.name such as "Windows 10" runs the binary through "cmd /c". Other systems execute
        // the absolute path directly.
        if (osname.contains("Win")) {
          String[] cmd = new String[]{"cmd", "/c", phantomJSBinary.getAbsolutePath(), "--version"};
          builder.command(cmd);
        } else {
          String[] cmd = new String[]{phantomJSBinary.getAbsolutePath(), "--version"};
          builder.command(cmd);
        }

        // start throws IOException when the file cannot be launched, which the catch below turns
        // into the version hint.
        Process process = builder.start();

        externalAppLoggerTrace.invoke(externalAppLoggerTrace,
            new Object[]{LogIdent + "Version-Object: " + process.toString()});
        externalAppLoggerTrace.invoke(externalAppLoggerTrace,
            new Object[]{LogIdent + "Version-Command InputStream: " + process.getInputStream().toString()});
        InputStream is = process.getInputStream();
        Reader r = new InputStreamReader(is);
        BufferedReader in = new BufferedReader(r);
        String line;
        // Reads until the child closes its output and rejoins the lines with "\n". Because stderr
        // is merged, error text also ends up in output.
        while ((line = in.readLine()) != null) {
          output += line + "\n";
        }
        in.close();
      } catch (Exception ex) {
        // isSelfException stays false here, so the outer catch prefixes this message and appends a
        // second stack trace around the one already included.
        throw new Exception("PhantomJS-Version konnte nicht ermittelt werden! "
            + "Stellen Sie sicher die passende PhantomJS-Binary für ihr System, mindestens in der Version "
            + minPhantomJSVer + " installiert ist\n" + "Stacktrace: " + ExceptionUtils.getStackTrace(ex));
      }

      externalAppLoggerTrace.invoke(externalAppLoggerTrace,
          new Object[]{LogIdent + "Version-Command Input/Output/Error: " + output});
      // Keeps the text from the first "2." onward, so output "2.1.1\n" yields "2.1.1\n" before
      // shrinkString. If the output contains no "2.", indexOf returns -1 and substring throws,
      // which ends in the generic wrapped error.
      PhantomJSVer = StringCharUtils.shrinkString(output.substring(output.indexOf("2.")));

      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
          new Object[]{LogIdent + "minPhantomJSVer: " + minPhantomJSVer});
      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
          new Object[]{LogIdent + "PhantomJSVer: " + PhantomJSVer});

      String[] minPhantomJSArray = minPhantomJSVer.split("\\.");

      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
          new Object[]{LogIdent + "minPhantomJSArray[0]: " + minPhantomJSArray[0] + " / in parseFloat: "
              + Float.parseFloat(minPhantomJSArray[0]) + "    und    minPhantomJSArray[1]: "
              + minPhantomJSArray[1] + " / in parseFloat: " + Float.parseFloat(minPhantomJSArray[1])
              + "    und    minPhantomJSArray[2]: " + minPhantomJSArray[2] + " / in parseFloat: "
              + Float.parseFloat(minPhantomJSArray[2])});
      String[] PhantomJSVerArray = PhantomJSVer.split("\\.");
      // Removes a hyphen suffix from the revision, so "2.1.1-dev" yields "1". Only this piece is
      // parsed for the revision; major and minor are parsed whole.
      String[] PhantomJSVerArray3temp = PhantomJSVerArray[2].split("-");

      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
          new Object[]{LogIdent + "PhantomJSVerArray[0]: " + PhantomJSVerArray[0] + " / in parseFloat: "
              + Float.parseFloat(PhantomJSVerArray[0]) + "    und    PhantomJSVerArray[1]: "
              + PhantomJSVerArray[1] + " / in parseFloat: " + Float.parseFloat(PhantomJSVerArray[1])
              + "    und    PhantomJSVerArray[2]: " + PhantomJSVerArray[2] + " / in parseFloat: "
              + Float.parseFloat(PhantomJSVerArray3temp[0])});

      // 1. Major
      if ((Float.parseFloat(PhantomJSVerArray[0]) < Float.parseFloat(minPhantomJSArray[0]))
      // 2. Minor
          || ((Float.parseFloat(PhantomJSVerArray[0]) == Float.parseFloat(minPhantomJSArray[0]))
              && (Float.parseFloat(PhantomJSVerArray[1]) < Float.parseFloat(minPhantomJSArray[1])))
          // 3. Revision
          || ((Float.parseFloat(PhantomJSVerArray[0]) == Float.parseFloat(minPhantomJSArray[0]))
              && (Float.parseFloat(PhantomJSVerArray[1]) == Float.parseFloat(minPhantomJSArray[1]))
              && (Float.parseFloat(PhantomJSVerArray3temp[0]) < Float.parseFloat(minPhantomJSArray[2])))) {
        // The check fails at the first smaller part while all earlier parts are equal. For
        // example, minimum 2.1.1 against 2.0.0 fails because the majors are equal and 0 < 1, while
        // 2.1.1-dev passes because its revision piece "1" equals the minimum.
        isSelfException = true;
        throw new Exception("PhantomJS-Version zu niedrig. Mindestens Version " + minPhantomJSVer
            + " wird benötigt. (Ihre Version ist " + PhantomJSVer + ")");
      }

      externalProgressMonitorLog.invoke(externalProgressMonitorLog,
          new Object[]{"OK: PhantomJS-Version " + PhantomJSVer + " installiert und aktiv"});
      externalAppLoggerInfo.invoke(externalAppLoggerInfo,
          new Object[]{LogIdent + "OK: PhantomJS-Version " + PhantomJSVer + " installiert und aktiv"});

    } catch (Exception ex) {
      // Throw what we throwable
      if (isSelfException) {
        // Only the text survives, so the user sees the German message without exception class or
        // trace.
        throw new Exception(ex.getMessage());
      }
      throw new Exception("(PhantomJSVersion): " + ExceptionUtils.getStackTrace(ex));
    }
  }

}
