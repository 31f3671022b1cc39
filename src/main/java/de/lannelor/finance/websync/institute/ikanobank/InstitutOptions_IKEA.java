/*
 * Constants for a payment-card product reached through the same portal, with the same field names
 * as InstitutOptions plus addresses for transaction selection, transfer and logout. Only field
 * initialisers run here; the shown WebAuth and WebUtils take their values from InstitutOptions
 * rather than from this class.
 */
package de.lannelor.finance.websync.institute.ikanobank;

public class InstitutOptions_IKEA {
	// Properties of the analysed bank.
	public static final String SHORT_NAME = "IKEA";
	public static final String LONG_NAME = "IKEA FAMILY Bezahlkarte";
	public static final String LOGIDENT = "[WebSync:IKEA] ";
	public static final String BLZ = "51430300";
	public static final String KONTONUMMER = "6228450001";
	public static final String IBAN = "DE77514303006228450001";
	public static final String BIC = "NDEADEFFXXX";
	public static final String INSTITUT_CHARACTERISTICS = "";
	/**
	 * Computed separately from InstitutOptions.MAX_DATASYNC_TIME when this class is initialised,
	 * so the two values differ by the time between the two class loads.
	 */
	public static final long MAX_DATASYNC_TIME = new java.util.Date().getTime() - new java.util.GregorianCalendar(2001, 0, 1).getTimeInMillis();
	public static final String LOGIN_URL = "https://www.ikano-storeportal.de/plus-iss/iss/login.xhtml?prodCode=MSHCC&&&&&&&&&&&&&&&&&&&&&&&&&&&&&";
	public static final String SELECT_URL = "https://www.ikano-storeportal.de/plus-iss/iss/auth/showTransactions/transactions.xhtml";
	public static final String TRANSFER_URL = "https://www.ikano-storeportal.de/plus-iss/iss/auth/transferMoney/transferReferenceAccount.xhtml";
	/**
	 * Direct logout request address; WebAuth.logout instead clicks the last menu link of the page
	 * the client currently shows.
	 */
	public static final String LOGOUT_URL = "https://www.ikano-storeportal.de/plus-iss/iss/item.jsf?conversationPropagation=none&actionMethod=iss%2Fauth%2FshowTransactions%2Ftransactions.xhtml%3Aidentity.logout";
	public static final String neededEngines = "htmlunit";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";
	public static final String LOGO_PATH = "institutlogo-ikeafamily.png";
	public static final String AD_URL = "http://www.ikea.com/de/de/store/ulm/ikea_family";
	public static final String USERNAME_NOTE = "Vorzugsweise Ihre Vertragsnummer. Alternativ Ihr Benutzername oder die Kartennummer (Beginnt mit 627598024)";
	public static final String ACCOUNTNR_NOTE = "";
	/**
	 * Anonymous subclass filled in its instance initialiser; the single entry follows the same
	 * number, separator, label form as InstitutOptions.
	 */
	public static final java.util.ArrayList<String> FIXACCOUNTNR_LIST = new java.util.ArrayList<String>() {
		{
			add(KONTONUMMER + " - IKEA FAMILY Bezahlkarte");
		}
	};
	/**
	 * The empty anonymous body yields an empty list, so no bank code choice is offered here, while
	 * InstitutOptions offers one.
	 */
	public static final java.util.ArrayList<String> BANKNR_LIST = new java.util.ArrayList<String>() {};
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final String SUBACCOUNTNR_NOTE = "";
	public static java.util.ArrayList<String> FIXSUBACCOUNT_LIST = new java.util.ArrayList<String>() {};
	public static final boolean NEED_CREDITCARDNR = false;
	public static final String ACCOUNTTYPE1 = "FAMILY Bezahlkarte";
	public static final String ACCOUNTTYPE2 = "";
	public static final java.util.ArrayList<String> EXTRAATTRIBUTES_LIST = new java.util.ArrayList<String>() {};
	public static final String EXTRAATTRIBUTES_NOTE = "";


}
