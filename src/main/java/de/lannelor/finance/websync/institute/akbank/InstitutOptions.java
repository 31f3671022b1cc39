package de.lannelor.finance.websync.institute.akbank;

import java.util.ArrayList;

/**
 * 
 * Diese Klasse enthält einige Konstanten, die im Hauptprogramm benötigt werden,
 * um die Funktionen der Bank anzusteuern. Die Werte sind daher, wenn gefordert,
 * den Angaben der Hausbank anzupassen.
 */
public class InstitutOptions {
	/**
	 * Bankinstituts-ShortName (StringSchlüssel für IBAN Konten) - muss gefüllt
	 * werden.
	 */
	public final static String SHORT_NAME = "AKBank";

	/** Bankinstituts-LongName - muss gefüllt werden. */
	public final static String LONG_NAME = "AKBANK AG";
	
	/** Logidentifizierer - muss gefüllt werden. */
	public final static String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";

	/**
	 * Bankinstituts-Bankleitzahl (wird für Kontoeröffnung benötigt)
	 */
	public final static String BLZ = "50010200";

	/** Eigene Kontonummer (wird für Kontoeröffnung benötigt). */
	public final static String KONTONUMMER = "";
	
	/** Eigene Iban Nummer (combined banklimts und accountNr) */
	public final static String IBAN = "";

	/** Bankinstituts-BiC (wird für Kontoeröffnung benötigt) - muss gefüllt werden. */
	public final static String BIC = "AKBKDEFFXXX";

	/** Mindest Passwortlänge als int - muss gefüllt werden. */
	public final static int MIN_PASS_LENGTH = 6;

	/** Maximale Passwortlänge als int - muss gefüllt werden. */
	public final static int MAX_PASS_LENGTH = 6;

	/** LIST: (default nein) enthält, spezifische Angaben zum Institut */
	public final static String INSTITUT_CHARACTERISTICS = "inclInterBalace";
	
	/**
	 * Abrufzeitraum zum syncronisieren als long (wie lange liegt der erste
	 * Abruf zurück)-muss gefüllt werden.
	 */
	public final static long MAX_DATASYNC_TIME = 60l * 60l * 24l * 727l * 1000l;

	/** Hauptseite des Bankinstituts - muss gefüllt werden. */
	public final static String URL = "https://www.akbank.de/";

	/** Login Url des Bankinstituts - muss gefüllt werden. */
	public final static String LOGIN_URL = "https://myonline.akbank.de/";
	
	/**
	 * STRING (if you need more put them concatenated with comma between) : Maven
	 * PomLibs name-tags (what is needed)
	 */
	public final static String neededEngines = "selenium,poi";

	/**
	 * optional banks blocked (actual unworkable) engines, set universal/module name
	 * as prefix; engine keys to block (string need engines concatenated with comma)
	 */
	public final static String excludeSeleniumOn = "";
	/**
	 * Like excludeSeleniumOn above, each of these fields takes engine keys joined by commas, with
	 * the universal or module name as a prefix. There is one field per engine, and they are all
	 * public static final, so changing a value means editing this class.
	 */
	public final static String excludeHTMLUnitOn = "";
	public final static String excludePhantomJsOn = "";
	public final static String excludePDFBoxOn = "";
	/**
	 * POI is named in neededEngines, so any key entered here blocks an engine that this bank's
	 * setup lists as needed.
	 */
	public final static String excludePOIOn = "";
	public final static String excludeBrowserUpProxyOn = "";

	/** LOGO_PATH einpflegen für UI Anzeigen - muss gefüllt werden. */
	public final static String LOGO_PATH = "institutlogo-akbank.png";
	
	/** WebAding: Hauptseite der Bank */
	public final static String AD_URL = "https://www.akbank.de";

	/** Hinweis zur Username (Login ID). */
	public final static String USERNAME_NOTE = "Ihre Benutzer-ID für den Login auf der Webseite des Online-Banking (haben Sie per Post erhalten)";

	/** Hinweis zur Kontonummer. */
	public final static String ACCOUNTNR_NOTE = "Die Kontonummer des abzurufenden Kontos";
	
	/** LIST: (default leer) enthält, wenn nicht leer, eine Liste mit erlaubbaren Kontonummern */
	public final static ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {
	};

	/** LIST: (default leer) enthält, wenn nicht leer, eine Liste mit erlaubbaren Banknummern */
	public final static ArrayList<String> BANKNR_LIST = new ArrayList<String>() {
	};

	/**
	 * (falls benötigt) (default nein) fordert ein Parameter Unterkontonummer zum
	 * eingeben
	 */
	public final static boolean NEED_SUBACCOUNTNR = false;

	/** Zusätzlicher Hinweis. */
	public final static String SUBACCOUNTNR_NOTE = "Geben Sie das zu bedienende Unterkonto an";
	
	/** LIST: (default leer) enthält, wenn nicht leer, eine Liste mit erlaubbaren Unterkontennummern */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {
	};

	/** (default nein) fordert ein Parameter Kredikartennummer zum eingeben. */
	public final static boolean NEED_CREDITCARDNR = false;

	/** Kontotyp 1 für das Bank Konto. */
	public final static String ACCOUNTTYPE1 = "Tagesgeldkonto";

	/** Kontotyp 2 für das Bank Konto. */
	public final static String ACCOUNTTYPE2 = "";
	
	/**
	 * (optional) LIST: (default leer) enthält, wenn nicht leer, eine Liste mit
	 * erlaubbaren Parameter benötigt werden zum Abrufen(boolean need default nein),
	 * <br>
	 * als String index: Parametertyp (in GUI einzuhängen); String name: Angemessener
	 * Name <br>
	 * Types: NUMBER_PARAM(money transfer also extra), NUMBERS_PARAM(also set extra),
	 * TEXT_PARAM);
	 */
	public final static ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {
	};


	/** (optional) fordert ein Aufklärender Hinweis zum Parameter extra an. */
	public final static String EXTRAATTRIBUTES_NOTE = "";

	/** (optional) Transaktions-Url gehört zu dem Bankinstitut. */
	public final static String TRANSACTIONS_URL = null;
	
	/** (optional) Logout-Url gehört zu dem Bankinstitut. */
	public final static String LOGOUT_URL = null;
	
	/** (optional) CSV-Export-Url gehört zu dem Bankinstitut. */
	public final static String CSV_URL = null;
}
