/*
 * Holds fixed settings for one institute as public static constants: identifiers, password length
 * limits, the sync window, web addresses for login, selection, export and logout, engine flags,
 * and user-facing hints plus list fields for the login form. It contains no logic beyond field
 * initialization, and other code reads the values directly. Each list is created by double-brace
 * initialization, which makes it an anonymous ArrayList subclass. Final fixes only the reference,
 * so the list contents stay mutable.
 */
package de.lannelor.finance.websync.institute.dkbvisa;

import java.util.ArrayList;

public class InstitutOptions {

	// Fixe Bank-Parameter
	public static final String SHORT_NAME = "DKB-Visa";
	public static final String LONG_NAME = "Deutsche Kreditbank AG (VISA)";
	
	/**
	 * Built from SHORT_NAME, this gives the prefix "[WebSync:" plus the short name plus "] ". The
	 * trailing space lets log text follow directly.
	 */
	public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";
	public static final String BLZ = "12030000";
	public static final String KONTONUMMER = "0001999333";
	public static final String IBAN = "DE63120300000001999333";
	public static final String BIC = "BYLADEM1001";
	public static final int MIN_PASS_LENGTH = 5;
	public static final int MAX_PASS_LENGTH = 38;
	public static final String INSTITUT_CHARACTERISTICS = "";
	// 1094 Tage in Millisekunden
	public static final long MAX_DATASYNC_TIME = 94521600000L;
	public static final String LOGIN_URL = "https://www.ib.dkb.de/banking";
	public static final String SELECT_URL = "https://www.ib.dkb.de/banking/finanzstatus/kontoumsaetze?$event=init";
	public static final String CSV_URL = "https://www.ib.dkb.de/banking/finanzstatus/kreditkartenumsaetze?$event=csvExport";
	public static final String LOGOUT_URL = "https://www.ib.dkb.de/DkbTransactionBanking/banner.xhtml?$event=logout";
	public static final String neededEngines = "selenium";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn 	 = "";
	public static final String excludePOIOn 			 = "";
	public static final String excludeBrowserUpProxyOn = "";
	public static final String LOGO_PATH = "institutlogo-dkbvisa.png";
	public static final String AD_URL = "https://www.dkb.de";

	// Login Parameter
	public static final String USERNAME_NOTE = "Ihre Anmeldekennung des Online-Banking Kontonummer oder falls vergeben der Anmeldename" + 
	                                             " (oder z. B. auch seine Zugangsdaten für ein Konto mit Vollmacht, Anmelde-Kontonummer eines Bevollmächtigten: z. B. 1234567890-01 angeben)";
	public static final String ACCOUNTNR_NOTE = "Ihre Kontonummer (meist 10-stellig)";
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{
	  // Repeats the KONTONUMMER and LONG_NAME literals joined by " - " instead of referencing
	  // those constants, so a change to either must be mirrored here by hand.
	  add("0001999333" + " - " + "Deutsche Kreditbank AG (VISA)"); 
	}};
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {{	
	}};	
	public static final boolean NEED_SUBACCOUNTNR = true;
  /**
   * The expected value is always 16 characters long. For example, 1234********5678 is four digits,
   * then eight asterisks, then four digits.
   */
  public static final String SUBACCOUNTNR_NOTE = "Von der Kreditkartennummer die ersten vier Ziffern, gefolgt von acht Sternchen und den letzten vier Ziffern" + 
                                                  " also im Format 1234********5678 (dazwischen also 8x *)";	
  public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{
  }};  
	public static final boolean NEED_CREDITCARDNR = true;
	public static final String ACCOUNTTYPE1 = "";
	public static final String ACCOUNTTYPE2 = "";
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {{
	}};	  
	public static final String EXTRAATTRIBUTES_NOTE = "";
}
