package de.lannelor.finance.websync.institute.crediteuropebank;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static configuration for this institute, read by WebAuth for names, login URL and log prefix.
 * All values are fixed when the class loads, so MAX_DATASYNC_TIME counts from 2008-01-01 to the
 * moment of first class load, not to each sync. LOGIDENT becomes "[WebSync:CreditEuropeBank] " and
 * LOGO_PATH becomes "institutlogo-crediteuropebank.png". MIN_PASS_LENGTH equals MAX_PASS_LENGTH,
 * so a password within both bounds has exactly 5 characters.
 */
public class InstitutOptions {
	/*****************************************************
	 * 
	 * START OF CONFIGURATION VARIABLES
	 *
	 *****************************************************/

	// The short name without any whitespaces
	public static final String SHORT_NAME = "CreditEuropeBank";
	// Default String for logging before any messages
	public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";

	// The long name of the institut for logging messages
	public static final String LONG_NAME = "Credit Europe Bank N.V.";
	
	// Bank code (BLZ) of the institute without any whitespaces
	public static final String BLZ = "50020700";
	// Account number of the main account of the institute without any whitespaces
	public static final String KONTONUMMER = "";	
	// IBAN of the main account of the institute without any whitespaces
	public static final String IBAN = "";
	// BIC of the main account of the institute without any whitespaces
	public static final String BIC = "FBHLDEFFXXX";
	
	// Minimum length of the password for the frontend
	public static final int MIN_PASS_LENGTH = 5;
	// Maximum length of the password for the frontend
	public static final int MAX_PASS_LENGTH = 5;
	// Special characteristics of the institute (blank for none)
	public static final String INSTITUT_CHARACTERISTICS = "";
	
	// Maximum time span in milliseconds for which the institute delivers data (back to 2008-01-01)
	public static final long MAX_DATASYNC_TIME = (new Date().getTime()) - (new GregorianCalendar(2008,0,1).getTimeInMillis());

	// Mainly relevant for Selenium based classes
	// The very first URL that is called to login through the browser
	public static final String LOGIN_URL = "https://banking.crediteurope.de/web/#";
	// Engines needed by this institute
	public static final String neededEngines = "selenium";
	// Engines that are excluded for this institute (blank for no exclusion)
	public static final String excludeSeleniumOn = "";
	/**
	 * Each of these follows the rule stated for excludeSeleniumOn: blank means no exclusion for
	 * that engine.
	 */
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	// The image of the logo of the institute
	public static final String LOGO_PATH = "institutlogo-" + SHORT_NAME.toLowerCase() + ".png";
	// URL for additional information about the internet account for the institute
	public static final String AD_URL = "http://www.crediteuropebank.de";
	
	/*****************************************************
	 * 
	 * START OF STATIC CONFIGURATION ARRAYLISTS
	 *
	 *****************************************************/
	
	// Note that informs the user about the needed information for a login to the website (username / ..)
	public static final String USERNAME_NOTE = "Ihre Kundennummer bei der Credit Europe Bank";
	// Note that informs the user about the needed account number
	public static final String ACCOUNTNR_NOTE = "Ihre Kontonummer des abzurufenden Kontos";
	// Fixed list of account numbers (empty here)
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{}};
	
	// Fixed list of bank numbers/IBANs of the accounts to sync (empty here)
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {{}};
	
	// Is a subaccountnr needed in the standard UI (boolean)
	public static final boolean NEED_SUBACCOUNTNR = false;
	// Note that informs the user about the needed information for a subaccount (subaccountno / ..)
	public static final String SUBACCOUNTNR_NOTE = "";
	// Fixed list of subaccounts (empty here)
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{}};

	// Is the creditcardnr needed in the standard UI (boolean)
	public static final boolean NEED_CREDITCARDNR = false;
	// Type of Account matching the IBAN above (e.g. 'Konto' or 'Kreditkarte')
	public static final String ACCOUNTTYPE1 = "Tagesgeldkonto";
	/**
	 * Left blank, so only one account type is configured for this institute.
	 */
	public static final String ACCOUNTTYPE2 = "";
	// Extra Attributes to be read from the Account (empty here)
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {{}};
	
	/**
	 * Blank because EXTRAATTRIBUTES_LIST is empty and there is no extra attribute to describe.
	 */
	public static final String EXTRAATTRIBUTES_NOTE = "";

	/*****************************************************
	 * 
	 * END OF CONFIGURATION VARIABLES
	 *
	 *****************************************************/

}
