/*
 * Checks that the Selenium library on the classpath is at least a given version and reports
 * through logger and progress-monitor classes supplied by the caller, which it calls through
 * reflection. The static check method probes for Selenium's BuildInfo class and takes its release
 * label as the installed version. It then compares the label's dot-separated major, minor and
 * revision with the minimum, one part after another. Its own errors are rethrown with the bare
 * message, unexpected ones with a class prefix and the stack trace.
 */
package de.lannelor.finance.websync.utils.check;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.BuildInfo;

public class SeleniumVersion {

  static final String LogIdent = "[WebSync:SeleniumVersionCheck] ";

  // Versionspruefung: Selenium-Version
  public static void check(String minSeleniumVer, Class<?> externalLogger, Class<?> externalProgressMonitor) throws Exception {
    // Every named method must be public on the supplied class, or getMethod throws before any
    // logging. Passing the Method as the receiver of invoke works only for static methods, where
    // the receiver is ignored.
    Method externalAppLoggerInfo = externalLogger.getMethod("info", new Class[]{String.class});
    Method externalAppLoggerWarn = externalLogger.getMethod("warn", new Class[]{String.class});
    Method externalAppLoggerError = externalLogger.getMethod("error", new Class[]{String.class});
    Method externalAppLoggerDebug = externalLogger.getMethod("debug", new Class[]{String.class});
    Method externalAppLoggerTrace = externalLogger.getMethod("trace", new Class[]{String.class});

    Method externalProgressMonitorLog = externalProgressMonitor.getMethod("log", new Class[]{String.class});
    Method externalProgressMonitorSetPercentComplete = externalProgressMonitor
        .getMethod("setPercentComplete", new Class[]{int.class});

    boolean isSelfException = false;

    externalProgressMonitorLog.invoke(externalProgressMonitorLog,
        new Object[]{"Überprüfe Selenium-Version ..."});
    externalAppLoggerInfo.invoke(externalAppLoggerInfo,
        new Object[]{LogIdent + "Überprüfe Selenium-Version ..."});
    try {

      // Selenium
      String seleniumVer = null;
      try {
        // A missing Selenium jar makes forName throw ClassNotFoundException, which the catch turns
        // into the install hint.
        Class.forName("org.openqa.selenium.BuildInfo");
        BuildInfo seleniumInfo = new BuildInfo();
        seleniumVer = seleniumInfo.getReleaseLabel();
      } catch (Exception ex) {
        isSelfException = true;
        throw new Exception(
            "Selenium-Version konnte nicht ermittelt werden. Stellen Sie sicher, dass Selenium mindestens in der Version "
                + minSeleniumVer + " installiert ist");
      }

      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
          new Object[]{LogIdent + "minSeleniumVer: " + minSeleniumVer});
      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
          new Object[]{LogIdent + "seleniumVer: " + seleniumVer});

      // Both version strings need at least three numeric dot-separated parts for the debug log and
      // the comparison. A shorter string or a part with a suffix causes an index or number-format
      // error, which the outer catch wraps with a stack trace.
      String[] minSeleniumArray = minSeleniumVer.split("\\.");

      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
          new Object[]{LogIdent + "minSeleniumArray[0]: " + minSeleniumArray[0] + " / in parseFloat: "
              + Float.parseFloat(minSeleniumArray[0]) + "    und    minSeleniumArray[1]: " + minSeleniumArray[1]
              + " / in parseFloat: " + Float.parseFloat(minSeleniumArray[1]) + "    und    minSeleniumArray[2]: "
              + minSeleniumArray[2] + " / in parseFloat: " + Float.parseFloat(minSeleniumArray[2])});

      String[] SeleniumVerArray = seleniumVer.split("\\.");

      externalAppLoggerDebug.invoke(externalAppLoggerDebug,
      new Object[]{LogIdent + "SeleniumVerArray[0]: " + SeleniumVerArray[0] + " / in parseFloat: "
          + Float.parseFloat(SeleniumVerArray[0]) + "    und    SeleniumVerArray[1]: " + SeleniumVerArray[1]
          + " / in parseFloat: " + Float.parseFloat(SeleniumVerArray[1]) + "    und    SeleniumVerArray[2]: "
          + SeleniumVerArray[2] + " / in parseFloat: " + Float.parseFloat(SeleniumVerArray[2])});

      // 1. Major
      if ((Float.parseFloat(SeleniumVerArray[0]) < Float.parseFloat(minSeleniumArray[0]))
      // 2. Minor
          || ((Float.parseFloat(SeleniumVerArray[0]) == Float.parseFloat(minSeleniumArray[0]))
              && (Float.parseFloat(SeleniumVerArray[1]) < Float.parseFloat(minSeleniumArray[1])))
          // 3. Revision
          || ((Float.parseFloat(SeleniumVerArray[0]) == Float.parseFloat(minSeleniumArray[0]))
              && (Float.parseFloat(SeleniumVerArray[1]) == Float.parseFloat(minSeleniumArray[1]))
              && (Float.parseFloat(SeleniumVerArray[2]) < Float.parseFloat(minSeleniumArray[2])))) {
        // Fails at the first part that is smaller while all earlier parts are equal. For example,
        // minimum 3.141.59 against 3.14.0 has equal majors and 14 < 141, so it is too low.
        isSelfException = true;
        throw new Exception("Fehler: Selenium-Version zu niedrig. Mindestens Version " + minSeleniumVer
            + " wird benötigt. (Ihre Version ist " + seleniumVer + ")");
      }

      externalProgressMonitorLog.invoke(externalProgressMonitorLog,
          new Object[]{"OK: Selenium-Version " + seleniumVer + " installiert und aktiv"});
      externalAppLoggerInfo.invoke(externalAppLoggerInfo,
          new Object[]{LogIdent + "OK: Selenium-Version " + seleniumVer + " installiert und aktiv"});

    } catch (Exception ex) {
      // Throw what we throwable
      if (isSelfException) {
        // Only deliberate errors reach this branch, and they keep only their message.
        throw new Exception(ex.getMessage());
      }
      throw new Exception("(SeleniumVersion): " + ExceptionUtils.getStackTrace(ex));
    }
  }

}
