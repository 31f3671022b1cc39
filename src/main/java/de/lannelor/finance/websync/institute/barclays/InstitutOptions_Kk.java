package de.lannelor.finance.websync.institute.barclays;

import java.util.ArrayList;

/**
 * Fixed settings for this Barclays variant. The sync window is 86400000 ms per day × 365 × 10 =
 * 315,360,000,000 ms, ignoring leap days. The L suffix keeps the product in long arithmetic; as
 * int it would overflow. Unlike InstitutOptions_Tg, it sets needTransPurpFusion and uses the
 * barclaycard login and logout URLs.
 */
public class InstitutOptions_Kk {
    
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
    public static final String INSTITUT_CHARACTERISTICS = "needTransPurpFusion";
    /** Maximaler Abruf-Zeitraum in Millisekunden */
    // maximale Synchronisation 10 Jahre - 86400000 ms pro Tag
    public static final long MAX_DATASYNC_TIME = 86400000L*365*10;

    /** URL für LoginPage */
    public static final String LOGIN_URL_CC = "https://banking.barclaycard.de";
    /**
     * Reached directly to end the session.
     */
    public static final String LOGOUT_URL_CC = "https://banking.barclaycard.de/bir/feature/logout";

    /** Benötigte Engines */
    public static final String neededEngines = "htmlunit,selenium,poi";

    /** Ausgeschlossene Kontenlisten für Engines */
    public static final String excludeSeleniumOn = "Tagesgeld,Festgeld";
    /**
     * Comma-separated account type names on which the named engine is not used. Here Kreditkarte
     * skips HtmlUnit, while Tagesgeld and Festgeld skip Selenium and POI.
     */
    public static final String excludeHTMLUnitOn = "Kreditkarte";
    /**
     * An empty string excludes no account type for that engine.
     */
    public static final String excludePhantomJsOn = "";
    public static final String excludePDFBoxOn = "";
    public static final String excludePOIOn = "Tagesgeld,Festgeld";
    public static final String excludeBrowserUpProxyOn = "";

    /** Logo Dateiname des Instituts */
    public static final String LOGO_PATH = "institutlogo-barclaysvisa.png";
    /** Webseite des Instituts */
    public static final String AD_URL = "https://www.barclays.de";
    /** Erklärung wo der Benutzername im Internetbanking gefunden werden kann */
    public static final String USERNAME_NOTE = "Ihr Benutzername für den Login auf der Webseite des Online-Banking";
    /** Erklärung wo die Kontonummer im Internetbanking gefunden werden kann */
    public static final String ACCOUNTNR_NOTE = "Diese finden Sie unter 'Bankverbindung Kreditkarten-Konto' in den Kreditkarten-Kontodetails im Online-Banking oder auf der Startseite nach dem Login als Produkt-ID";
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
                                                    // Filled by a double-brace initializer, which
                                                    // creates an anonymous subclass. The field is not
                                                    // final, so both the list and its reference can
                                                    // change at runtime.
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
