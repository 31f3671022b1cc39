/*
 * Maps an account number to the matching options class and runs the page error check shared by
 * login and logout. Each getter compares the number with the two KONTONUMMER constants in a fixed
 * order and returns that class's field. For any other number it throws, with the field name added
 * to the message. The error check first refills two static xpath arrays, then hands them to
 * SeleniumUtils.checkWebDriverResponse together with labels from the getters.
 */
package de.lannelor.finance.websync.institute.bwbank;

import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import org.openqa.selenium.WebDriver;

public class WebUtils {

    /**
     * Static arrays shared by all callers and refilled on every check. Their sizes of 2 and 1
     * limit the indexes the setters may write.
     */
    protected static String[] xpathSearchString = new String[2];
    protected static String[] xpathSearchStringExclusion = new String[1];

    protected static void setSerchStrings() {
        // Matches list items inside an error message div.
        xpathSearchString[0] = "//div[@class='msgerror']//li";
        // Matches error labels whose text is not empty and that are not hidden by an inline
        // display: none style.
        xpathSearchString[1] = "//label[contains(@class,'error-message') and text()!='' and not(contains(@style,'display: none;'))]";
    }

    protected static void setSerchExclusionStrings() {
        xpathSearchStringExclusion[0] = "Dummy";
    }

    /**
     * Despite the parameter name blz, callers pass the account number, and the getters below need
     * exactly that. Any error found is rethrown with only its message, so the SeleniumUtils stack
     * trace is not kept.
     */
    public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, String blz, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
        //evtl. vorhandene Fehler erkennen
        try {
            // Called before every check, so the arrays are filled even on first use.
            setSerchStrings();
            setSerchExclusionStrings();
            SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, getLogIdent(blz), getLongName(blz), getLogoPath(blz), xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
        } catch (Exception error) {
            throw new Exception(error.getMessage());
        }
    }

    /**
     * For example, "0002785550" fails the first comparison and returns the second class's URL. An
     * empty or other number throws "Setzen der Ident-Variable 'loginURL' fehlerhaft: Unbekannte
     * Kontonummer angegeben". A null number makes equals throw, and that is wrapped the same way.
     */
    public static String getLoginURL(String thisKontonummer) throws Exception {
        String loginURL = null;
        try {
            if (thisKontonummer.equals(InstitutOptions_MercedesCard.KONTONUMMER)) {
                loginURL = InstitutOptions_MercedesCard.LOGIN_URL;
            } else if (thisKontonummer.equals(InstitutOptions_PAYBACKVisa.KONTONUMMER)) {
                loginURL = InstitutOptions_PAYBACKVisa.LOGIN_URL;
            } else {
                throw new Exception("Unbekannte Kontonummer angegeben");
            }
        } catch (Exception logerror) {
            // Also catches the unknown-number exception thrown just above, so the final message
            // carries both texts.
            throw new Exception("Setzen der Ident-Variable 'loginURL' fehlerhaft: " + logerror.getMessage());
        }
        return loginURL;
    }

    /**
     * Same lookup and error wrapping as getLoginURL, returning SHORT_NAME.
     */
    public static String getShortName(String thisKontonummer) throws Exception {
        String shortName = null;
        try {
            if (thisKontonummer.equals(InstitutOptions_MercedesCard.KONTONUMMER)) {
                shortName = InstitutOptions_MercedesCard.SHORT_NAME;
            } else if (thisKontonummer.equals(InstitutOptions_PAYBACKVisa.KONTONUMMER)) {
                shortName = InstitutOptions_PAYBACKVisa.SHORT_NAME;
            } else {
                throw new Exception("Unbekannte Kontonummer angegeben");
            }
        } catch (Exception logerror) {
            throw new Exception("Setzen der Ident-Variable 'shortName' fehlerhaft: " + logerror.getMessage());
        }
        return shortName;
    }

    /**
     * Same lookup as getLoginURL, returning LONG_NAME, which the error check and the logout
     * message use.
     */
    public static String getLongName(String thisKontonummer) throws Exception {
        String longName = null;
        try {
            if (thisKontonummer.equals(InstitutOptions_MercedesCard.KONTONUMMER)) {
                longName = InstitutOptions_MercedesCard.LONG_NAME;
            } else if (thisKontonummer.equals(InstitutOptions_PAYBACKVisa.KONTONUMMER)) {
                longName = InstitutOptions_PAYBACKVisa.LONG_NAME;
            } else {
                throw new Exception("Unbekannte Kontonummer angegeben");
            }
        } catch (Exception logerror) {
            throw new Exception("Setzen der Ident-Variable 'longName' fehlerhaft: " + logerror.getMessage());
        }
        return longName;
    }

    /**
     * Same lookup as getLoginURL, returning the log prefix that starts every WebAuth log line.
     */
    public static String getLogIdent(String thisKontonummer) throws Exception {
        String logIdent = null;
        try {
            if (thisKontonummer.equals(InstitutOptions_MercedesCard.KONTONUMMER)) {
                logIdent = InstitutOptions_MercedesCard.LOGIDENT;
            } else if (thisKontonummer.equals(InstitutOptions_PAYBACKVisa.KONTONUMMER)) {
                logIdent = InstitutOptions_PAYBACKVisa.LOGIDENT;
            } else {
                throw new Exception("Unbekannte Kontonummer angegeben");
            }
        } catch (Exception logerror) {
            throw new Exception("Setzen der Ident-Variable 'logIdent' fehlerhaft: " + logerror.getMessage());
        }
        return logIdent;
    }

    /**
     * Same lookup as getLoginURL, returning the logo file name passed to the error check.
     */
    public static String getLogoPath(String thisKontonummer) throws Exception {
        String logoPath = null;
        try {
            if (thisKontonummer.equals(InstitutOptions_MercedesCard.KONTONUMMER)) {
                logoPath = InstitutOptions_MercedesCard.LOGO_PATH;
            } else if (thisKontonummer.equals(InstitutOptions_PAYBACKVisa.KONTONUMMER)) {
                logoPath = InstitutOptions_PAYBACKVisa.LOGO_PATH;
            } else {
                throw new Exception("Unbekannte Kontonummer angegeben");
            }
        } catch (Exception logerror) {
            throw new Exception("Setzen der Ident-Variable 'logoPath' fehlerhaft: " + logerror.getMessage());
        }
        return logoPath;
    }

}
