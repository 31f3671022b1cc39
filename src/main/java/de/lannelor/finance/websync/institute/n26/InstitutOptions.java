/*
 * Holds the fixed settings for the institute's current account connection as public static
 * constants, set at class initialisation. They cover the bank code and BIC, password length
 * bounds, the login, logout, download and transfer URLs, the engine choice, the logo and input
 * hints. Account number and IBAN are empty strings, and every list is empty.
 */
package de.lannelor.finance.websync.institute.n26;

import java.util.ArrayList;

public class InstitutOptions {
	
	public static final String SHORT_NAME = "N26";
	public static final String LONG_NAME = "N26 Bank GmbH";
	public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";
	public static final String BLZ = "10011001";
	public static final String KONTONUMMER = "";
	public static final String IBAN = "";
	public static final String BIC = "NTSBDEB1XXX";
	
	public static final int MIN_PASS_LENGTH = 7;
	public static final int MAX_PASS_LENGTH = 99;
	
	public static final String INSTITUT_CHARACTERISTICS = "";
	/**
	 * The L suffixes make the product a long. 365 × 24 × 3600 × 1000 = 31,536,000,000 ms per
	 * 365-day year, which already exceeds the int range; times 15 that gives 473,040,000,000 ms.
	 */
	public static final long MAX_DATASYNC_TIME = (365L * 24L * 3600L * 1000L * 15L); // Zeitdauer max. 15 Jahre

	public static final String LOGIN_URL = "https://app.n26.com/login";
	public static final String LOGOUT_URL = "https://app.n26.com/logout";
	public static final String TRANSDOWNLOAD_URL = "https://app.n26.com/downloads";
	public static final String TRANSFER_URL = "https://app.n26.com/transfer";

	// Vorgabe von Selenium Web-Engines
	public static final String neededEngines = "selenium";

	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";
	
	// Logo Bilddatei und Werbung des Bankinstitutes
	public static final String LOGO_PATH= "institutlogo-n26.png";
	public static final String AD_URL = "https://n26.com/de-de/";
	
	public static final String USERNAME_NOTE = "Ihr Benutzername für den Login auf der Webseite des Online-Banking"; 
	public static final String ACCOUNTNR_NOTE = "Ihre Kontonummer (meist 8-stellig, z. B. mit 0)";
	
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>(){{ 
		
	}};
		
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>(){{ 
		
	}};
		
	/**
	 * No sub-account or card number is requested, so SUBACCOUNTNR_NOTE is empty and
	 * FIXSUBACCOUNT_LIST has no entries.
	 */
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final String SUBACCOUNTNR_NOTE = "";
	/**
	 * Unlike the other lists, this one is not final, so the reference can be reassigned.
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>(){{
		
	}};
	
	public static final boolean NEED_CREDITCARDNR = false;

	public static final String ACCOUNTTYPE1 = "Girokonto";
	public static final String ACCOUNTTYPE2 = "";
	
	// Optionale zusätzliche Variablen und Parameter
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>(){{
	
	}};
	
	public static final String EXTRAATTRIBUTES_NOTE = "";
	
}
