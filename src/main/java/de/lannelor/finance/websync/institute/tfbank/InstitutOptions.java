/*
 * Holds one bank's fixed settings as public static fields: display names, a log prefix, account
 * identifiers, a data-sync time limit, login and ad URLs, the needed engine, password length
 * bounds and preset choice lists. Nothing here computes anything; other classes, such as the web
 * helper for this bank, read the values directly.
 */
package de.lannelor.finance.websync.institute.tfbank;

import java.util.ArrayList;

public class InstitutOptions {
	public static final String SHORT_NAME = "TFBank";
	public static final String LONG_NAME = "TF Bank AB";
	/**
	 * Built from SHORT_NAME when the class initialises, so it reads "[WebSync:TFBank] " and
	 * prefixes the helper's log messages.
	 */
	public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";

	public static final String BLZ = "19729060";
	public static final String KONTONUMMER = "950000996018";
	public static final String IBAN = "SE4795000099601819729060";
	public static final String BIC = "NDEASESS";
	public static final String INSTITUT_CHARACTERISTICS = "";

	/**
	 * The literal needs the l suffix because 62812800000 exceeds int range; 727 × 86,400,000 ms
	 * gives exactly this value.
	 */
	public static final long MAX_DATASYNC_TIME = 62812800000l; //727 days in milliseconds

	public static final String LOGIN_URL = "https://meine.tfbank.de/login";
	/**
	 * Unlike the constants around them, these two are not final and start empty, so code may
	 * assign them at run time.
	 */
	public static String ACCOUNT_URL = "";
	public static String ACCOUNTS_DETAIL_URL = "";

	public static final String neededEngines = "selenium";

	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	public static final String LOGO_PATH = "institutlogo-tfbank.png";
	public static final String AD_URL = "https://tfbank.de/tagesgeldkonto";

	public static final String USERNAME_NOTE = "Ihre Kundennummer zu finden in einer Abrechnung";
	public static final int MIN_PASS_LENGTH = 6;
	public static final int MAX_PASS_LENGTH = 99;

	public static final String ACCOUNTNR_NOTE = "Die Kontonummer des abzurufenden Kontos. Im Online-Banking unter der Kontenübersicht (Die letzten 10 Stellen der IBAN)";
	/**
	 * Double-brace initialisation creates an anonymous ArrayList subclass holding one entry; final
	 * fixes only the reference, not the list contents.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{ add("950000996018 - TF Bank AB"); }};
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {{ }};

	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final String SUBACCOUNTNR_NOTE = "Geben Sie das zu bedienende Unterkonto an";
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{ }};

	public static final boolean NEED_CREDITCARDNR = false;

	public static final String ACCOUNTTYPE1 = "Tagesgeldkonto";
	public static final String ACCOUNTTYPE2 = "";

	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {{ }};
	public static final String EXTRAATTRIBUTES_NOTE = ""; 
}
