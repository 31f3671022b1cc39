package de.lannelor.finance.websync.institute.onvistabank;

import java.util.ArrayList;

/**
 * Static per-institute settings read by the WebSync code. Fields that are not final can be
 * reassigned at runtime; all others are constants.
 */
public class InstitutOptions
{
	// Allgemeine/Grundlegende Optionen
	// - Wichtig: SHORT_NAME sollte dem Klassen-Namen der Institute-Klasse entsprechen und nur Kleinbuchstaben enthalten !
	public static final String SHORT_NAME="onvista";
	public static final String LONG_NAME="onvista bank";
	/**
	 * Prefix for every log line, which evaluates to "[WebSync:onvista] ". It is built from
	 * SHORT_NAME, so renaming SHORT_NAME changes every log prefix.
	 */
	public static final String LOGIDENT="[WebSync:"+SHORT_NAME+"] ";

	public static final String BLZ="51410800";
	public static final String KONTONUMMER="";
	public static final String IBAN="";
	public static final String BIC="BOURDEFFXXX";
	public static final int MIN_PASS_LENGTH=6;
	public static final int MAX_PASS_LENGTH=99;

	// Institut-Spezifische Merkmale bzgl. der Kontoverwaltung
	public static final String INSTITUT_CHARACTERISTICS="";
	// Institut-spezifische Zeitspanne, welche beim Datenabgleich abgefragt werden kann und Datenübertragung mit Institut tatsächlich möglich ist
	public static final long MAX_DATASYNC_TIME=1000L*60*60*24*727;

	// Ggf. aktuelle Pfade: Login + Accounts Detail
	public static final String LOGIN_URL="https://webtrading.onvista-bank.de/login";
	/**
	 * These URLs are not final, so they can be set at runtime. Both start empty.
	 */
	public static String ACCOUNT_URL="";
	public static String ACCOUNTS_DETAIL_URL="";

	// Benötigte Web-Treiber
	// Info: Bei 'neededEngines' für die richtigen Schnittstellen z.B. 'selenium' setzen, dazu bei den 'exclude'-Optionen ggf. Exceptions machen
	public static final String neededEngines="selenium";
	// keine hier sinnvolle Ausnahmen bei den 'exclude'-Optionen
	public static final String excludeSeleniumOn="";
	public static final String excludeHTMLUnitOn="";
	public static final String excludePhantomJsOn="";
	public static final String excludePDFBoxOn="";
	public static final String excludePOIOn="";
	public static final String excludeBrowserUpProxyOn="";


	// Meta-Daten für User-Interface
	public static final String LOGO_PATH="institutlogo-onvistabank.png";
	public static final String AD_URL="https://www.onvista-bank.de/";
	// - Eingabe-Fenster Text-Angaben
	public static final String USERNAME_NOTE="Ihre Benutzerkennung die Sie auf der Hompage des Online-Banking angeben.";
	public static final String ACCOUNTNR_NOTE="Die Kontonummer des abzurufenden Kontos. Im Online-Banking unter der Kontenübersicht (Die letzten 10 Stellen der IBAN)";
	/**
	 * Each list here is an empty anonymous ArrayList subclass. A final reference still allows
	 * entries to be added to the list itself.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST=new ArrayList<String>() {};
	// Optional: LISTE VON BANK(NUMMERN), FÜR WELCHE DIE KONTONUMMER NICHT RELEVANT IST
	public static final ArrayList<String> BANKNR_LIST=new ArrayList<String>()  {};
	public static final boolean NEED_SUBACCOUNTNR=false;
	public static final String SUBACCOUNTNR_NOTE="Geben Sie das zu bedienende Unterkonto an";
	/**
	 * Unlike the other lists, this reference is not final and can be replaced.
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST=new ArrayList<String>()  {};
	public static final boolean NEED_CREDITCARDNR=false;
	public static final String ACCOUNTTYPE1="Anlagekonto";
	public static final String ACCOUNTTYPE2="";
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST=new ArrayList<String>()  {};
	public static final String EXTRAATTRIBUTES_NOTE="";

}
