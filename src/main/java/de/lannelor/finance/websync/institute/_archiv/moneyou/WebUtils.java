package de.lannelor.finance.websync.institute._archiv.moneyou;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;

import org.htmlunit.Page;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Technische Helferlein für das Institut MoneYou
 * 
 */
public class WebUtils {

    /** Array mit Html-Tag(s), die auf Meldungen seitens der Webseite des Instituts verweisen */
    protected static String[] xpathSearchString = new String[1];

    /** Array mit Texten, die als Ausschlusskriterien für Meldungen auf der Webseite des Instituts dienen */
    protected static String[] xpathSearchStringExclusion = new String[2];

    /**
     * Liest gewünschte HTML-Tags mit potentiellen Meldungen in xpathSearchString ein
     *
     */
    protected static void setSerchStrings() {
        // Matches any div whose class attribute contains either substring, so longer class names
        // also match.
        xpathSearchString[0] = "//div[contains(@class,'validation-summary-errors') or contains(@class,'alert')]";
    }

    /**
     * Liest gewünschte Strings als Ausschlusskriterien für eine Meldungen in xpathSearchStringExclusion ein
     *
     */
    protected static void setSerchExclusionStrings() {
        // Page messages containing these texts are excluded from being reported as errors.
        xpathSearchStringExclusion[0] = "Hier können Sie sich Ihre Kontoumsätze anzeigen lassen";
        xpathSearchStringExclusion[1] = "Es wurden keine Daten gefunden";
    }

    /**
     * Prüft Selenium-Webseiten-Response auf Fehler(nachrichten) seitens des Instituts
     * 
     * @param responsePageAsString - HTML-Response der abgefragten Webseite des Instituts (unformatiert)
     * @param seleniumWebDriver - Die verwendete seleniumWebDriver Instanz
     * @param externalLogger - Für nötige Ausgaben übergebenes Logger-Objekt
     * @param externalProgressMonitor - Für nötige Ausgaben übergebenes ProgressMonitor-Objekt
     * @param externalDialogInterface - Für nötige Ausgaben übergebenes DialogInterface-Objekt
     * @throws Exception - bei einer erkannten Meldung des Instituts oder einem Fehler der Prüfung
     *
     */
    public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
        // Resolved before any check, so a logger class without debug(String) fails every call with
        // NoSuchMethodException.
        Method LogDebug     = externalLogger.getMethod("debug",         new Class[] { String.class });
        Method DialogWarn   = externalDialogInterface.getMethod("warn", new Class[] { String.class,String.class });

        String logIdent = "[WebSync:MoneYou] ";
        String longName = "MoneYou (ABN AMRO Bank)";
        String getLogMethod = "[checkSeleniumResponseHasError] ";

        // These notices are checked before the generic xpath check and end with a throw, so the
        // generic check never runs for them.
        if (responsePageAsString.contains("aus gesetzlichen Gründen") || responsePageAsString.contains("persönlichen Daten auf Aktualität zu überprüfen")) {

            // findElement throws if the page header paragraph is missing, even though the page
            // text matched.
            String formText = StringCharUtils.formMessageText(logIdent, seleniumWebDriver.findElement(By.xpath("//div[@class='myPageheader']//p")).getText(), externalLogger);

            // The first invoke argument is ignored only if debug is static.
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "errorText: " + formText);
            DialogWarn.invoke(DialogWarn, "Meldung der "+longName+":\n\n\n" + formText
                    + "\n\nBitte melden Sie sich am Online-Banking unter\n"
                    + "https://www.moneyou.de/personalpage/login"
                    + "\nan und bestätigen Sie diese Meldung(en).",
                    "institutlogo-moneyou.png"
              );

            throw new Exception(formText.trim());

        } else if (responsePageAsString.contains("SEHR GEEHRTE KUNDEN")) {
            int MsgIDXstartMain = responsePageAsString.indexOf("SEHR GEEHRTE KUNDEN");
            // The +2 skips the two characters of the closing quote and '>' that end the tag
            // holding the heading, so the message starts right after it.
            int MsgIDXstart     = responsePageAsString.indexOf("\">", MsgIDXstartMain) +2;
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "MsgIDXstart: " + MsgIDXstart);

            int MsgIDXend       = responsePageAsString.indexOf("</b>", MsgIDXstart);
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "MsgErrorIDXend: " + MsgIDXend);

            String errorText        = responsePageAsString.substring(MsgIDXstart, MsgIDXend);
            // The heading and its tags are put back in front, because the substring above begins
            // only after them.
            String formErrorText    = "SEHR GEEHRTE KUNDEN,</b><br><br>" + errorText;

            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "errorText: " + formErrorText);
            DialogWarn.invoke(DialogWarn, "Meldung der "+longName+":\n\n\n" + formErrorText,
                                          "institutlogo-moneyou.png"
                              );

            // The dialog shows the bank's own text, while the exception carries only this fixed
            // maintenance message.
            throw new Exception("Webseite ist im Moment nicht verfügbar, " +
                            "vermutlich aufgrund von Wartungsarbeiten. " +
                            "Meldung der Bank wurde angezeigt");
        }

        try {
            // The static arrays are refilled on every call and have fixed sizes of 1 and 2, so
            // adding another entry needs the array size raised first.
            setSerchStrings();
            setSerchExclusionStrings();

            SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, "institutlogo-moneyou.png",
                                                 xpathSearchString,
                                                 xpathSearchStringExclusion,
                                                 externalLogger, externalProgressMonitor, externalDialogInterface);
        } catch (Exception error) {
            // Only the message is kept, so callers always get a plain Exception.
            throw new Exception(error.getMessage());
        }
    }

    /**
     * Prüft HTMLUnit-Webseiten-Response auf Fehler(nachrichten) seitens des Instituts
     * 
     * @param pageResponse - HTML-Response der abgefragten Webseite des Instituts (unformatiert)
     * @param currentPage - Die aktuelle Webseite des HTMLUnit-Webclients
     * @param externalLogger - Für nötige Ausgaben übergebenes Logger-Objekt
     * @param externalDialogInterface - Für nötige Ausgaben übergebenes DialogInterface-Objekt
     * @throws Exception - bei einer erkannten Meldung des Instituts oder einem Fehler der Prüfung
     *
     */
    public static void checkHTMLUnitResponseHasError(String pageResponse, Page currentPage, Class<?> externalLogger, Class<?> externalDialogInterface) throws Exception {
        String logIdent = "[WebSync:MoneYou] ";
        String longName = "MoneYou (ABN AMRO Bank)";

        try {
            setSerchStrings();
            setSerchExclusionStrings();

            HTMLUnitUtils.checkHTMLUnitWebClientResponse(
                    pageResponse,
                    currentPage,
                    logIdent,
                    longName,
                    "institutlogo-moneyou.png",
                    xpathSearchString,
                    xpathSearchStringExclusion,
                    externalLogger,
                    externalDialogInterface);
        } catch (Exception error) {
            throw new Exception(error.getMessage());
        }
    }

}
