/*
 * Holds the fixed settings for the institute's credit card connection as public static constants.
 * They cover identification and bank codes, password length bounds, service URLs, the required web
 * engine, the logo and hints for the input fields. All values are set at class initialisation.
 * Each list uses double-brace initialisation, which creates an anonymous ArrayList subclass per
 * list.
 */
package de.lannelor.finance.websync.institute.milesandmore;

import java.util.ArrayList;

public class InstitutOptions {
	
	public static final String SHORT_NAME = "Miles&&More";
	public static final String LONG_NAME = "Miles && More Kreditkarte";
	/**
	 * Built from SHORT_NAME as a compile-time constant, giving the log prefix
	 * [WebSync:Miles&&More] followed by a space.
	 */
	public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";
	public static final String BLZ = "12030000";
	public static final String KONTONUMMER = "0029995552";
	public static final String IBAN = "DE64120300000029995552";
	public static final String BIC = "BYLADEM1001";
	
	public static final int MIN_PASS_LENGTH = 5;
	public static final int MAX_PASS_LENGTH = 38;
	
	public static final String INSTITUT_CHARACTERISTICS = "needTransPurpFusion";
	/**
	 * Given in milliseconds: 94521600000 / 86400000 = 1094 days.
	 */
	public static final long MAX_DATASYNC_TIME = 94521600000L; // Zeitdauer max. ca. 3 Jahre
	
	public static final String LOGIN_URL = "https://miles-and-more.kartenabrechnung.de/login";
	public static final String HOME_URL = "https://www.miles-and-more.kartenabrechnung.de/mam/Home/content/FinancialStatus.xhtml?$event=overview";
	/**
	 * SELECT_URL and CSV_URL use a different host than the login, home and logout URLs.
	 */
	public static final String SELECT_URL = "https://www.dkb.de/banking/finanzstatus/kontoumsaetze?$event=init";
	public static final String CSV_URL = "https://www.dkb.de/banking/finanzstatus/kreditkartenumsaetze?$event=csvExport";
	public static final String LOGOUT_URL = "https://www.miles-and-more.kartenabrechnung.de/mam/Welcome/login.xhtml?$event=logout";
	
	// Vorgabe von Selenium Web-Engines
	public static final String neededEngines = "selenium";
	
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";
	
	// Logo Bilddatei und Werbung des Bankinstitutes
	public static final String LOGO_PATH = "institutlogo-milesandmore.png";
	public static final String AD_URL = "https://www.miles-and-more-kreditkarte.com/";
	
	public static final String USERNAME_NOTE = "Ihre Anmeldekennung des Online-Banking Kontonummer oder falls vergeben der Anmeldename (oder z. B. auch seine Zugangsdaten für ein Konto mit Vollmacht, Anmelde-Kontonummer eines Bevollmächtigten: z. B. 1234567890-01 angeben)"; 
	public static final String ACCOUNTNR_NOTE = "Ihre Kontonummer (meist 10-stellig)";
	
	/**
	 * The single entry joins the account number and the long name with " - ". The final modifier
	 * fixes only the reference, so the list contents stay mutable.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>(){{ 
		add(KONTONUMMER + " - " + LONG_NAME);
	}};
		
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>(){{ 
		
	}};
		
	/**
	 * A sub-account number is requested here. SUBACCOUNTNR_NOTE describes its masked format of
	 * four digits, eight asterisks and four digits, 16 characters in all.
	 */
	public static final boolean NEED_SUBACCOUNTNR = true;
	public static final String SUBACCOUNTNR_NOTE = "Von der Kreditkartennummer die ersten vier Ziffern, gefolgt von acht Sternchen und den letzten vier Ziffern also im Format 1234********5678 (dazwischen also 8x *)";
	/**
	 * Unlike the other lists, this one is not final, so the reference itself can be replaced at
	 * runtime.
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>(){{
		
	}};
	
	
	public static final boolean NEED_CREDITCARDNR = false;
		
	public static final String ACCOUNTTYPE1 = "Kreditkartenkonto";
	public static final String ACCOUNTTYPE2 = "";
	
	// Optionale zusätzliche Variablen und Parameter
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>(){{
		
	}};
	
	public static final String EXTRAATTRIBUTES_NOTE = "";
	
}
