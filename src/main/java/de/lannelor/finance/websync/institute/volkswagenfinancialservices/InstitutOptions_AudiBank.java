package de.lannelor.finance.websync.institute.volkswagenfinancialservices;

import java.util.ArrayList;

/**
 * Holds only static constants for the Audi Bank entry. SHORT_NAME, the class suffix and the
 * lowercase logo name institutlogo-audibank.png are not linked in code, so a rename must change
 * all three by hand. IBAN and KONTONUMMER stay empty here.
 */
public class InstitutOptions_AudiBank {

    // The shortname of the institute. Must equal to the class prefix and
    // the institutLogo-File postfix (e.g. "AudiBank")
    public static final String SHORT_NAME = "AudiBank";
    // Equal to SHORT_NAME, could be ex. "Audi Bank"
    public static final String LONG_NAME = "Audi Bank";
    // The string which identifies the log entries
    public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";
    // Definition of the BLZ
    public static final String BLZ = "27020001";
    // Kontonumer for old HBCI and FinTS access
    public static final String KONTONUMMER = "";
    // Definition of the local iban - generated in runtime
    public static final String IBAN = "";
    // Definition of the local bic
    public static final String BIC = "AUDFDE21XXX";
    // Should the additional OnlineTean-JAR be loaded via WebAuthentication
    // or is the SeleniumWebDriver used?
    public static final String neededEngines = "selenium";
    // Based on app-name or OS-Arch:
    // exclude library on some app/OS-Arch/... No exclude if empty (also if not set)
    public static final String excludeSeleniumOn = "";
    /**
     * Same rule as excludeSeleniumOn for this and the following exclude strings: an empty value
     * means the library is not excluded for this institute.
     */
    public static final String excludeHTMLUnitOn = "";
    public static final String excludePhantomJsOn = "";
    public static final String excludePDFBoxOn = "";
    public static final String excludePOIOn = "";
    public static final String excludeBrowserUpProxyOn = "";

    // Definition of the Logo file name
    public static final String LOGO_PATH = "institutlogo-audibank.png";

    // Definition of the AD-URL
    public static final String AD_URL = "http://www.audibank.de";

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
     * Left empty, so ACCOUNTTYPE1 ("Onlinekonto") is the only account type offered and no slider
     * position has to be preselected.
     */
    public static final String ACCOUNTTYPE2 = "";
    // Definition of addditional login attributes (i.e. used from SecurePIM)
    public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>(){};
    // Definition of the note for field "Loginattribute"
    public static final String EXTRAATTRIBUTES_NOTE = "";

}
