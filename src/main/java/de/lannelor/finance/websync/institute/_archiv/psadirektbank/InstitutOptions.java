package de.lannelor.finance.websync.institute._archiv.psadirektbank;

import java.util.ArrayList;

/**
 * Statische Optionen, die nicht von einer Einzelinstanz (Benutzerkonto) abhängig sind, sondern
 * für alle Konten eines Instituts (Webseite) gleich(bleibend) sind
 * 
 */
public class InstitutOptions {

    /** Short institut name identifier */
    public static final String  SHORT_NAME              = "PSADirektbank";

    /** Long institut name identifier */
    public static final String  LONG_NAME               = "PSA Direktbank";

    /** Log message identifier */
    public static final String  LOGIDENT                = "[WebSync:" + SHORT_NAME + "] ";

    /** BLZ des Instituts (8-stellig) */
    public static final String  BLZ                     = "50030010";

    /** Standardisierte Kontonummer/DepotId Vorbelegung des Instituts */
    public static final String  KONTONUMMER             = "";

    /** Standardisierte IBAN Vorbelegung des Instituts */
    public static final String  IBAN                    = "";

    /** Standardisierte BIC Vorbelegung des Instituts */
    public static final String  BIC                     = "BPNDDE52XXX";

    /** Minimale Passwortlänge des Instituts */
    public static final int     MIN_PASS_LENGTH         = 8;

    /** Maximale Passwortlänge des Instituts */
    public static final int     MAX_PASS_LENGTH         = 20;

    /** Besonderheiten des Instituts */
    public static final String  INSTITUT_CHARACTERISTICS = "";

    /** Statische Angabe der maximalen Zeitspanne, die maximal gesynct werden kann, bevor ein Fehler geworfen wird (15 Jahre in ms) */
    public static final long    MAX_DATASYNC_TIME       = 15L * 365 * 24 * 60 * 60 * 1000L;

    /** Die BasisURL des Onlinebanking-Zugangs bei diesem Institut */
    public static final String  URL                     = "https://www.psa-direktbank.de/services_cloud/portal/";

    /** Die Login-URL des Onlinebanking-Zugangs bei diesem Institut (falls nicht identisch mit URL, mit @ am Anfang) */
    public static final String  LOGIN_URL               = "https://www.psa-direktbank.de/services_cloud/portal/";

    /** String mit kommaseparierten HTTP-Engines, die dieses Institut benötigt */
    public static final String  neededEngines           = "selenium";

    /** String des Institutes, der die zu verwendende Selenium-Driver-Kombination enthält (falls nicht 'CHROME_W32', mit @ am Anfang und Klammern) */
    public static final String  excludeSeleniumOn       =  "";

    /** String des Institutes, der die anzuwendenden HTMLUnit-Modi enthält (falls nicht am Anfang mit @, mit Klammern und Komma separiert)
     *  Möglicher Suffix für Ausschluss: " && excludeSeleniumOn.contains(SeleniumDriverTypes.VALUE[number])"
     *                             --> für exklusion bei bestimmten Selenium-Drivern */
    public static final String  excludeHTMLUnitOn       =  "";

    /** String des Institutes der die anzuwendenden PhantomJS-Modi enthält (falls nicht am Anfang mit @) */
    public static final String  excludePhantomJsOn      =  "";

    /** String des Institutes der die anzuwendenden PDFBox-Modi enthält (falls nicht am Anfang mit @, mit Komma separiert) */
    public static final String  excludePDFBoxOn         =  "";

    /** String des Institutes, der die anzuwendenden POI-Modi enthält (falls nicht am Anfang mit @, mit Komma separiert) */
    public static final String  excludePOIOn            =  "";

    /** String des Institutes, der die anzuwendenden BrowserUpProxy-Modi enthält (falls nicht am Anfang mit @, mit Komma separiert) */
    public static final String  excludeBrowserUpProxyOn =  "";

    /** Institutslogo dieses Institutes */
    public static final String  LOGO_PATH               = "institutlogo-psadirektbank.png";

    /** Werbetexte des Institutes (bitte immer mit Verweis auf Verbindung institut.de[/otherUrl]) */
    public static final String  AD_URL                  = "http://www.psadirektbank.de";

    /** Hinweis zur Eingabe des Benutzernamens */
    public static final String  USERNAME_NOTE           = "Ihr Benutzername für den Login auf der Webseite des Online-Banking";

    /** Hinweis zur Eingabe der Kontonummer (Eröffnenungsnummer) und Depotnummer
     *  ACHTUNG!!! Der Hinweis MUSS bei der Erinnerung per Thunderbird oder evtl. dem
     *             Fenster für ein fehlendes abzurufendes Objekt gezeigt werden */
    public static final String  ACCOUNTNR_NOTE          = "Die Kontonummer des abzurufenden Kontos";

    /** Feste(r) Liste(mehrere) vorbelegter Kontonummer(n) bei diesem Institut */
    public static final ArrayList<String>    FIXACCOUNTNR_LIST         = new ArrayList<String>() {};

    /** Feste(r) Liste(mehrere) der bei diesem Institut akzeptierten anzugebenen (Bank)Leitzahl(en) bzw. Nationaler Bankidentifizierungscode(n) </br>
     *  ACHTUNG!!! Es wird geprüft ob das im Konto angegebene Feld ob Zahl ODER Buchstabe */
    public static final ArrayList<String>    BANKNR_LIST               = new ArrayList<String>() {};

    /** Wenn das Institutskonto Unterkonten besitzt, wird ein zusätzliches Feld im ProgrammDialog hinzugefügt */
    public static final boolean NEED_SUBACCOUNTNR   = false;

    /** Hinweis zur Eingabe der Unterkontonummer</br>
     *  ACHTUNG!!! Der Hinweis MUSS bei der Erinnerung per Thunderbird oder evtl. dem
     *             Fenster für ein fehlendes abzurufendes Objekt gezeigt werden */
    public static final String  SUBACCOUNTNR_NOTE   = "";

    /** Für ein Institut kann(können) das(die) feste(n) Unterkonto(en) unterschiedlich benannt sein und darum benötigt hier das Programm genaue Angabe */
    public static       ArrayList<String>    FIXSUBACCOUNT_LIST        = new ArrayList<String>() {};

    /** Kreditkarten besitzen keine Kontonummer/NIBAN sondern eine Kartennummer, hier wird danach gefragt und entsprechend behandelt */
    public static final boolean NEED_CREDITCARDNR   = false;

    /** Die im Programm anzuzeigenden Bezeichnungen für die Typen des Kontos </br>
     *  ACHTUNG!!! Darf nur ausnahmsweise leer sein (ausprogrammiert im gesamten Programm {Configuration, FilterControl, ...}) */
    public static final String  ACCOUNTTYPE1        = "Tagesgeldkonto";

    /** Die im Programm anzuzeigenden Bezeichnungen für die Typen des Kontos falls zutreffend, sonst leer (Doppelkontos etc.) */
    public static final String  ACCOUNTTYPE2        = "";

    /** Array mit Html-Tag(s), die auf weitere bei der Synchronisation gezeigte Kontodaten verweisen (ACHTUNG!!! soll das Institut keine enthalten => leeres Array geben) */
    public static final ArrayList<String> EXTRAATTRIBUTES_LIST  = new ArrayList<String>() {};

    /** Hinweis zur Option(en) der EXTRAATTRIBUTES */
    public static final String  EXTRAATTRIBUTES_NOTE    = "";

}
