/*
 * Collects the fixed settings for one bank in static constants: names, log prefix, bank code, BIC,
 * password length bounds, maximum sync span, web addresses, required engine, notes for the
 * credential fields and several lists. The login and logout routines that use HtmlUnit read their
 * log prefix, bank name and web addresses from here.
 */
package de.lannelor.finance.websync.institute.consorsfinanzbnpparibas;

import java.util.ArrayList;

public class InstitutOptions
{
	//institut specific constants
	public static final String SHORT_NAME = "ConsorsFinanz";
	public static final String LONG_NAME = "Consors Finanz BNP Paribas S.A.";
	public static final String LOGIDENT = "[WebSync:ConsorsFinanz] ";
	public static final String BLZ = "70020300";
	public static final String KONTONUMMER = "";
	public static final String IBAN = "";
	public static final String BIC = "WKVBDEM1XXX";
	public static final int MIN_PASS_LENGTH = 5;
	public static final int MAX_PASS_LENGTH = 30;
	public static final String INSTITUT_CHARACTERISTICS = "";
	/**
	 * The int product 5475*24*60*60 is 473,040,000, which still fits in an int; the trailing 1000L
	 * then widens it to long, giving 473,040,000,000 ms.
	 */
	public static final long MAX_DATASYNC_TIME = 5475 * 24 * 60 * 60 * 1000L; // 5475
																				// Tage
																				// bzw.
																				// 15
																				// Jahre
	public static final String LOGIN_URL = "https://olb.consorsfinanz.de/web/homebanking/home";
	public static final String TRANSACTIONS_URL = "https://olb.consorsfinanz.de/web/homebanking/umsatze";
	/**
	 * The logout routine calls this address and expects a known success text in the reply.
	 */
	public static final String LOGOUT_URL = "https://olb.consorsfinanz.de/c/portal/logout";
	// needed (external) engines
	public static final String neededEngines = "htmlunit";
	// excluded engines
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";
	public static final String LOGO_PATH = "institutlogo-consorsfinanz.png";
	public static final String AD_URL = "https://www.consorsfinanz.de/";
	// both credentials notes
	public static final String USERNAME_NOTE = "Ihre Zugangsnummer des Online-Banking";
	public static final String ACCOUNTNR_NOTE = "Ihre Kontonummer (meist 10-stellig, nicht mehr; wie im Online-Banking im Original angegeben)";
	/**
	 * Each of these lists is an empty anonymous ArrayList subclass; the references are final, but
	 * the lists can still be changed.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<>()
	{
	};
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<>()
	{
	};
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final String SUBACCOUNTNR_NOTE = "";
	// static fix subaccounts known
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<>()
	{
	};
	public static final boolean NEED_CREDITCARDNR = false;
	public static final String ACCOUNTTYPE1 = "Kreditkartenkonto";
	public static final String ACCOUNTTYPE2 = "";
	// static extra attributes known
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<>()
	{
	};
	public static final String EXTRAATTRIBUTES_NOTE = "";

}
