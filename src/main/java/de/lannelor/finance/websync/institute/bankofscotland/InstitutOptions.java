package de.lannelor.finance.websync.institute.bankofscotland;

import java.util.ArrayList;

/**
 * Contains the institute settings of "BankOfScotland".
 * <br/>
 * <br/>Used engines: "selenium,poi".
 * <br/>
 */

public class InstitutOptions
{
  /**
   * SHORT_NAME, used on filesystem<br/><i>REQUIRED!</i>
   */
  public static final String SHORT_NAME = "BankOfScotland";

  /**
   * LONG_NAME, as in URL<br/><i>REQUIRED!</i>
   */
  public static final String LONG_NAME = "Bank of Scotland";

  /**
   * Logging identifier<br/><i>REQUIRED!</i>
   */
  public static final String LOGIDENT = "[WebSync:"+SHORT_NAME+"] ";

  /**
   * Bank identifier (deutsche Bankleitzahl)
   */
  public static final String BLZ = "50220500";

  /**
   * Account number (deutsche Bankkontonummer, entfaellt, wenn IBAN)
   */
  public static final String KONTONUMMER = "";

  /**
   * IBAN (es fehlt in einem Fall offiziell der Prefix 'IBAN')
   */
  public static final String IBAN = "";

  /**
   * BIC (Swift)
   */
  public static final String BIC = "BOFSDEF1XXX";

  /**
   * Password length
   */
  public static final int MIN_PASS_LENGTH = 8;
  /**
   * Upper bound of the password length range that starts at MIN_PASS_LENGTH (8); keep it at or
   * above that minimum so the range is never empty.
   */
  public static final int MAX_PASS_LENGTH = 99;

  /**
   * Size of the InputFields of the account Inputmask
   */
  public static final String INSTITUT_CHARACTERISTICS = "";

  /**
   * Duration between two synchronization-duplicates-checks (15 years in milliseconds)
   */
  public static final long MAX_DATASYNC_TIME = 1000L * 60 * 60 * 24 * 365 * 15;

  /**
   * Page with the Login functionality
   */
  public static final String LOGIN_URL = "https://banking.bankofscotland.de/eBankingClient/pages/login/login.jsf#login";

  /**
   * Page with the Account functionality
   */
  public static final String ACCESS_URL = "https://banking.bankofscotland.de/netbankingde/internet";

  /**
   * Used engines
   */
  public static final String neededEngines = "selenium,poi";
  /**
   * Exclusion settings, one per engine. Of these, only Selenium and POI appear in neededEngines,
   * so this entry and the POI entry are the ones tied to engines this institute uses.
   */
  public static final String excludeSeleniumOn = "";
  public static final String excludeHTMLUnitOn = "";
  public static final String excludePhantomJsOn = "";
  public static final String excludePDFBoxOn = "";
  /**
   * Pairs with the "poi" entry in neededEngines, as the Selenium setting above pairs with
   * "selenium".
   */
  public static final String excludePOIOn = "";
  public static final String excludeBrowserUpProxyOn = "";

  /**
   * The institute logo in images-subdirectory
   */
  public static final String LOGO_PATH = "institutlogo-bankofscotland.png";

  /**
   * Reference URL of the institute
   */
  public static final String AD_URL = "https://www.bankofscotland.de";

  /**
   * Inputmask username
   * -> Meaning of the username for accessing the online banking
   */
  public static final String USERNAME_NOTE = "Ihr Benutzername f\u00fcr den Login auf der Webseite des Online-Banking";

  /**
   * Inputmask account number
   * -> Meaning of the account number
   */
  public static final String ACCOUNTNR_NOTE = "Ihre Kontonummer (meist 8-stellig, z. B. mit 0)";

  /**
   * Inputmask account number
   * -> Used as a ComboBox if at least two elements in the list (e. g. ["1234567-1","1234567-2"]).
   */
  public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>()
  {
  };

  /**
   * Inputmask institute number
   * -> Used as a ComboBox if at least two elements in the list (e. g. ["123456789","12345678","012345678"]).
   */
  public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>()
  {
  };

  /**
   * Inputmask subaccount number
   * -> Show Inputmask field for the subaccount number if true
   */
  public static final boolean NEED_SUBACCOUNTNR = false;

  /**
   * Inputmask subaccount number
   * -> Meaning of the subaccount number
   */
  public static final String SUBACCOUNTNR_NOTE = "";

  /**
   * Inputmask subaccount number
   * -> Used as a ComboBox if at least two elements in the list (e. g. ["123456789","12345678","012345678"]).
   */
  public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>()
  {
  };

  /**
   * Inputmask credit card number
   * -> Show Inputmask field for the credit card number if true
   */
  public static final boolean NEED_CREDITCARDNR = false;

  /**
   * Inputmask account type 1
   * -> Combo Box with selectable account values
   */
  public static final String ACCOUNTTYPE1 = "Tagesgeldkonto";

  /**
   * Inputmask account type 2
   * -> Combo Box with selectable program values
   */
  public static final String ACCOUNTTYPE2 = "";

  /**
   * Inputmask extra attribute
   * -> Used as a ComboBox if at least two elements in the list (e. g. ["type1","type2"]).
   */
  public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>()
  {
  };

  /**
   * Inputmask extra attribute
   * -> Meaning of the extra attribute details
   */
  public static final String EXTRAATTRIBUTES_NOTE = "";

}
