/*
 * Provides the same set of static settings for a second institute. It adds a sync window computed
 * at run time and extra page addresses for the start page, the transaction list and the
 * new-transfer form. All four lists stay empty. The two boolean flags switch off sub-account and
 * card numbers, and among the hint fields only the username and account-number notes carry text.
 */
package de.lannelor.finance.websync.institute.fidorbank;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class InstitutOptions {

	// Fixe Bank-Parameter
	public static final String SHORT_NAME = "FidorBank";
	public static final String LONG_NAME = "Fidor Bank AG";
	
	public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";
	public static final String BLZ = "70022200";
	public static final String KONTONUMMER = "";
	public static final String IBAN = "";
	public static final String BIC = "FDDODEMMXXX";
	public static final int MIN_PASS_LENGTH = 8;
	public static final int MAX_PASS_LENGTH = 99;
	public static final String INSTITUT_CHARACTERISTICS = "needTransDateAndOrValutaFusion";
	// Zeitspanne vom 01.01.2009 bis zum Laden der Klasse
	public static final long MAX_DATASYNC_TIME = new Date().getTime() - new GregorianCalendar(2009, 0, 1).getTimeInMillis();
	public static final String LOGIN_URL = "https://auth.fidor.de/session/new";
	public static final String STARTPAGE_URL = "https://banking.fidor.de/smart-account";
	public static final String TRANSACTIONS_URL = "https://banking.fidor.de/smart-account/transactions";
	public static final String SEND_TRANSACTION_URL = "https://banking.fidor.de/smart-account/bank_transfers/new";
	/**
	 * The from and to query parameters hold the literal tokens FDFMFJ and TDTMTJ. Nothing in this
	 * class replaces them, so the string cannot be used as a request address without changes.
	 */
	public static final String CSV_URL = "https://banking.fidor.de/smart-account/transactions.csv?from=FDFMFJ&time_selection=from_to&to=TDTMTJ";
	public static final String LOGOUT_URL = "https://banking.fidor.de/logout";

	public static final String neededEngines = "selenium";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn 	 = "";
	public static final String excludePOIOn 			 = "";
	public static final String excludeBrowserUpProxyOn = "";
	public static final String LOGO_PATH = "institutlogo-fidorbank.png";
	public static final String AD_URL = "https://banking.fidor.de/registrierung?ibid=YOUR_REFERRAL_ID";
	
	// Login Parameter
	public static final String USERNAME_NOTE = "Ihre E-Mail-Adresse für den Login auf der Webseite des Online-Banking";
	public static final String ACCOUNTNR_NOTE = "Erhalten Sie nach voller Legimitierung in Ihrem Online-Konto angezeigt (letzten 10 Stellen der IBAN)";
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{
	}};
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {{	
	}};
	public static final boolean NEED_SUBACCOUNTNR = false;
  public static final String SUBACCOUNTNR_NOTE = "";	
  public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {{
  }};	
	public static final boolean NEED_CREDITCARDNR = false;
	public static final String ACCOUNTTYPE1 = "Girokonto";
	public static final String ACCOUNTTYPE2 = "";
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {{
	}};
	public static final String EXTRAATTRIBUTES_NOTE = "";
}
