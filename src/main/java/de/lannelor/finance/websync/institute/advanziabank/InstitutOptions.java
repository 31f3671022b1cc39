package de.lannelor.finance.websync.institute.advanziabank;

import java.util.ArrayList;

/**
 * Static settings for this institute extension. InstitutOptions_free and
 * InstitutOptions_gebuehrenfrei declare most of the same constant names with their own values. A
 * field renamed here needs the same change there to keep the three classes parallel.
 */
public class InstitutOptions {
	// WebSync default settings for new generic online institute extensions
	/**
	 * SHORT_NAME: Short description of the bank/institute/service.<br>
	 * Logging places, e.g. log output and websync.html files without "[WebSync:" and
	 * "]" in the string.<br>
	 * Default: Extension Package Name.<br>
	 * DEFAULT: Cut last character...
	 */
	public static final String SHORT_NAME = "Advanzia";

	/**
	 * LONG_NAME: Long description of the bank/institut/service.<br>
	 * Instead of "-" a space is used for the long name at login.<br>
	 * Default: e.g. InstitutOptions.SHORT_NAME<br>
	 * DEFAULT: InstitutOptions.SHORT_NAME
	 */
	public static final String LONG_NAME = "Advanzia Bank S.A.";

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
	 * MIN_PASS_LENGTH: Minimum length of the password or PIN to use for login.<br>
	 * Default: 1.<br>
	 * DEFAULT: 1.
	 */
	public static final int MIN_PASS_LENGTH = 6;

	/**
	 * MAX_PASS_LENGTH: Maximum length of the password or PIN to use for login.<br>
	 * Default: 99.<br>
	 * DEFAULT: 99.
	 */
	public static final int MAX_PASS_LENGTH = 99;

	/**
	 * INSTITUT_CHARACTERISTICS: Define the characteristics of the extension or the institute.<br>
	 * Default: "" (empty String).<br>
	 * Possible settings:
	 * - "kontoauszugOnly"
	 * - "twoStepAuthentication"
	 * - "useDecoupledChallenge"
	 * - "noHomebankingRetrieval"
	 * - "sendHeartbeat"
	 * - "needAccountsWithoutBalance"
	 * - "needPayeeFusion"
	 * - "needTransPurpFusion"
	 * - "needTransInfoMappingToFrom"
	 * - "storeSharedSecret"
	 * - "needTANChallengeNumberPrefetch"
	 * - "needTANChallengeSEPAPrefetch"
	 * - "needTANChallengeInfoPrefetch"
	 * - "needSepaTANCombinedLogin"
	 * Default: "".<br>
	 * DEFAULT: "".
	 */
	public static final String INSTITUT_CHARACTERISTICS = "needTransPurpFusion";

	/**
	 * MAX_DATASYNC_TIME: Maximum number of milliseconds used for data synchronization.<br>
	 * Account and transaction data older than this time will be ignored during synchronization.<br>
	 * Setting this value to 0 will synchronize all data the institute will provide.
	 * Default: 6*31*24*60*60*1000 (6 months).<br>
	 * DEFAULT: 6*31*24*60*60*1000 (6 months).
	 */
	public static final long MAX_DATASYNC_TIME = 273040000000L;

	/**
	 * LOGIN_URL: Login-URL of the institut/institute.<br>
	 * Default: none.<br>
	 * DEFAULT: "".
	 */
	public static final String LOGIN_URL = "https://mein.advanzia.com/b2b/de/";
	public static final String LOGIN_URL_OLD = "https://mein.advanziakonto.com";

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
	public static final String neededEngines = "htmlunit,selenium,pdfbox";

	/**
	 * Exclude the usage of a special engine on the typeOfAccounts-List set below, containing the given strings (separated by comma).
	 * Remember: Engines to be specially excluded have to be enabled above first (See "neededEngines" above).
	 * Remove the definition or add an empty, e.g. as String, to activate the engine.
	 */
	public static final String excludeSeleniumOn = "Tagesgeld";
	/**
	 * Per the note above, each exclude string is matched as a substring of the account type.
	 * "Tagesgeldkonto" contains "Tagesgeld", so Selenium is skipped for that type.
	 * "Kreditkartenkonto" contains "Kreditkarte", so HtmlUnit is skipped for that type. Both
	 * engines are listed in neededEngines, which the exclusion requires.
	 */
	public static final String excludeHTMLUnitOn = "Kreditkarte";
	/**
	 * An empty string excludes nothing, so the engine runs for every account type it is enabled
	 * for.
	 */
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
	public static final String LOGO_PATH = "institutlogo-advanziabank.png"; // Save as data into resource engine or put it as an own package
	public static final String AD_URL = "https://www.advanzia.com/de-de/privatkunden";
	public static final String USERNAME_NOTE = "Ihr(e) Zugangsnummer/Benutzername für den Login auf der Webseite des Online-Banking";
	/**
	 * The same hint text appears in both sibling option classes. Keep all three in step if the
	 * expected account-number format changes.
	 */
	public static final String ACCOUNTNR_NOTE = "Die letzten 13 Stellen der IBAN des abzurufenden Kontos; finden Sie in einer PDF-Rechnung";
	/**
	 * Double-brace initialisation builds an anonymous ArrayList subclass. The empty block leaves
	 * the list empty, so no fixed account numbers are offered. final pins only the reference; the
	 * list contents stay mutable.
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
	public static final String SUBACCOUNTNR_NOTE = "";
	/**
	 * Unlike the other lists this field is not final, so the reference itself can be replaced at
	 * runtime. Its single entry "Kreditkarte" is the same string that excludeHTMLUnitOn uses.
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{
		add("Kreditkarte");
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
	public static final boolean NEED_CREDITCARDNR = true;
	/**
	 * Two account types are defined here, matching NEED_CREDITCARDNR = true. Each string serves as
	 * SQL, configuration and dropdown value at once, so renaming one changes all three. Both
	 * strings must keep containing the exclude substrings above, or the engine split between the
	 * two types changes.
	 */
	public static final String ACCOUNTTYPE1 = "Tagesgeldkonto"; // Do NOT use "_OTHER_"
	public static final String ACCOUNTTYPE2 = "Kreditkartenkonto";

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
