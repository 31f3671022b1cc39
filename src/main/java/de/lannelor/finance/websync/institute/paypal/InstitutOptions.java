package de.lannelor.finance.websync.institute.paypal;

import java.util.ArrayList;

/**
 * The Class InstitutOptions
 * Diese Klasse liefert die wichtigsten Daten und Einstellungen für das entsprechende Institut zurück
 */
@SuppressWarnings("serial")
public class InstitutOptions {

	/** ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ **/
	/** Main Institute definitions: Neccessary      **/
	/** ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ **/
	/** Name **/
	public static final String SHORT_NAME = "PayPal";
	/** Complete Name of institute **/
	public static final String LONG_NAME = "PayPal Pte. Ltd.";
	/** Logident **/
	public static final String LOGIDENT = "[WebSync:"+SHORT_NAME+"] ";
	
	/** Bank Number **/
	public static final String BLZ = "50110800";
	/** Dummy Account Number **/
	public static final String KONTONUMMER = "6161604670";
	/** IBAN and BIC **/
	public static final String IBAN = "DE86501108006161604670";
	/**
	 * The IBAN embeds BLZ and KONTONUMMER after "DE" and the check digits 86 (DE 86 50110800
	 * 6161604670). Changing BLZ or KONTONUMMER therefore requires a matching IBAN.
	 */
	public static final String BIC = "CHASDEFXXXX";
	/** Minimum Length of user password **/
	public static final int MIN_PASS_LENGTH = 5;
	/** Maximum Length of user password **/
	public static final int MAX_PASS_LENGTH = 99;
	
	/**
	 * Needed Institut Characteristics - all possible: inclInterBalace (settlement-balancing)
	 */
	public static final String INSTITUT_CHARACTERISTICS = "inclInterBalace";
	
	/**
	 * Maximum time allowed for Screenscraper (2 years)
	 */
	public static final long MAX_DATASYNC_TIME = 63072000000L;
	/**
	 * Maximum time allowed for API (1092 days)
	 */
	public static final long MAX_DATASYNC_TIME_API = 94348800000L;

	/**
	 * Login URL, where username and password will be filled
	 */
	public static final String LOGIN_URL = "https://www.paypal.com/signin?country.x=DE&locale.x=de_DE&langTgl=de";
	/**
	 * Money URL, where money stats can be received and account summary exported
	 */
	public static final String MONEY_URL = "https://www.paypal.com/myaccount/money/";
	/**
	 * URL for Codec accept to get the right codec / nonaccented transactions
	 */
	public static final String CODEC_URL = "https://www.paypal.com/cgi-bin/customerprofileweb?cmd=%5fprofile%2dlanguage%2dencoding";
	/**
	 * URL for transactions to be selected
	 */
	public static final String TRANSACTIONS_URL = "https://www.paypal.com/reports/dlog";
	/**
	 * URL for getting new API-credentials
	 */
	public static final String NEW_APIAUTH_URL = "https://www.paypal.com/de/cgi-bin/webscr?cmd=_profile-api-add-direct-access-show";
	/**
	 * URL for showing actual API-credentials
	 */
	public static final String SHOW_APIAUTH_URL = "https://www.paypal.com/de/cgi-bin/webscr?cmd=_profile-api-signature";
	/**
	 * Logout URL
	 */
	public static final String LOGOUT_URL = "https://www.paypal.com/signout";
	
	
	/**
	 * NVP API://Classic URL 
	 */
	public static final String API_URL = "https://api-3t.paypal.com/nvp?";
	/**
	 * API Version for NVP API
	 */
	public static final String API_VERSION = "204";

	
	
	

	/** ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ **/
	/** Installed Selenium/HTMLUnit Options         **/
	/** ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ **/
	/** 
	 * List of Engines (comma seperated without spaces) which are needed for the institute system to run 
	 * (Always needed for NON-API => HTMLUNIT and SELENIUM, but NOT PHANTOMJS!)
	 */
	public static final String neededEngines = "htmlunit,selenium";
	
	/**
	 * Optional some exclude rules for the selenium library if needed.
	 */
	public static final String excludeSeleniumOn = "";									/** For selenium as library this options can be customized **/
	/**
	 * Each exclude option applies to the library named in its trailing note. neededEngines lists
	 * only htmlunit and selenium, so the PhantomJS, PDFBox, POI and BrowserUp entries cover
	 * libraries that list does not name.
	 */
	public static final String excludeHTMLUnitOn = "";									/** For htmlunit as projectlibrary this options can be customized **/
	public static final String excludePhantomJsOn = "";									/** For phantomjs as projectlibrary this options can be customized **/
	public static final String excludePDFBoxOn = "";									/** For pdfbox as projectlibrary this options can be customized **/
	public static final String excludePOIOn = "";										/** For poi* as projectlibrary this options can be customized **/
	public static final String excludeBrowserUpProxyOn = "";									/** For browserup proxy as projectlibrary this options can be customized **/

	


	/** ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ **/
	/** Complete Names of Logos and Links     **/
	/** ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ **/
	/** Logo path (project institutlogo directory) **/
	public static final String LOGO_PATH = "institutlogo-paypal.png";
	/** Ad URL **/
	public static final String AD_URL = "http://www.paypal.de";
	

	// --------------------------------------------------------------------



	/** ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ **/
	/** GUI Elements and Options: Notice: All Texts are (to be real: max. 70) # signs long! **/
	/**
	 * #########################################
	 */
	/** [MainForm] »Username label« (max. length is 70) **/
	public static final String USERNAME_NOTE = "Ihre E-Mail-Adresse für den Login auf der PayPal-Webseite";

	/** 
	 * Note for accountNumber Field
	 */
	public static final String ACCOUNTNR_NOTE = "";	

	/** Add needed account numbers this list is for selecting the right bank number (or dummy reference)
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{
		// Double-brace initialisation creates an anonymous ArrayList subclass, which raises the
		// serial warning suppressed on the class. The single entry reads "6161604670 - PayPal Pte.
		// Ltd.". Both parts are compile-time constants, so field declaration order cannot leave
		// them unset. The list itself stays mutable even though the field is final.
		add(KONTONUMMER+" - "+LONG_NAME);
		}};

	/** 
	 * Add Bankcountry lists, if available
	 */
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {{}};

	/** 
	 * Boolean, if user has an subaccount 
	 */
	public static final boolean NEED_SUBACCOUNTNR = false;
	/** 
	 * Note for subaccountnumber
	 */
	public static final String SUBACCOUNTNR_NOTE = "";
	/** 
	 * List containing fixed subaccount elements #only if you are fix in this values#
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{}};


	/** 
	 * Boolean, if user has an creditcardnumber 
	 */
	public static final boolean NEED_CREDITCARDNR = false;
	

	/** 
	 * Needed Accounttypes (to differ between accounts with one account number)
	 */
	public static final String ACCOUNTTYPE1 = "PayPal-Konto";
	public static final String ACCOUNTTYPE2 = "";


	/** 
	 * Maybe needed in institut specific classes, define them here
	 */
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {{
		// Labels are shown as written, and the bracketed part tells the user the expected input:
		// true or false here, and hours for the interval.
		add("API-Synchronisation aktivieren (kein ScreenScrapping) (true/false)");
		add("API-Benutzername");
		add("API-Unterschrift");
		// In ApiUtils.translateAPIerrors, code 11002 means one call exceeded 100 transactions, and
		// its advice is to shorten the retrieval interval.
		add("API-Abrufintervall (Std)");
	}};
	/** 
	 * Note for these extra Attributes
	 */
	public static final String EXTRAATTRIBUTES_NOTE = "Achtung: Im Moment muss die API-Synchronisierung verwendet werden! Daher die API-Anmeldedaten am besten gleich hier eintragen! "
			+ "Beantragung möglich Online unter https://www.paypal.com/businessprofile/mytools/apiaccess/firstparty/signature und Hilfe dazu gibt es in den FAQ auf der Projektseite";



}
