package de.lannelor.finance.websync.institute.volkswagenfinancialservices;

import java.util.ArrayList;

/**
 * Besides the shared option fields, this class also carries password limits, the sync window and
 * the live and demo URLs. WebAuth reads LOGIN_URL and WebDemoAccess reads LOGIN_URL_DEMO.
 * MAX_DATASYNC_TIME is built from long factors: 1000*60*60*24*450 = 38,880,000,000 ms (450 days),
 * which would overflow an int.
 */
public class InstitutOptions_VolkswagenBank {

    // The shortname of the institute. Must equal to the class prefix and
    // the institutLogo-File postfix (e.g. "VWBank")
    public static final String SHORT_NAME = "VWBank";
    // Equal to SHORT_NAME, could be ex. "VW Bank"
    public static final String LONG_NAME = "Volkswagen Bank";
    // The string which identifies the log entries
    public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";
    // Definition of the BLZ
    public static final String BLZ = "27020000";
    // Kontonumer for old HBCI and FinTS access
    public static final String KONTONUMMER = "";
    // Definition of the local iban - generated in runtime
    public static final String IBAN = "";
    // Definition of the local bic
    public static final String BIC = "VOWADE2BXXX";

    // Definition of the password minimum size
    public static final int MIN_PASS_LENGTH = 5;
    // Definition of the password maximum size
    public static final int MAX_PASS_LENGTH = 99;
    // Definition of custom characteristics used at in the url-string (normally deactivated when empty)
    public static final String INSTITUT_CHARACTERISTICS = "";
    // Definition of the institute specific maximum preload time for sync data (in ms)
    public static final long MAX_DATASYNC_TIME = 1000L * 60L * 60L * 24L * 450L;

    // Definition of the URL which should be used for login
    public static final String LOGIN_URL = "https://banking.vwfs.de/PBODE-FE-UI/#/login";
    /**
     * Entry point opened by WebDemoAccess instead of LOGIN_URL. No credentials are sent to it.
     */
    public static final String LOGIN_URL_DEMO = "https://banking.vwfs.de/demokonto";
    // Definition of the URL for account overview
    public static final String ACCOUNTS_URL = "https://banking.vwfs.de/PBODE-FE-UI/#/accountoverview";
    /**
     * Demo counterpart of ACCOUNTS_URL. The '#/accountoverview' route is the same, and only the
     * application path before '#' differs.
     */
    public static final String ACCOUNTS_URL_DEMO = "https://banking.vwfs.de/Demo/#/accountoverview";

    // Should the additional OnlineTean-JAR be loaded via WebAuthentication
    // or is the SeleniumWebDriver used?
    public static final String neededEngines = "selenium";
    // Based on app-name or OS-Arch:
    // exclude library on some app/OS-Arch/... No exclude if empty (also if not set)
    public static final String excludeSeleniumOn = "";
    /**
     * An empty value, here and in the lines below, means the library is never excluded, as stated
     * for excludeSeleniumOn.
     */
    public static final String excludeHTMLUnitOn = "";
    public static final String excludePhantomJsOn = "";
    public static final String excludePDFBoxOn = "";
    public static final String excludePOIOn = "";
    public static final String excludeBrowserUpProxyOn = "";

    // Definition of the Logo file name
    public static final String LOGO_PATH = "institutlogo-volkswagenbank.png";

    // Definition of the AD-URL
    public static final String AD_URL = "http://www.volkswagenbank.de";

    // Definition of the note for field "Zugangsdaten"
    public static final String USERNAME_NOTE = "Ihre Kundennummer der Bank (haben Sie per Post erhalten)";
    // Definition of the note for field "Kontonummer"
    public static final String ACCOUNTNR_NOTE = "Die Kontonummer des abzurufenden Kontos (so wie Teil der IBAN fett-gedruckt im Online-Banking angegeben) oder die 10 letzten Stellen der Kreditkartennummer";
    // Definition of a list for autofill the "Kontonummer". Leave empty if free
    // input or if a source is needed.
    static public final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>(){};
    // Definition of a list for autofill the "BLZ - Bankname"
    static public final ArrayList<String> BANKNR_LIST = new ArrayList<String>(){};
    // Should the fix account number source get shown at runtime?
    public static final boolean NEED_SUBACCOUNTNR = false;
    // Definition of the note for field "Unterkonto-Nr"
    public static final String SUBACCOUNTNR_NOTE = "";
    // Definition of a list for autofill the "Unterkonto-Nr". Leave empty if free
    // input or if a source is needed.
    static public ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>(){};
    // Should the  account number source get shown at runtime?
    public static final boolean NEED_CREDITCARDNR = false;
    // Definition of the type of the downloaded account (default = GIRO-account)
    // Leave ACCOUNTTYPE2 empty for normal account types (GIRO with overdraft possibility or CREDITCARD)
    // else activate the slider and preselect the right position or use
    public static final String ACCOUNTTYPE1 = "Onlinekonto";
    /**
     * Left empty, so only ACCOUNTTYPE1 applies and no slider position is preselected.
     */
    public static final String ACCOUNTTYPE2 = "";
    // Definition of addditional login attributes (i.e. used from SecurePIM)
    public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>(){};
    // Definition of the note for field "Loginattribute"
    public static final String EXTRAATTRIBUTES_NOTE = "";

}
