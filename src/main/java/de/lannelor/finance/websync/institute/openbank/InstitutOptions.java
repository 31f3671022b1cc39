package de.lannelor.finance.websync.institute.openbank;

import java.util.ArrayList;

/**
 * Fixed settings for the Openbank institute. The 727-day limit in MAX_DATASYNC_TIME is 727 ×
 * 86,400,000 ms = 62,812,800,000 ms. The P-/R- format described in USERNAME_NOTE is also enforced
 * by WebAuth.loginWithSelenium.
 */
public class InstitutOptions {
  /**
   * Name des Instituts
   */
  public final static String SHORT_NAME = "Openbank";
  /**
   * Used in the message logged after a successful logout.
   */
  public final static String LONG_NAME = "Open Bank, S.A.";
  /**
   * Every log line in WebAuth starts with this prefix, e.g. "[WebSync:Openbank] ".
   */
  public final static String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";

  /**
   * BLZ des Instituts
   */
  public final static String BLZ = "73010055";
  
  /**
   * feste oder vorgebe Kontonummer (optional)
   */
  public final static String KONTONUMMER = "";
  
  /**
   * IBAN des Kontos (optional)
   */
  public final static String IBAN = "";

  /**
   * BIC des Kontos (optional)
   */
  public final static String BIC = "OPENESMMXXX";
  
  /**
   * Mindestlänge des PIN bei Banken ohne Ziffern-PIN (optional) 
   */
  public final static int MIN_PASS_LENGTH = 4;
  
  /**
   * Maximallänge des PIN bei Banken ohne Ziffern-PIN (optional) 
   */
  public final static int MAX_PASS_LENGTH = 4;
  
  /**
   * für Offline-Bestimmung
   * repräsentiert einen Begriff, der auf der Startseite des Institutes erwartet wird
   */
  public final static String INSTITUT_CHARACTERISTICS = "";

  /**
   * Maximale Zeitspanne des Datenabrufs in Millisekunden (727 Tage)
   */
  public final static long MAX_DATASYNC_TIME = 62812800000l;
  
  /**
   * Login-URL
   */
  public final static String LOGIN_URL = "https://www.openbank.de/?toggleLogin";

  /**
   * URL des Kontos (für Aufruf nach Login bzw. Konto auswählen + wiederkehrende Aufrufe / Refresh)
   */
  public static String ACCOUNTS_URL = "https://kunden.openbank.de/myprofile/accounts";
  /**
   * Like ACCOUNTS_URL this is not final, so any assignment to it changes the value for every
   * reader.
   */
  public static String TRANSFERS_URL = "https://kunden.openbank.de/myprofile/transfers/transfer";
  
  /**
   * Methoden, die im Zusammenhang mit diesem Institut genutzt werden (zum ausschließen aus WebSync)
   */
  public static final String neededEngines = "selenium";
  /**
   * All exclusions are empty. Only "selenium" is listed as needed, which matches WebAuth driving
   * only a WebDriver.
   */
  public final static String excludeSeleniumOn = "";
  public final static String excludeHTMLUnitOn = "";
  public final static String excludePhantomJsOn = "";
  public final static String excludePDFBoxOn = "";
  public final static String excludePOIOn = "";
  public final static String excludeBrowserUpProxyOn = "";
  
  /**
   * Logopfad (optional)
   */
  public final static String LOGO_PATH = "institutlogo-openbank.png";
  
  /**
   * verlinkte Webseite des Instituts (optional)
   */
  public final static String AD_URL = "https://www.openbank.de/";
  
  /**
   * Gibt im Benutzername-Feld einen Hinweis auf eine erforderliche, besondere Eingabe (optional)
   */
  public final static String USERNAME_NOTE = "ACHTUNG, Wichtiger Hinweis: Geben Sie zuerst P- für Personalausweis oder R- "
		  + "für Reisepass und gleich dahinter Ihre Reisepass- oder Personalausweis- Dokumentennummer die Sie auf der "
		  + "Hompage des Online-Banking angeben. Also im Format P-XXXXXXXXX oder R-XXXXXXXXX";
  
  /**
   * Gibt im Kontonummer-Feld einen Hinweis auf die Unterscheidung der Kontonummer zur BLZ (optional)
   */
  public final static String ACCOUNTNR_NOTE = "Die Kontonummer des abzurufenden Kontos. Im Online-Banking unter der Kontenübersicht (Die letzten 10 Stellen der IBAN)";
  
  /**
   * vorgegebene Kontonummern (optional)
   */
  public final static ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {};
  
  /**
   * vorgegebene BLZs (optional)
   */
  public final static ArrayList<String> BANKNR_LIST = new ArrayList<String>() {};
  
  /**
   * wenn die Eingabe der Unterkonto-Nr. benötigt wird (optional)
   */
  public final static boolean NEED_SUBACCOUNTNR = false;
  public final static String SUBACCOUNTNR_NOTE = "Geben Sie das zu bedienende Unterkonto an";
  
  /**
   * vorgegeben Unterkonto-Nr. (optional)
   */
  public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {};
  
  /**
   * wenn die Eingabe der Kreditkarten-Nr. benötigt wird (optional)
   */
  public final static boolean NEED_CREDITCARDNR = false;
  
  /**
   * anzuzeigender Kontotyp des abzurufenden Kontos
   */
  public final static String ACCOUNTTYPE1 = "Onlinekonto";
  
  /**
   * optionaler anzuzeigender zusätzlicher Kontotyp des abzurufenden Kontos
   */
  public final static String ACCOUNTTYPE2 = "";

  /**
   * Extra Auswahl, wobei zusätzlich noch das Richtige Konto angorderdert wird (optional)
   */
  public final static ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {};

  /**
   * Label für das Extra Konto bezeichnen (optional)
   */
  public static final String EXTRAATTRIBUTES_NOTE = "";
  

}
