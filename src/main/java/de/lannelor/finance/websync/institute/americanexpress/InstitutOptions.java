package de.lannelor.finance.websync.institute.americanexpress;

import java.util.ArrayList;

/**
 * Constants for this institute. WebAuth reads SHORT_NAME, LONG_NAME, LOGO_PATH, LOGIN_URL and
 * LOGOUT_URL from here.
 */
public class InstitutOptions {

    // Note: INSTITUTS-NAME immer ohne Bindestrich schreiben bzw. schreiben sie ihn auch im Java-Programm ohne
    public static final String SHORT_NAME = "AMEX";
    public static final String LONG_NAME = "American Express";
    /**
     * Gives "[WebSync:AMEX] ". WebAuth builds the same prefix inline from SHORT_NAME, so changing
     * SHORT_NAME changes both.
     */
    public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] "; // Einleitung jeder Ausgabe dieses Files
    public static final String BLZ = "50070010"; // z.B. 50070010 für deutsche Banken
    public static final String KONTONUMMER = "0095599700"; // obsolet bei deutschen Banken
    /**
     * Built from the other two numbers: "DE05" + BLZ 50070010 + KONTONUMMER 0095599700.
     */
    public static final String IBAN = "DE05500700100095599700"; // IBAN-Nummer sollten Sie eigentlich haben / oder im Onlinebanking finden
    public static final String BIC = "DEUTDEFFXXX"; // BIC-Code sollten Sie eigentlich haben / oder im Onlinebanking finden
    public static final int MIN_PASS_LENGTH = 8;
    public static final int MAX_PASS_LENGTH = 20;    
    public static final String INSTITUT_CHARACTERISTICS = ""; // Verhalten des Institutes beim Eingeben alter Umsaetze (ACHTUNG: nur die ersten Wochen / Monate / 1-2 Jahre initial / erstmalig beim Einrichten des Institutes)
    /**
     * Two years of 365 days in milliseconds, with no leap day: 2 × 365 × 86,400,000 =
     * 63,072,000,000.
     */
    public static final long MAX_DATASYNC_TIME = 63072000000L; // 63072000000 -> 2Jahre max Auswahl; engl: datasync
    public static final String LOGIN_URL = "https://global.americanexpress.com/myca/logon/emea/action?request_type=LogonHandler&Face=de_DE&inav=iNLogBtn";
    public static final String ACCOUNTS_URL = "https://global.americanexpress.com/accounts";
    public static final String SELECT_URL = "https://global.americanexpress.com/activity?inav=de_myca_pc_statement_transactions";
    public static final String LOGOUT_URL = "https://global.americanexpress.com/myca/logon/emea/action?request_type=LogLogoffConfirmHandler&Face=de_DE&BUnit=null&inav=de_utility_logout";
    public static final String neededEngines = "selenium"; // -> om, htmlunit, selenium
    public static final String excludeSeleniumOn = "";
    public static final String excludeHTMLUnitOn = "";
    public static final String excludePhantomJsOn = "";
    public static final String excludePDFBoxOn = "";
    public static final String excludePOIOn = "";
    public static final String excludeBrowserUpProxyOn = "";
    public static final String LOGO_PATH = "institutlogo-americanexpress.png";
    public static final String AD_URL = "http://www.referral.example/friends/placeholder"; // URL fuer Werbung in der GUI-Oberflaeche
    public static final String USERNAME_NOTE = "Ihr Login-Benutzername der Online-Services"; // leerlassen fuer BLZ + Kontonummer
    public static final String ACCOUNTNR_NOTE = ""; // leerlassen fuer Kontonummer obsolet bei deutschen Banken
    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass holding one entry. The
     * entry begins with KONTONUMMER.
     */
    public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {
                {
                    add("0095599700 - American Express");
            }
    };
                    
    public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {
    };
     
    public static final boolean NEED_SUBACCOUNTNR = true;
    public static final String SUBACCOUNTNR_NOTE = "15-stellige Kreditkartennummer (der abzurufenden Karte). Bei Karten mit selber (End-)Nummer, hier zur Nummerierung -1 oder -2 oder -3 anhängen.";    
    public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {
    };        
    public static final boolean NEED_CREDITCARDNR = true;
    public static final String ACCOUNTTYPE1 = ""; // null fuer 'Girokonto', alternativ 'Kreditkarte' oder 'Unbekannt'
    public static final String ACCOUNTTYPE2 = ""; // optional oder null

    public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {
    };        
    public static final String EXTRAATTRIBUTES_NOTE = "";

}
