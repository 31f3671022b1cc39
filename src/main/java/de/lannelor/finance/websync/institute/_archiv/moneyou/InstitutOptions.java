/*
 * Holds the fixed settings of one archived bank connector: display names, log prefix, bank
 * identifiers, password limits, sync window, page addresses, required browser engine and hints for
 * user input. All members are static, every one but FIXSUBACCOUNT_LIST is final, and the list
 * fields start empty.
 */
package de.lannelor.finance.websync.institute._archiv.moneyou;

import java.util.ArrayList;

public class InstitutOptions {

	public static final String   SHORT_NAME = "MoneYou";
	public static final String   LONG_NAME = "MoneYou (ABN AMRO Bank)";
	public static final String   LOGIDENT = "[WebSync:MoneYou] ";
	public static final String   BLZ = "50324040";
	public static final String   KONTONUMMER = "";
	public static final String   IBAN = "";
	public static final String   BIC = "FTSBDEFAMYO";
	/**
	 * Together with MAX_PASS_LENGTH this gives the expected password length range of 8 to 30
	 * characters.
	 */
	public static final int      MIN_PASS_LENGTH = 8;
	public static final int      MAX_PASS_LENGTH = 30;
	public static final String   INSTITUT_CHARACTERISTICS = "";
	public static final long     MAX_DATASYNC_TIME = 473040000000L; // 15 * 365 days in milliseconds
	public static final String   LOGIN_URL = "https://www.moneyou.de/personalpage/login";
	public static final String   SELECT_URL = "https://www.moneyou.de/persoenlicheseite/uebersicht";
	public static final String   FIX_URL = "https://www.moneyou.de/persoenlicheseite/festgeld";
	public static final String   LOGOUT_URL = "https://www.moneyou.de/personalpage/api/security/logout";
	/**
	 * Only one engine is named, and every exclude string below is empty.
	 */
	public static final String   neededEngines = "selenium" ;
	public static final String   excludeSeleniumOn = "";
	public static final String   excludeHTMLUnitOn = "" ;
	public static final String   excludePhantomJsOn = "" ;
	public static final String   excludePDFBoxOn = "" ;
	public static final String   excludePOIOn = "";
	public static final String   excludeBrowserUpProxyOn = "";
	public static final String   LOGO_PATH = "institutlogo-moneyou.png";
	public static final String   AD_URL = "http://www.moneyou.de";
	public static final String   USERNAME_NOTE = "Ihre Nutzer-ID (Anmeldekennung) für den Login auf der Webseite des Online-Banking";
	/**
	 * The example prefix ends in the BLZ digits, just as a German IBAN carries the bank code right
	 * after its two check digits.
	 */
	public static final String   ACCOUNTNR_NOTE = "Ihre Kontonummer (finden Sie z. B. Online als IBAN, ohne Zusatz DEXX50324040)";
	/**
	 * Double-brace initialization makes each such list an anonymous ArrayList subclass with an
	 * empty initializer block, so it starts with no entries; final fixes only the reference, not
	 * the contents.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{

	}};
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {{

	}};
	public static final boolean  NEED_SUBACCOUNTNR = false;
	public static final String   SUBACCOUNTNR_NOTE = "";
	/**
	 * Unlike the neighbouring lists this field is not final, so the reference itself can be
	 * replaced at runtime.
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{

	}};;
	public static final boolean  NEED_CREDITCARDNR = false;
	public static final String   ACCOUNTTYPE1 = "Tagesgeldkonto";
	public static final String   ACCOUNTTYPE2 = "";
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {{

	}};
	public static final String   EXTRAATTRIBUTES_NOTE = "";


}
