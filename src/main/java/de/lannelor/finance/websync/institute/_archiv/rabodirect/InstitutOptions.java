package de.lannelor.finance.websync.institute._archiv.rabodirect;

import java.util.ArrayList;

/**
 * Fixed institute settings as static fields. The lists are final references, but their contents
 * can still change, and FIXSUBACCOUNT_LIST can be reassigned. MAX_DATASYNC_TIME needs the long
 * literal: 5475 days is 473,040,000,000 ms, far beyond the int range.
 */
public class InstitutOptions
{
	/** Name des Instituts */
	public static final String SHORT_NAME = "RaboDirect";
	public static final String LONG_NAME = "RaboDirect Deutschland";
	/**
	 * The trailing space lets this tag be put directly in front of a log message, in the same form
	 * as the tag used for PSA Direktbank.
	 */
	public static final String LOGIDENT = "[WebSync:RaboDirect] ";
	/** BLZ des Instituts */
	public static final String BLZ = "50210212";
	/** Konto-Nummer des Instituts (i.d.R. 10 Ziffern - alte 10stellige Originalkontonummer) */
	public static final String KONTONUMMER = "";
	/** IBAN des Instituts (i.d.R. 22 Zeichen inkl. BLZ und "DE")*/
	public static final String IBAN = "";
	/** Bankleit-ID (i.d.R. 8 oder 11 Zeichen inkl. Ländercode "DE") */
	public static final String BIC = "RABODEFFDIR";
	/** Minimale und maximale Anmeldedaten-Längen */ 
	public static final int MIN_PASS_LENGTH = 8, MAX_PASS_LENGTH = 8;
	
	/** Besonderheiten des Instituts
	 * */
	public static final String INSTITUT_CHARACTERISTICS = "";
	
	/** Wie lange maximal abgefragt wird (in Millisekunden, 5475 Tage) */
	public static final long MAX_DATASYNC_TIME = 5475L * 24 * 60 * 60 * 1000;
	
	/** Adresse zum Login bei Operationen (welche Datenverkehr vom Institut weg oder zu diesem hin aufweisen). 
	 * */
	public final static String URL = "https://secure.rabodirect.de";
	/** Direktes Login-URL */
	public final static String LOGIN_URL = "https://www.rabodirect.de/mein-konto";
	/** Spezielle URL zum Abholen der Kontoübersicht mit Konten-Liste*/
	public final static String ACCOUNTS_URL = "https://www.rabodirect.de/mein-konto/AccountOverview";
	/** Benötigte WebOperation-Engines */
	public final static String neededEngines = "selenium";
	/** Ausgeschlossene Drivers */
	public final static String excludeSeleniumOn = "";
	/**
	 * Only selenium is listed in neededEngines. The exclusion entries for the other engines are
	 * kept per engine so every institute exposes the same set of fields.
	 */
	public final static String excludeHTMLUnitOn = "";
	public final static String excludePhantomJsOn = "";
	public final static String excludePDFBoxOn = "";
	public final static String excludePOIOn = "";
	public final static String excludeBrowserUpProxyOn = "";
	
	/** Logo-Datei für die Icon-Darstellung */
	public final static String LOGO_PATH = "institutlogo-rabodirect.png";
	
	/** Webseite des Instituts */
	public final static String AD_URL = "http://www.rabodirect.de";
	
	/** Demodisplay-Hinweis für den Benutzernamen */
	public static final String USERNAME_NOTE = "Ihre Benutzernummer (haben Sie per Post erhalten)";
	/** Demodisplay-Hinweis für die Kontonummer, wenn Liste der Konten über Eingabe der Kontonummer verfügbar */
	public static final String ACCOUNTNR_NOTE = "Die Kontonummer des abzurufenden Kontos";
	/** Feste Liste von Kontonummern */ 
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {};
	/** Wenn keine Liste vorhanden ist und eine Eingabe notwendig ist für Domain und Server */
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {};
	/** Ist für das Anzeigen der Konten die Eingabe der Unterkonteneigenschaft notwendig? (nur wenn FIXACCOUNTNR_LIST null/leer oder keine Liste vorhanden ist) */
	public static final boolean NEED_SUBACCOUNTNR = false;
	/** Demodisplay-Hinweis für die Unterkonteneigenschaft, wenn Liste der Konten über Eingabe der Unterkonteneigenschaft verfügbar ist */
	public static final String SUBACCOUNTNR_NOTE = "";
	/** Die Kennung des Unterkontos */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {};
	/** Ist für die Anmeldung die Angabe einer Kreditkartennummer notwendig? */
	public static final boolean NEED_CREDITCARDNR = false;
	
	/** Optional besondere Kontotypen des Institutes (/hinweise, welche Unterkonten/-arten verfügbar sind) */
	public static final String ACCOUNTTYPE1 = "Tagesgeldkonto";
	public static final String ACCOUNTTYPE2 = "";
	
	/** Benötigte Extra-Attribute als Namen */
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {};
	/** Hinweis für Extra-Attribute (optional) */
	public static final String EXTRAATTRIBUTES_NOTE = "";	
}
