/*
 * Public static constants describing one bank for the sync framework: names, log prefix, bank
 * codes, password length bounds, portal addresses, engine choice, user hints and account choice
 * lists. Only field initialisers run here; WebAuth and WebUtils read the names, log prefix, login
 * address and logo path when they log, navigate and show dialogs.
 */
package de.lannelor.finance.websync.institute.ikanobank;

public class InstitutOptions {
	// Properties of the analysed bank.
	public static final String SHORT_NAME = "IkanoBank";
	public static final String LONG_NAME = "Ikano Bank AB (publ)";
	/**
	 * Starts every log line written by WebAuth and WebUtils; the trailing space separates it from
	 * the method tag that follows.
	 */
	public static final String LOGIDENT = "[WebSync:IkanoBank] ";
	public static final String BLZ = "51210600";
	public static final String BLZ2 = "51430300";
	public static final String KONTONUMMER = "4110049113";
	public static final String IBAN = "DE71512106004110049113";
	public static final String BIC = "BNPADEFFXXX";
	public static final String BIC2 = "NDEADEFFXXX";
	public static final int MIN_PASS_LENGTH = 8;
	public static final int MAX_PASS_LENGTH = 30;
	public static final String INSTITUT_CHARACTERISTICS = "";
	/**
	 * Milliseconds from a fixed calendar start, taken in the default time zone, to the moment this
	 * class is initialised; it is computed once, so it does not grow while the JVM keeps running.
	 */
	public static final long MAX_DATASYNC_TIME = new java.util.Date().getTime() - new java.util.GregorianCalendar(2001, 0, 1).getTimeInMillis();
	public static final String LOGIN_URL = "https://www.ikano-storeportal.de/plus-iss/iss/login.xhtml?prodCode=IB1DP&_ga=2.62082665.476520232.1520414199-2052144078.1481700067&&&&&&&&&&&&&&&&&&&&&&source=DE_Br_Brand&searchString=CjwKCAjwtuOlBhBREiwA7agf1iHrS4SgK9a_Rsb9PG2Osxx0CDX-PPKoLbm2Z9vTZKfJXgByU6rxLBoCRZIQAvD_BwE";
	public static final String TRANS_URL = "https://www.ikano-storeportal.de/plus-iss/iss/auth/showTransactions/transactions.xhtml?dswid=531";
	public static final String neededEngines = "htmlunit";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";
	public static final String LOGO_PATH = "institutlogo-ikanobank.png";
	public static final String AD_URL = "http://www.ikanobank.de";
	/**
	 * The hint matches loginWithHTMLUnit, which sends input that parses as a number to the
	 * contract or card number tab and any other text to the user name tab.
	 */
	public static final String USERNAME_NOTE = "Vorzugsweise Ihre Vertragsnummer. Alternativ Ihr Benutzername oder die Kartennummer (Beginnt mit 627598024)";
	public static final String ACCOUNTNR_NOTE = "";
	/**
	 * Double-brace initialisation: an anonymous ArrayList subclass adds the entries in its
	 * instance initialiser. Each entry reads number, separator, label, so all three choices share
	 * one account number.
	 */
	public static final java.util.ArrayList<String> FIXACCOUNTNR_LIST = new java.util.ArrayList<String>() {
		{
			add(KONTONUMMER + " - Ikano Bank allgemein");
			add(KONTONUMMER + " - Ikano Rote MasterCard® Karte");
			add(KONTONUMMER + " - Ikano Fleks Horten Tagesgeld");
		}
	};
	public static final java.util.ArrayList<String> BANKNR_LIST = new java.util.ArrayList<String>() {
		{
			add(BLZ + " - BNP Paribas S.A.");
		}
	};
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final String SUBACCOUNTNR_NOTE = "";
	public static java.util.ArrayList<String> FIXSUBACCOUNT_LIST = new java.util.ArrayList<String>() {};
	public static final boolean NEED_CREDITCARDNR = false;
	public static final String ACCOUNTTYPE1 = "Tagesgeld o. Rote MasterCard";
	public static final String ACCOUNTTYPE2 = "";
	public static final java.util.ArrayList<String> EXTRAATTRIBUTES_LIST = new java.util.ArrayList<String>() {};
	public static final String EXTRAATTRIBUTES_NOTE = "";

}
