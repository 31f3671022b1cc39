/*
 * Holds the fixed settings for one credit-card program as public static constants. They cover
 * identity and bank-routing values, the portal, API and postbox addresses, a comma-separated list
 * of needed engines, and the logo and help texts shown to the user. They also include the fixed
 * account, sub-account and extra-attribute lists. There is no logic here; the derived names and
 * URLs are built by string concatenation, so changing SHORT_NAME or MAIN_URL updates everything
 * built from them.
 */
package de.lannelor.finance.websync.institute.lbb;

import java.util.ArrayList;

public class InstitutOptions_ADACVisa {

	// Allgemeine Institut-Optionen
	public static final String   	SHORT_NAME								= "ADAC-VISA";
	/**
	 * Built from SHORT_NAME, so the long name, the log prefix and the single fixed account entry
	 * all follow it.
	 */
	public static final String   	LONG_NAME								= "Landesbank Berlin (" + SHORT_NAME + ")";
	/**
	 * For a short name X this yields '[WebSync:X] ', and the trailing space separates the prefix
	 * from the message text appended after it.
	 */
	public static final String		LOGIDENT								= "[WebSync:" + SHORT_NAME + "] ";
	public static final String 		BLZ										= "10050000";
	public static final String 		KONTONUMMER		 						= "0190706880";
	public static final String 		IBAN 									= "DE66100500000190706880";
	public static final String 		BIC		 								= "BELADEBEXXX";


	// Allgemeine Institut-WebSync-Optionen
	public static final String  	MAIN_URL								= "https://adac.lbb.de";
	/**
	 * The API and postbox paths are appended to MAIN_URL, so a host change needs only that one
	 * constant.
	 */
	public static final String		API_URL									= MAIN_URL + "/api/program/ada/";
	public static final String		POSTBOX_URL								= MAIN_URL + "/postbox/overview";
	public static final String		neededEngines							= "selenium,pdfbox";
	
	public static final String 		excludeSeleniumOn						= "";
	public static final String 		excludeHTMLUnitOn						= "";
	public static final String 		excludePhantomJsOn						= ""; 
	public static final String 		excludePDFBoxOn							= "";
	public static final String 		excludePOIOn							= "";
	public static final String 		excludeBrowserUpProxyOn					= "";
	
	public static final String 		LOGO_PATH								= "institutlogo-adacvisa.png";
	
	public static final String 		AD_URL									= "https://kreditkarte.adac.de";
	
	public static final String 		USERNAME_NOTE							= "Benutzername den Sie per 1-Cent-Überweisung auf Ihr Girokonto oder per Brief erhalten haben"; 
	public static final String 		ACCOUNTNR_NOTE							= "Die Kreditkartennummer der abzurufenden Karte";
	/**
	 * Double-brace initialisation creates an anonymous ArrayList subclass with exactly one entry:
	 * account number, ' - ', then LONG_NAME. final fixes only the reference, so the list contents
	 * stay mutable for any code that holds it.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST          		= new ArrayList<String>() {{ add(KONTONUMMER + " - " + LONG_NAME); }};
	public static final ArrayList<String> BANKNR_LIST						= new ArrayList<String>() {{ }};
	public static final boolean 	NEED_SUBACCOUNTNR						= false;
	public static final String 		SUBACCOUNTNR_NOTE	 					= "Von welchem Anbieter ist die Kreditkarte";
	/**
	 * Holds one provider label for the sub-account choice.
	 */
	public static       ArrayList<String> FIXSUBACCOUNT_LIST        		= new ArrayList<String>() {{ add("ADAC"); }};
	public static final boolean 	NEED_CREDITCARDNR						= false;
	public static final String 		ACCOUNTTYPE1							= "Kreditkartenkonto";
	public static final String 		ACCOUNTTYPE2							= "";
	
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST		 		= new ArrayList<String>() {{ }};
	public static final String 		EXTRAATTRIBUTES_NOTE 					= "";

}
