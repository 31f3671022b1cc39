package de.lannelor.finance.websync.institute.barclays;

import java.util.ArrayList;

/**
 * Fixed settings for this Barclays variant. The sync window is 86400000 × 365 × 5 =
 * 157,680,000,000 ms, with the L suffix preventing int overflow. ACCESS_URL_TG keeps the literal
 * <kontoart> segment and ends with an empty _toktok_ value, so both still have to be filled in.
 */
public class InstitutOptions_Tg {
    
    /** Name des Instituts */
    public static final String SHORT_NAME = "Barclays";
    /** Langer Name des Instituts */
    public static final String LONG_NAME = "Barclays Bank Ireland PLC Hamburg";
    /** Indentifizierungstext für Logs */
    public static final String LOGIDENT = "[WebSync:Barclays] ";
    /** Blz des Instituts */
    public static final String BLZ = "20130600";
    /** Kontonummer des Instituts */
    public static final String KONTONUMMER = "";
    /** IBAN des Instituts */
    public static final String IBAN = "";
    /** BIC des Instituts */
    public static final String BIC = "BARCDEHAXXX";
    /** minimale Länge des Passworts */
    public static final int MIN_PASS_LENGTH = 8;
    /** maximale Länge des Passworts */
    public static final int MAX_PASS_LENGTH = 99;
    /** Besonderheit des Instituts */
    public static final String INSTITUT_CHARACTERISTICS = "";
    /** Maximaler Abruf-Zeitraum in Millisekunden */
    // maximale Synchronisation 5 Jahre - 86400000 ms pro Tag
    public static final long MAX_DATASYNC_TIME = 86400000L*365*5;

    /** URL für LoginPage */
    public static final String LOGIN_URL_TG = "https://service.barclays.de/";
    /** URL für ZugriffsPage */
    public static final String ACCESS_URL_TG = "https://service.barclays.de/<kontoart>/index?_toktok_=";

    /** Benötigte Engines */
    public static final String neededEngines = "htmlunit,selenium,poi";

    /** Ausgeschlossene Kontenlisten für Engines */
    public static final String excludeSeleniumOn = "Tagesgeld,Festgeld";
    /**
     * Same engine exclusions as InstitutOptions_Kk: Kreditkarte skips HtmlUnit, while Tagesgeld
     * and Festgeld skip Selenium and POI.
     */
    public static final String excludeHTMLUnitOn = "Kreditkarte";
    /**
     * An empty string leaves the engine enabled for all account types.
     */
    public static final String excludePhantomJsOn = "";
    public static final String excludePDFBoxOn = "";
    public static final String excludePOIOn = "Tagesgeld,Festgeld";
    public static final String excludeBrowserUpProxyOn = "";

    /** Logo Dateiname des Instituts */
    public static final String LOGO_PATH = "institutlogo-barclays.png";
    /** Webseite des Instituts */
    public static final String AD_URL = "https://www.barclays.de";
    /** Erklärung wo der Benutzername im Internetbanking gefunden werden kann */
    public static final String USERNAME_NOTE = "Ihr Benutzername für den Login auf der Webseite des Online-Banking";
    /** Erklärung wo die Kontonummer im Internetbanking gefunden werden kann */
    public static final String ACCOUNTNR_NOTE = "Diese finden Sie im Online-Banking auf der Startseite nach dem Login als IBAN (Die letzen 10 Stellen)";
    /** Liste der fixen Kontonummern dieses Instituts (wo notwendig null) */
    public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {};


    /** Liste der fixen Banknummern dieses Instituts (wo notwendig null) */
    public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {};

    /** Ob es Unterkonten gibt */
    public static final boolean NEED_SUBACCOUNTNR = false;
    /** Erklärung wo die Unterkontonummer im Internetbanking gefunden werden kann */
    public static final String SUBACCOUNTNR_NOTE = "";
    /** Liste der fixen Unterkontonummern dieses Instituts (wo notwendig) */
    public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {
                {
                    // The list is built by double-brace initialization and the field is not final,
                    // so its contents and reference can change at runtime.
                    add("Kreditkarte");
                    add("Tagesgeldkonto");
                    add("Festgeldkonto");
                }};
    /** Ob eine Kreditkartennummer notwendig ist */
    public static final boolean NEED_CREDITCARDNR = false;
    /** zu benutzender Konto Typ 1, ggf. Oberbegriff für den folgenden Typ 2 */
    public static final String ACCOUNTTYPE1 = "Onlinekonto";
    /** zu benutzender Konto Typ 2, nur wenn notwendig. hier ein typischer Festgeld- oder Tagesgeldkonto Name */
    public static final String ACCOUNTTYPE2 = "";
    /** Liste zusätzlich abgefragter persönlicher Daten für die Benutzerkennung */
    public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {};
    /** Erklärung wonach zusätzlich gefragt wird */
    public static final String EXTRAATTRIBUTES_NOTE = "";
}
