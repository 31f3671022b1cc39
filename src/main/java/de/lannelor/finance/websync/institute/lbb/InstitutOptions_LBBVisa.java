/*
 * Holds the fixed settings for a third card program as public static constants. It adds
 * password-length bounds, a maximum synchronisation span and a characteristics flag on top of the
 * fields its sibling classes share. API and postbox URLs are derived from MAIN_URL, and LOGIDENT
 * and the fixed account entry are built by concatenation. No method is defined.
 */
package de.lannelor.finance.websync.institute.lbb;

import java.util.ArrayList;

public class InstitutOptions_LBBVisa {

	// Allgemeine Institut-Optionen
	public static final String   	SHORT_NAME								= "LBB-VISA";
	/**
	 * A literal here rather than built from SHORT_NAME. Changing SHORT_NAME updates LOGIDENT but
	 * leaves this name and the fixed account entry unchanged.
	 */
	public static final String   	LONG_NAME								= "Landesbank Berlin (VISA)";
	public static final String		LOGIDENT								= "[WebSync:" + SHORT_NAME + "] ";
	public static final String 		BLZ										= "10050000";
	public static final String 		KONTONUMMER		 						= "0190706880";
	public static final String 		IBAN 									= "DE66100500000190706880";
	public static final String 		BIC 									= "BELADEBEXXX";
	/**
	 * Password-length bounds: 5 at the lower end and 99 at the upper.
	 */
	public static final int			MIN_PASS_LENGTH	 						= 5;
	public static final int			MAX_PASS_LENGTH	 						= 99;
	/**
	 * Ten years in milliseconds: 10 × 365 × 24 × 60 × 60 × 1000 = 315,360,000,000. The L suffixes
	 * keep the product in long, because in int it would overflow past about 2.1 billion. Leap days
	 * are not counted.
	 */
	public static final long		MAX_DATASYNC_TIME						= 10L * 365L * 24L * 60L * 60L * 1000L;
	
	/**
	 * A single flag name in a string.
	 */
	public static final String 		INSTITUT_CHARACTERISTICS				= "needTransPurpFusion";

	// Allgemeine Institut-WebSync-Optionen
	public static final String  	MAIN_URL								= "https://kkb.lbb.de";
	/**
	 * Built from MAIN_URL plus this program's path segment, as is the postbox URL below.
	 */
	public static final String		API_URL									= MAIN_URL + "/api/program/kkb/";
	public static final String		POSTBOX_URL								= MAIN_URL + "/postbox/overview";
	public static final String		neededEngines							= "selenium,pdfbox";
	
	public static final String 		excludeSeleniumOn						= "";
	public static final String 		excludeHTMLUnitOn						= "";
	public static final String 		excludePhantomJsOn						= ""; 
	public static final String 		excludePDFBoxOn							= "";
	public static final String 		excludePOIOn							= "";
	public static final String 		excludeBrowserUpProxyOn					= "";
	
	public static final String 		LOGO_PATH								= "institutlogo-lbbvisa.png";
	
	public static final String 		AD_URL									= "https://portal.lbb.de/site/lbb/portal";
	
	public static final String 		USERNAME_NOTE							= "Benutzername den Sie per 1-Cent-Überweisung auf Ihr Girokonto oder per Brief erhalten haben"; 
	public static final String 		ACCOUNTNR_NOTE							= "Die Kreditkartennummer der abzurufenden Karte";
	/**
	 * A single entry made of the account number, ' - ' and LONG_NAME. final fixes only the
	 * reference of this mutable anonymous ArrayList.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST           		= new ArrayList<String>() {{ add(KONTONUMMER + " - " + LONG_NAME); }};
	public static final ArrayList<String> BANKNR_LIST						= new ArrayList<String>() {{ }};
	public static final boolean 	NEED_SUBACCOUNTNR						= false;
	public static final String 		SUBACCOUNTNR_NOTE	 					= "Von welchem Anbieter ist die Kreditkarte";
	public static       ArrayList<String> FIXSUBACCOUNT_LIST        		= new ArrayList<String>() {{ add("LBB"); }};
	public static final boolean 	NEED_CREDITCARDNR						= false;
	public static final String 		ACCOUNTTYPE1							= "Kreditkartenkonto";
	public static final String 		ACCOUNTTYPE2							= "";
	
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST		 		= new ArrayList<String>() {{ }};
	public static final String 		EXTRAATTRIBUTES_NOTE 					= "";

}
