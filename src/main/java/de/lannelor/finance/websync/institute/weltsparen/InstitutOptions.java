package de.lannelor.finance.websync.institute.weltsparen;

import java.util.ArrayList;

/**
 * Constant set describing the WeltSparen institute; it holds no state beyond these static fields.
 */
public class InstitutOptions {
	// Markenname des Institutes (wird nur für Logging genutzt)
	public static final String SHORT_NAME       = "WeltSparen";
	/**
	 * Passed to the cookie dialog handling and used in the logout success message.
	 */
	public static final String LONG_NAME        = "WeltSparen - Raisin GmbH";
	/**
	 * Written before every log line in WebAuth and joined directly to the per-method prefix, so
	 * the trailing space separates the two.
	 */
	public static final String LOGIDENT         = "[WebSync:WeltSparen] ";

	// Grunddaten für QuickSetup (KeepassXC etc.)
	public static final String BLZ              = "50330200";
	public static final String KONTONUMMER      = "";
	public static final String IBAN             = "";
	public static final String BIC              = "MHBFDEFFXXX";

	// Passwortdaten
	public static final int MIN_PASS_LENGTH        = 6;								// Optional: Min. Passwort-Länge 
	/**
	 * Together with MIN_PASS_LENGTH, this allows passwords of 6 to 99 characters.
	 */
	public static final int MAX_PASS_LENGTH        = 99;							// Optional: Max. Passwort-Länge 
	
	// Diverse Institut-Merkmale
	public static final String INSTITUT_CHARACTERISTICS = "";  
	                                                // Optional: Besonderheiten des Instituts
	public static final long MAX_DATASYNC_TIME    = 15768000000l * 30l;             // Optional: Maximaler Synchronisationszeitraum in ms (hier 30 x 6 Monate)
	
	// URLs
	public static final String LOGIN_URL          = "https://banking.weltsparen.de/savingglobal/#/Login";
	public static final String LOGOUT_URL         = "https://banking.weltsparen.de/savingglobal/part/Home?$event=logoutRetail";
	public static final String TRANSDOWNLOAD_URL  = "https://banking.weltsparen.de/savingglobal/#/Administration/Transactions";

	// Abhängige Bibliotheken, die benötigt werden
	public static final String neededEngines      = "selenium";       			// Selenium-Engine benötigt
	
	public static final String excludeSeleniumOn  = "";							// Optional: Betriebssysteme, auf denen die Bibliothek nicht installiert werden soll
	public static final String excludeHTMLUnitOn  = "";							// (mögliche Betriebssysteme: "windows","linux","mac","freebsd32","freebsd64","sunos","solaris")
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn    = "";
	public static final String excludePOIOn       = "";
	public static final String excludeBrowserUpProxyOn = "";
	
	// Logo
	public static final String LOGO_PATH        = "institutlogo-weltsparen.png"; // Optional: Dateiname des Logos
	
	// Sonstiges
	public static final String AD_URL           = "https://www.weltsparen.de/";  // Optional: URL für den Anzeigen-Button
		
	public static final String USERNAME_NOTE = "Ihre E-Mail oder Kontonummer für den Login auf der Webseite des Online-Banking";         // Hinweis zum Usernamen / Accountnr. (optional)
	
	public static final String ACCOUNTNR_NOTE = "Ihre Kontonummer (meist 8-stellig, z. B. mit 0)";           // Hinweis zur Kontonr. (optional)
	/**
	 * The double-brace form creates an anonymous ArrayList subclass, and entries belong in the
	 * empty initializer block. The field is final, but the list itself can still be changed.
	 */
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {	// Optional: Bankverbindungen des Institutes (leerlassen, wenn Institut dies noch nicht unterstützt)
		{	// Fester Kontenkatalog (leerlassen für dynamisch ermittelten)             
		}
	};
	
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {			// Optional: Bankrouting-Nr (BLZ) der Bankverbindungen des Institutes (leerlassen für standort-abhängige BLZ)	
		{	// Fester Kontenkatalog (leerlassen für dynamisch ermittelten)
		}
	};
	
	public static final boolean NEED_SUBACCOUNTNR           = false;		// Optional: Mindestens 1 Subaccountnr benötigt?               
	public static final String  SUBACCOUNTNR_NOTE           = "";	    // Optional: Hinweis zur Subkontonr. (optional)

	public static final boolean NEED_CREDITCARDNR = false;

	/**
	 * Unlike the other lists, this field is not final, so the reference itself can be replaced at
	 * runtime.
	 */
	public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {		// Optional: Subkonten des Instituts
		{	// Fester Subkonten-Katalog (leerlassen, wenn Subkonten nicht unterstützt)
		}
	};
				
	public static final String ACCOUNTTYPE1 = "Anlagekonto";					// Wie ist die Kontenbezeichnung des Instituts? (z.B. Bei Postbank: "Girokonto", bei DAB: "Depot")
	public static final String ACCOUNTTYPE2 = "";    // Manche Banken haben 2 Bezeichnungen für ihre Konten
	
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {	// Optional: Extra-Attribute + Nutzerdefinierte Transaktions-IDs
		{
		}
	};
	public static final String EXTRAATTRIBUTES_NOTE = ""; 						// Optional: Hinweise zur Bedeutung der Extra-Attribute
	
}
