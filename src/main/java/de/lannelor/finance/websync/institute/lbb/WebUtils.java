/*
 * Helper for the VISA card portals whose display names read Landesbank Berlin. It maps the card
 * type string ("Amazon", "LBB" or "ADAC") to an internal name, a display name, a log prefix, a
 * logo file and a base URL. It also checks a Selenium page for errors:
 * checkSeleniumResponseHasError first looks for the maintenance notice, and if it finds it, shows
 * the bank's text in a warning dialog and aborts. Otherwise it fills the two static selector and
 * exclusion arrays and hands them, with the mapped name, prefix and logo, to the shared
 * SeleniumUtils check.
 */
package de.lannelor.finance.websync.institute.lbb;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * 
 * Hilfsklasse zum Suchen nach Elementen in den Antwortseiten
 * 
 */
public class WebUtils {
	
    /**
     * Matches a cookie-banner div only if no ancestor div is hidden by the hidden attribute or by
     * an inline display:none style; both the spaced and unspaced spellings are listed because
     * contains() compares the style text literally.
     */
    static String COOKIE_DETECT_PATH = "//div[contains(@class,'cookie-banner') and not(ancestor::div[contains(@style,'display:none')]) and not(ancestor::div[@hidden]) and not(ancestor::div[contains(@style,'display: none')])]";
    /**
     * Uses the same visibility filter as the detect path, narrowed to a button inside the visible
     * banner whose class attribute contains the literal text 'button primary', so those two
     * classes must stand next to each other in that order.
     */
    static String COOKIE_ACCEPT_PATH = "//div[contains(@class,'cookie-banner') and not(ancestor::div[contains(@style,'display:none')]) and not(ancestor::div[@hidden]) and not(ancestor::div[contains(@style,'display: none')])]//button[contains(@class,'button primary')]";
    
	static String LOADER_EXCLUSIONS = "DummyLoaderExclution";
	static String LOADER_CATCHSTRING = "spinner";	
	static String LOADER_PATH = "//span[@class='spinner']";
	static String LOADER_TEXT = "DummyLoaderText";
	
	/**
	 * Strings for searching through selenium response page
	 * They will be filled useing setSerchStrings()
	 * 
	 * xpath Strings, important: starting with "//"
	 */
	protected static String[] xpathSearchString = new String[2];

	/**
	 * Strings that contain exceptions for serching through selenium response page
	 * They will be filled useing setSerchExclusionStrings()
	 * 
	 * @see #xpathSearchString
	 */
	protected static String[] xpathSearchStringExclusion = new String[2];	
	
	/**
	 * Sets the search strings for checkSeleniumResponseHasError
	 */
	protected static void setSerchStrings(){
		xpathSearchString[0] 	= ("//mat-error");
		xpathSearchString[1] 	= ("//ngb-alert");
	}
	
	/**
	 * Sets the exception strings for checkSeleniumResponseHasError
	 */
	protected static void setSerchExclusionStrings(){

		// These are plain message texts, not XPath; the shared check receives them as exclusions
		// next to the two selectors.
		xpathSearchStringExclusion[0] 	= ("die von Ihnen eingegebenen Suchkriterien konnte keine Transaktion gefunden werden");
		xpathSearchStringExclusion[1] 	= ("Bitte versuchen Sie die Seite neu zu laden.");
		
	}	
	
    public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, String bankArt, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
        // getMethod throws before any page check if a class lacks a public debug(String) or
        // warn(String,String); invoke is given the Method object as receiver, which reflection
        // ignores only for static methods.
        Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		String getLogMethod = "[checkSeleniumResponseHasError] ";
        
        // Both phrases must be present; the second is matched only up to "Verf", so the umlaut
        // that follows is never compared. A hit needs the maintenance-message div, otherwise
        // findElement throws instead of the dialog appearing.
        if (responsePageAsString.contains("Wir arbeiten f\u00fcr Sie") && responsePageAsString.contains("Zurzeit steht Ihnen das Online-Banking leider nicht zur Verf")) {
            String formWarnText = StringCharUtils.formMessageText(getLogIdent(bankArt), seleniumWebDriver
                    .findElement(By.xpath("//div[@id='maintenance-message']"))
                    .getText(), externalLogger);
            LogDebug.invoke(LogDebug, getLogIdent(bankArt) + getLogMethod + "errorText: " + formWarnText);
            DialogWarn.invoke(DialogWarn, "Meldung der " + getLongName(bankArt) + ":\n\n\n" + formWarnText, getLogoPath(bankArt));
            throw new Exception("Webseite ist im Moment nicht verf\u00fcgbar, vermutlich aufgrund von Wartungsarbeiten. Meldung der Bank wurde angezeigt");
        }

        // Standard-Check z.B. auf Sitzungsende
        try {
        	setSerchStrings();
        	setSerchExclusionStrings();
            SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, getLogIdent(bankArt), getLongName(bankArt), getLogoPath(bankArt), xpathSearchString, xpathSearchStringExclusion,  externalLogger, externalProgressMonitor, externalDialogInterface);
        } catch (Exception error) {
            // Only the message is carried on; the original exception type and stack trace are
            // dropped.
            throw new Exception(error.getMessage());
        }
    }
    
    /**
     * Ermittelt den Kontoanbieter (fuer Internverwendung)
     * 
     * @return kontoanbieter
     */
    public static String getShortName(String bankArt) throws Exception{
        // The lookup is exact and case-sensitive, so "lbb" is rejected. An unknown value is thrown
        // inside the try and rewrapped by the catch, e.g. "DKB" yields "Setzen der Ident-Variable
        // 'shortName' fehlerhaft: Unbekannten Kontoanbieter angegeben"; the four mappers below use
        // the same scheme.
        String shortName = null;

        try {
            if (bankArt.equals("Amazon")) {
            	shortName = "Amazon-VISA";
            }else if (bankArt.equals("LBB")) {
            	shortName = "LBB-VISA";
            }else if (bankArt.equals("ADAC")) {
            	shortName = "ADAC-VISA";
            }else {
                throw new Exception("Unbekannten Kontoanbieter angegeben");
            }            
        	return shortName;
        }catch (Exception logerror){
            throw new Exception("Setzen der Ident-Variable 'shortName' fehlerhaft: " + logerror.getMessage());
        }        
    }    
    
    /**
     * Ermittelt den Kontoanbieter (fuer Anzeige bei Fehlermeldungen)
     * 
     * @return kontoanbieter
     */
    public static String getLongName(String bankArt) throws Exception{
        String longName = null;

        try {
            if (bankArt.equals("Amazon")) {
            	longName = "Landesbank Berlin (Amazon-VISA)";
            }else if (bankArt.equals("LBB")) {
            	longName = "Landesbank Berlin (VISA)";
            }else if (bankArt.equals("ADAC")) {
            	longName = "Landesbank Berlin (ADAC-VISA)";
            }else {
                throw new Exception("Unbekannten Kontoanbieter angegeben");
            }            
        	return longName;
        }catch (Exception logerror){
            throw new Exception("Setzen der Ident-Variable 'longName' fehlerhaft: " + logerror.getMessage());
        }        
    }
    
    /**
     * Ermittelt den Logidentifier fuer Loggingzwecke
     * 
     * @return logIdent
     */
    public static String getLogIdent(String bankArt) throws Exception{
        // The trailing space lets callers append a method tag directly, as
        // checkSeleniumResponseHasError does with "[checkSeleniumResponseHasError] ".
        String logIdent = null;

        try {
            if (bankArt.equals("Amazon")) {
            	logIdent = "[WebSync:Amazon-VISA] ";
            }else if (bankArt.equals("LBB")) {
            	logIdent = "[WebSync:LBB-VISA] ";
            }else if (bankArt.equals("ADAC")) {
            	logIdent = "[WebSync:ADAC-VISA] ";
            }else {
                throw new Exception("Unbekannten Kontoanbieter angegeben");
            }            
        	return logIdent;
        }catch (Exception logerror){
            throw new Exception("Setzen der Ident-Variable 'logIdent' fehlerhaft: " + logerror.getMessage());
        }        
    }       

    /**
     * Ermittelt den Logo-Pfad fuer Logging-Zwecke
     * 
     * @return logoPath
     */
    public static String getLogoPath(String bankArt) throws Exception{
        String logoPath = null;

        try {
            if (bankArt.equals("Amazon")) {
            	logoPath = "institutlogo-amazonvisa.png";
            }else if (bankArt.equals("LBB")) {
            	logoPath = "institutlogo-lbbvisa.png";
			}else if (bankArt.equals("ADAC")) {
				logoPath = "institutlogo-adacvisa.png";
            }else {
                throw new Exception("Unbekannten Kontoanbieter angegeben");
            }            
        	return logoPath;
        }catch (Exception logerror){
            throw new Exception("Setzen der Ident-Variable 'logoPath' fehlerhaft: " + logerror.getMessage());
        }        
    }  
    
    /**
     * Ermittelt den Basis-URL fuer die Webseite bei Kontoanlegung
     * 
     * @return loginURL
     */
    public static String getMainURL(String bankArt) throws Exception{
        // Returns the host root without a trailing slash; failures here are reported under the
        // name 'loginURL'.
        String logoPath = null;

        try {
            if (bankArt.equals("Amazon")) {
            	logoPath = "https://amazon.lbb.de";
            }else if (bankArt.equals("LBB")) {
            	logoPath = "https://kkb.lbb.de";
			}else if (bankArt.equals("ADAC")) {
				logoPath = "https://adac.lbb.de";
            }else {
                throw new Exception("Unbekannten Kontoanbieter angegeben");
            }            
        	return logoPath;
        }catch (Exception logerror){
            throw new Exception("Setzen der Ident-Variable 'loginURL' fehlerhaft: " + logerror.getMessage());
        }        
    }    
        
}
