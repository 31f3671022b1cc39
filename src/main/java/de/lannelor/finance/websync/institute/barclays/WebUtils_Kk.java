package de.lannelor.finance.websync.institute.barclays;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;

import org.openqa.selenium.WebDriver;

/**
 * Error checks for pages loaded through Selenium. The first matching check shows a dialog and
 * throws, so checks further down do not run for that page.
 */
public class WebUtils_Kk {

	/**
	 * nur für Selenium:<br>
	 * xpath-Ausdruck, nach dem der WebDriver suchen soll
	 */
	static String COOKIE_DETECT_PATH = "//div[@id='bcConsentOverlay' and not(contains(@style,'display: none;'))]";
	/**
	 * nur für Selenium:<br>
	 * xpath-Ausdruck, um den Speicherbutton für den Cookie-Dialog zu finden
	 */
	static String COOKIE_ACCEPT_PATH = "//button[@id='bcConsentAnnehmen']";
	/**
	 * nur für Selenium:<br>
	 * Suchtext, nach dem in der Initial-Seite gesucht werden soll um den Lade-Indikator zu erkennen; wird im XML 1:1 so gesucht
	 */
	static String LOADER_CATCHSTRING = "spinner-loading-overlay show";
	/**
	 * nur für Selenium:<br>
	 * xpath-Ausdruck, um ggf. Ausnahmen für catchString zu finden; wenn hier etwas gefunden wird, dann wird der Lade-Prozess ignoriert
	 */
	static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
	/**
	 * nur für Selenium:<br>
	 * xpath-Ausdruck, nach dem der WebDriver suchen soll, um den Lade-Indikator zu erkennen
	 */
	static String LOADER_PATH = "//div[@class='"+LOADER_CATCHSTRING+"']";
	/**
	 * nur für Selenium:<br>
	 * String, der als Anzeigetext für die Fortschrittsanzeige verwendet wird
	 */
	static String LOADER_TEXT = "DummyLoaderText";
	
	
	/**
	 * Static one-element arrays shared by all calls. They are refilled by the two setters before
	 * each generic check and handed to SeleniumUtils.
	 */
	protected static String[] xpathSearchString = new String[1];
	protected static String[] xpathSearchStringExclusion = new String[1];
	
	protected static void setSerchStrings() {
		// Takes the first alert div that is not alert-info and not hidden. Hidden means an inline
		// style containing the literal 'display: none;'; other spellings of that style are not
		// excluded.
		xpathSearchString[0] = "(//div[contains(@class,'alert') and not(contains(@class,'alert-info')) and not(contains(@style,'display: none;'))])[1]";
	}
	protected static void setSerchExclusionStrings() {
		// The exclusion entry is the literal string "Dummy".
		xpathSearchStringExclusion[0] = "Dummy";
	}
	
	/**
	 * 
	 * @param responsePageAsString
	 * @param seleniumWebDriver
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @throws Exception
	 */
	public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// Out-Source der Dialoge
		Method DialogError = externalDialogInterface.getMethod("error", String.class, String.class);

		// Globale Variablen
		String logIdent = "[WebSync:Barclays] ";
		String longName = "Barclays Bank Ireland PLC Hamburg";
		String errorMessage = null;

		// Barclays-PIN-Änderung erforderlich?
		if( responsePageAsString.contains("PIN ändern")) {
			// Hinweis-Dialog anzeigen
			errorMessage = "Es ist notwendig dass Sie Ihre Zugangs-PIN ändern. \n\nBitte melden Sie sich im Online-Baning an und folgen dort den Anweisungen.";
			// The user sees the full text in the dialog; the exception carries the shortened text
			// from shrinkString.
			DialogError.invoke(DialogError, "Fehlermeldung der "+longName+":\n\n\n" + errorMessage, "institutlogo-barclaysvisa.png");
			// Fehler anzeigen
			errorMessage = StringCharUtils.shrinkString(errorMessage);
			throw new Exception (errorMessage);
		}

		// DKB-PIN/Passwort "vergessen"
		if( seleniumWebDriver.getCurrentUrl().contains("RequestPin.xhtml")) {
			// Hinweis-Dialog anzeigen
			errorMessage = "Sie haben Ihr/e PIN/Passwort vergessen und können sich nicht mehr im Banking anmelden? Geben Sie hier Ihren Anmeldenamen an und beantworten die Verifizierungsfragen.\n\nUnter der Website\nhttps://www.dkb.de/Welcome/content/RequestPin.xhtml\nkönnen Sie ein neues Passwort anfordern.\n\nDurch das Absenden des Auftrags wird Ihr Zugang zum Banking sofort gesperrt und ein Start-Passwort zur einmaligen Anmeldung generiert.";
			DialogError.invoke(DialogError, "Hinweis-Frage der "+longName+":\n\n\nPasswort vergessen\n\n"+errorMessage, "institutlogo-barclaysvisa.png");
			// Fehler anzeigen
			errorMessage = StringCharUtils.shrinkString(errorMessage);
			throw new Exception (errorMessage);
		}
		
		// Either phrase alone counts as a locked account.
		if( responsePageAsString.contains("Online-Sperre aufheben") || (responsePageAsString.contains("PIN-Sperre aufheben")) ) {
			errorMessage = "Ihr Zugang zum Online-Banking ist gesperrt. \n\nFür die Freischaltung melden Sie sich im Online-Banking an und folgen dort den Anweisungen.";
			DialogError.invoke(DialogError, "Fehlermeldung der "+longName+":\n\n\n" + errorMessage, "institutlogo-barclaysvisa.png");
			// Fehler anzeigen
			errorMessage = StringCharUtils.shrinkString(errorMessage);
			throw new Exception (errorMessage);
		}
		
		// Both the page id and the headline must be present before the page counts as maintenance.
		if (responsePageAsString.contains("id=\"wartungsSeite\"") && responsePageAsString.contains("Geplante Wartungsarbeiten")){
			errorMessage = "Geplante Wartungsarbeiten\n\nManchmal muss man auch in der digitalen Welt manuell Hand anlegen.\n\nDie Webseite steht aufgrund von Wartungsarbeiten aktuell nicht zur Verfügung. Wir bitten um Ihr Verständnis.";
			DialogError.invoke(DialogError, "Fehlermeldung der "+longName+":\n\n\n" + errorMessage, "institutlogo-barclaysvisa.png");
			// Fehler anzeigen
			errorMessage = StringCharUtils.shrinkString(errorMessage);
			throw new Exception (errorMessage);
		}
		
		try {
			setSerchStrings();
			setSerchExclusionStrings();
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, "institutlogo-barclaysvisa.png", xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
		} catch (Exception error) {
			// Rethrows with the message only; the original stack trace is dropped.
			throw new Exception (error.getMessage());
		}
		return;
	}
}
