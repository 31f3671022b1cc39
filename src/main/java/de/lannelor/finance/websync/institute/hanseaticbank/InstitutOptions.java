package de.lannelor.finance.websync.institute.hanseaticbank;

import java.util.ArrayList;

/**
 * Klasse zum Setzen von Institut-spezifischen Optionen und Attributen
 */
public class InstitutOptions {

    /**
     * Kurzbezeichnung/Name des Instituts
     */
    public final static String SHORT_NAME = "HanseaticBank";

    /**
     * Langbezeichnung des Instituts
     */
    public final static String LONG_NAME = "Hanseatic Bank";

    /**
     * Standard-Identifizierer in der Konsole und im Debug-Log
     */
    public final static String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";

    /**
     * Bankleitzahl (BLZ) - falls eine existiert
     */
    public final static String BLZ = "20120700";

    /**
     * Kontonummer (KONTONUMMER) - falls zum abrufenden Konto notwendig
     */
    public final static String KONTONUMMER = "";

    /**
     * IBAN-Nummer (IBAN) - falls eine existiert
     */
    public final static String IBAN = "";

    /**
     * BIC-Nummer (BIC) - falls eine existiert
     */
    public final static String BIC = "HSTBDEHHXXX";

    /**
     * minimale Länge des Online-Banking Passworts
     */
    public static final int MIN_PASS_LENGTH = 6;

    /**
     * maximale Länge des Online-Banking Passworts
     */
    public static final int MAX_PASS_LENGTH = 99;

    /**
     * Besondere Eigenheiten des Instituts
     */
    public final static String INSTITUT_CHARACTERISTICS = "";

    /**
     * maximaler Zeitraum (in Millisekunden) für die Synchronisation (727 Tage)
     */
    public static final long MAX_DATASYNC_TIME = 727L * 24 * 60 * 60 * 1000;

    /**
     * alternative LOGIN-URL der Website die für den Login verwendet werden soll
     */
    public final static String LOGIN_URL = "https://meine.hanseaticbank.de/de/register/sign-in";

    /**
     * alternative KONTO-URL der Website die für die Anzeige der Konten usw. verwendet werden soll
     */
    public static String ACCOUNT_URL = "https://meine.hanseaticbank.de/de/credit-card/account";

    /**
     * alternative ACCOUNTS-URL der Website die für die Anzeige der Konten und deren Umsätze verwendet werden soll
     */
    public static String ACCOUNTS_DETAIL_URL = "https://meine.hanseaticbank.de/de/credit-card/accounts-details";

    /**
     * alternative TRANSACTIONS-URL der Website für die Umsätze
     */
    public final static String TRANSACTIONS_URL = null;

    /**
     * alternative LOGOUT-URL der Website für Logout
     */
    public final static String LOGOUT_URL = null;

    /**
     * alternative CSV-URL der Website für den Download in CSV-Format
     */
    public final static String CSV_URL = null;

    /**
     * genutzte Browsermodule für den webDriver des Instituts
     * <p>Liste an genutzte Engines getrennt mit Leerzeichen</p>
     */
    public final static String neededEngines = "selenium";

    /**
     * Begrenzen der Nutzung eines Selenium-Module für den Institut-spezifischen ValueProvider
     */
    public final static String excludeSeleniumOn = "";

    /**
     * Begrenzen der Nutzung eines HTMLUnit-Module für den Institut-spezifischen ValueProvider
     */
    public final static String excludeHTMLUnitOn = "";

    /**
     * Begrenzen der Nutzung eines PhantomJs-Module für den Institut-spezifischen ValueProvider
     */
    public final static String excludePhantomJsOn = "";

    /**
     * Begrenzen der Nutzung eines PDFBox-Module für den Institut-spezifischen ValueProvider
     */
    public final static String excludePDFBoxOn = "";

    /**
     * Begrenzen der Nutzung eines POI-Module für den Institut-spezifischen ValueProvider
     */
    public final static String excludePOIOn = "";

    /**
     * Begrenzen der Nutzung eines BrowserUpProxy-Module für den Institut-spezifischen ValueProvider
     */
    public final static String excludeBrowserUpProxyOn = "";

    /**
     * Name/Pfad des Bank-Logos
     */
    public final static String LOGO_PATH = "institutlogo-hanseaticbank.png";

    /**
     * URL der Bank-Website
     */
    public final static String AD_URL = "https://www.hanseaticbank.de";

    /**
     * Anleitungstext für den USERNAME des Online-Banking
     */
    public final static String USERNAME_NOTE = "Ihre Benutzerkennung die Sie per E-Mail erhalten haben.";

    /**
     * Anleitungstext für die Kontonummer des Online-Banking
     */
    public final static String ACCOUNTNR_NOTE = "Die Kontonummer des abzurufenden Kontos. Im Online-Banking unter der Kontenübersicht (Die letzten 10 Stellen der IBAN)";

    /**
     * Voreingestellte Kontonummerfelder
     */
    public final static ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {};

    /**
     * Bankleitzahlen des Online-Banking
     */
    public final static ArrayList<String> BANKNR_LIST = new ArrayList<String>() {};

    /**
     * Muss für den Zugang eine Subkontonummer angegeben werden?
     */
    public final static boolean NEED_SUBACCOUNTNR = false;

    /**
     * Anleitungstext für das Subkontonummerfeld
     */
    public final static String SUBACCOUNTNR_NOTE = "Geben Sie das zu bedienende Unterkonto an";

    /**
     * Voreingestellte Subkontonummerfelder
     */
    public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {};

    /**
     * Muss für den Zugang eine Kreditkartennummer angegeben werden?
     */
    public final static boolean NEED_CREDITCARDNR = false;

    /**
     * Bezeichnung des ersten Kontentyps für dieses Institut
     */
    public final static String ACCOUNTTYPE1 = "Kreditkartenkonto";

    /**
     * Bezeichnung des zweiten Kontentyps für dieses Institut
     */
    public final static String ACCOUNTTYPE2 = "";

    /**
     * Zusätzliche Attribute die übertragen werden sollen
     */
    public final static ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {};

    /**
     * Anleitungstext für die zusätzlichen Attribute
     */
    public final static String EXTRAATTRIBUTES_NOTE = "";

}
