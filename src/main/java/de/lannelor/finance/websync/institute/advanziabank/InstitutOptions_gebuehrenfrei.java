package de.lannelor.finance.websync.institute.advanziabank;

import java.util.ArrayList;

/**
 * Same layout as InstitutOptions_free. SHORT_NAME holds a non-ASCII 'ü' that also ends up in
 * LOGIDENT and FIXSUBACCOUNT_LIST. This file must therefore be compiled with the encoding it is
 * saved in, or these strings change.
 */
public class InstitutOptions_gebuehrenfrei {
	// WebSync default settings for new generic online institute extensions
	/**
	 * SHORT_NAME: Short description of the bank/institute/service.<br>
	 * Logging places, e.g. log output and websync.html files without "[WebSync:" and
	 * "]" in the string.<br>
	 * Default: Extension Package Name.<br>
	 * DEFAULT: Cut last character...
	 */
	public static final String SHORT_NAME = "gebührenfrei.de";

	/**
	 * LONG_NAME: Long description of the bank/institut/service.<br>
	 * Instead of "-" a space is used for the long name at login.<br>
	 * Default: e.g. InstitutOptions.SHORT_NAME<br>
	 * DEFAULT: InstitutOptions.SHORT_NAME
	 */
	public static final String LONG_NAME = "gebührenfrei.de (Advanzia Bank)";

	/**
	 * LOGIDENT: Identifier used as labeling for logging
	 * Default: "[WebSync:<SHORT_NAME>] "
	 * DO NOT CHANGE THIS!
	 */
	public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";

	/**
	 * BLZ: Bank identifier code.<br>
	 * Default: empty.<br>
	 * DEFAULT: "".
	 */
	public static final String BLZ = "00000344";

	/**
	 * KONTONUMMER: Account number.<br>
	 * Default: empty.<br>
	 * DEFAULT: "".
	 */
	public static final String KONTONUMMER = "";

	/**
	 * IBAN: IBAN to use within Sepa transaction, if needed (instead of BLZ/account number).<br>
	 * Default: empty.<br>
	 * DEFAULT: "".
	 */
	public static final String IBAN = "";

	/**
	 * BIC: BIC code to use within Sepa transaction, if needed.<br>
	 * Default: empty.<br>
	 * DEFAULT: "".
	 */
	public static final String BIC = "ADVZLULLXXX";

	/**
	 * LOGIN_URL: Login-URL of the institut/institute.<br>
	 * Default: none.<br>
	 * DEFAULT: "".
	 */
	public static final String LOGIN_URL = "https://mein.gebuhrenfrei.com/b2c/de/";

	/**
	 * neededEngines: Needed research engines for the service.<br>
	 * Default: htmlunit.<br>
	 * DEFAULT: htmlunit.<br>
	 * Possible settings:
	 * - "htmlunit", HtmlUnit
	 * - "browserUp,HtmlUnit", BrowserUpProxy and HtmlUnit
	 * - "selenium", Selenium
	 * - "browserUp,selenium", BrowserUpProxy and Selenium
	 * - "phantomjs", PhantomJS
	 * - "browserUp,phantomjs", BrowserUpProxy and PhantomJS
	 * - "pdfbox", Tabulva
	 * - "poi", Apache POI
	 * IMPORTANT:
	 * Add dependency to phantomjsdriver in build.gradle if PhantomJS
	 * Add dependency to browserup-proxy-core in build.grade if BrowserUp
	 * Add dependency to htmlunit-core-js in build.grade if HtmlUnit
	 * Need also additional PhantomJS software package on linux
	 */
	public static final String neededEngines = "selenium,pdfbox";

	/**
	 * Exclude the usage of a special engine on the typeOfAccounts-List set below, containing the given strings (separated by comma).
	 * Remember: Engines to be specially excluded have to be enabled above first (See "neededEngines" above).
	 * Remove the definition or add an empty, e.g. as String, to activate the engine.
	 */
	public static final String excludeSeleniumOn = "";
	/**
	 * Only Selenium and PDFBox are enabled. Exclude strings for engines missing from neededEngines
	 * have nothing to act on. The empty ones keep both enabled engines active for the single
	 * account type.
	 */
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	/**
	 * Login dialog entries.<br>
	 * Default: none.<br><br>
	 * LOGO_PATH: Path as String to if providing an own institut logo for the login dialog.
	 * AD_URL: Advertisement URL, visible at the login dialog.
	 * USERNAME_NOTE: String of note for the username needed to login.
	 * ACCOUNTNR_NOTE: String of note for the account number needed to login.
	 * FIXACCOUNTNR_LIST: ArrayList<String> of possible account numbers to be provided on the login dialog.
	 * BANKNR_LIST: ArrayList<String> of bank numbers to be to login.
	 */
	public static final String LOGO_PATH = "institutlogo-gebuehrenfrei.png"; // Save as data into resource engine or put it as an own package
	/**
	 * The host is spelled with the umlaut here, while LOGIN_URL uses an ASCII host; neither value
	 * is derived from the other.
	 */
	public static final String AD_URL = "https://gebührenfrei.de";
	public static final String USERNAME_NOTE = "Ihre Anmeldekennung wie beim Online-Banking";
	public static final String ACCOUNTNR_NOTE = "Die letzten 13 Stellen der IBAN des abzurufenden Kontos; finden Sie in einer PDF-Rechnung";
	/**
	 * Empty double-brace lists: no fixed account or bank numbers are offered. final fixes only the
	 * reference, not the contents.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{
		// FIXACCOUNTNR_LIST - Put here a fixed list of accounts the user should provide
	}};
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {{
		// BANKNR_LIST - Put here a optional list of bank number to be used
	}};

	/**
	 * Set it to true, if dealing with e.g. accountType has subAccounts
	 * NEED_SUBACCOUNTNR: Ask for optional subAccount information.<br>
	 * Set it to true if there is a "sub-account" and give further description
	 * SUBACCOUNTNR_NOTE: String of note for the account number needed to login.<br>
	 * Default: none.<br>
	 * DEFAULT: false.<br>
	 * DEFAULT: empty.
	 */
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final String SUBACCOUNTNR_NOTE = "Von welchem Anbieter ist die Kreditkarte";
	/**
	 * Not final, so the reference can be replaced at runtime.
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{
		// Takes the text before the first space of LONG_NAME, which here equals SHORT_NAME
		// including its umlaut. split always yields at least one element, so [0] never throws.
		add(LONG_NAME.split(" ")[0]);
	}};

	/**
	 * Set it to true, if dealing with more than one accountType, e.g. Depot and Girokonto.
	 * Set it to false, if institute dealing never with more than one accountType, e.g. only Girokonto
	 * Definition of the two account types (e.g. "Girokonto" and "Tagesgeldkonto"):
	 * ACCOUNTTYPE1|2: The same strings will be used within SQL, plugin configuration and the dropdown menu.<br>
	 * DO NOT USE: "_OTHER_" !<br>
	 * Default: none.<br>
	 * DEFAULT: false.<br>
	 * DEFAULT: empty.
	 */
	public static final boolean NEED_CREDITCARDNR = false;
	/**
	 * Single account type, with ACCOUNTTYPE2 empty and NEED_CREDITCARDNR false. The string doubles
	 * as SQL, configuration and dropdown value, so renaming it changes all three.
	 */
	public static final String ACCOUNTTYPE1 = "Kreditkartenkonto"; // Do NOT use "_OTHER_"
	public static final String ACCOUNTTYPE2 = "";

	/**
	 * Sometimes there's a need for more login credentials, e.g. second-password
	 * or knowledge-based "security questions", set below.
	 * EXTRAATTRIBUTES_NOTE: String of note/instructions to be used for user login.<br>
	 * EXTRACTTRIBUTES_LIST: ArrayList<String> of extra attributes to be used for the user login.<br>
	 * Default: none.<br>
	 * DEFAULT: "".<br>
	 * DEFAULT: new ArrayList<String>().
	 */
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {{
	}};
	public static final String EXTRAATTRIBUTES_NOTE = "";

}
