package de.lannelor.finance.websync.institute.mercedesbenzbank;

import java.util.ArrayList;

/**
 * <h1>Aufgabe der Klasse</h1>
 * 
 * In dieser Klasse erfolgt die Definition von statischen und dynamischen Optionen,
 * welche für das Bankinstitut gesetzt werden müssen
 */

public class InstitutOptions {

	// optionen
	public static final String SHORT_NAME = "MercedesBenz";
	public static final String LONG_NAME = "Mercedes-Benz Bank AG";
	/**
	 * WebAuth builds the identical prefix inline from SHORT_NAME, so a new SHORT_NAME changes
	 * both.
	 */
	public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";
	public static final String BLZ = "60030000";
	public static final String KONTONUMMER = "";
	public static final String IBAN = "";
	public static final String BIC = "MEBEDE6SDCB";
	/**
	 * Minimum and maximum are equal, so five is the only length within the range.
	 */
	public static final int MIN_PASS_LENGTH = 5, MAX_PASS_LENGTH = 5;
	public static final String INSTITUT_CHARACTERISTICS = "";
	/**
	 * 4 × 365 × 24 × 60 × 60 × 1000 = 126,144,000,000 ms, about four years. The leading 4L keeps
	 * the product in long, because 365 days in ms alone already exceed Integer.MAX_VALUE.
	 */
	public static final long MAX_DATASYNC_TIME = 4L * 365 * 24 * 60 * 60 * 1000;

	// URLs, die für das Abrufen notwendig sind
	public static final String LOGIN_URL = "https://www.mercedes-benz-bank.de/intrade/cms/TAOB_Gesamtobligo.html";
	public static final String LOGOUT_URL = "https://www.mercedes-benz-bank.de/intrade/logout";

	// Excluded/NeededEngines
	public static final String neededEngines = "htmlunit";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	public static final String LOGO_PATH = "institutlogo-mercedesbenzbank.png";
	public static final String AD_URL = "http://www.mercedesbenzbank.de";
	//
	// SACHKONTO-SPEZIFISCHE OPTIONEN
	//
	// Nutzername
	public static final String USERNAME_NOTE = "Ihr Kundennummer bei der Bank";
	// Kontonummern, die so bzw. diese Anzahl in der UI zur Auswahl gestellt werden sollen/müssen
	public static final String ACCOUNTNR_NOTE = "Die Kontonummer des abzurufenden Kontos";
	/**
	 * Each double-brace list is an empty anonymous ArrayList subclass. final fixes only the
	 * reference; the contents stay modifiable.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{}};
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {{}};
	// Unterkontonummer notwendig
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final String SUBACCOUNTNR_NOTE = "";
	/**
	 * Not final, so this reference can also be replaced.
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{}};

	// Kreditkartennummer notwendig
	public static final boolean NEED_CREDITCARDNR = false;
	// --------------------------------------------------------------------------------
	// Kontotypen, die so bzw. diese Anzahl in der UI zur Auswahl gestellt werden
	// sollen/müssen
	public static final String ACCOUNTTYPE1 = "Tagesgeldkonto";
	public static final String ACCOUNTTYPE2 = "";
	// --------------------------------------------------------------------------------
	// Liste mit definierten/fixen zusätzlichen Attributen
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {{}};
	public static final String EXTRAATTRIBUTES_NOTE = "";

}
