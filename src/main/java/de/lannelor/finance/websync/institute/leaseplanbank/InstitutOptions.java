package de.lannelor.finance.websync.institute.leaseplanbank;

import java.util.ArrayList;

/**
 * Fixed settings for LeasePlan Bank; WebAuth reads LOGIDENT, LOGIN_URL, LONG_NAME and LOGO_PATH
 * from here.
 */
public class InstitutOptions {	
	
    public static final String  SHORT_NAME = "LeasePlanBank";
    public static final String  LONG_NAME = "LeasePlan Bank";
	
    /**
     * Evaluates to "[WebSync:LeasePlanBank] ", including the trailing space.
     */
    public static final String LOGIDENT = "[WebSync:" + SHORT_NAME + "] ";	
	
	public static final String BLZ = "00000000";
	public static final String KONTONUMMER = "";
	public static final String IBAN = "";
	public static final String BIC = "LPLNNL2FXXX";	
	
	// Einschraenkungen der Login-Daten
    public static final int MIN_PASS_LENGTH=8; 
    /**
     * Valid password lengths run from 8 to 99 inclusive.
     */
    public static final int MAX_PASS_LENGTH=99;
    
    public static final String INSTITUT_CHARACTERISTICS = "";
	
    /**
     * 1000*60*60*24*365*5 = 157,680,000,000 ms, five 365-day years with leap days ignored. The L
     * suffixes keep the arithmetic in long, because int would overflow past 2,147,483,647.
     */
    public static final long MAX_DATASYNC_TIME =  1000L*60L*60L*24L*365L*5L; // seit wann Transaktionen maximal Abgerufen werden sollen = "frueheste_buchung"  
	
    public static final String URL ="https://sparen.leaseplanbank.de";
    public static final String LOGIN_URL = URL + "/login/login";;
    public static final String SELECT_URL = URL + "/tagesgeld/";
    public static final String LOGOUT_URL = URL + "/?logout=1";
    
    /**
     * 
     * List of engines that will be used for
     * 	- login / navigation / logout (WebAuth class)
     * 	- dataimport (DataImport class)
     * 
     * value = any combination seperated with a comma out of:
     * 
     *      selenium = selenium chromdriver
     * 		htmlunit = htmlunit
     * 		phantomjs = phantomjs
     * 		pdfbox = extract dtata from pdf-files
     * 		poi = extract dtata from excel-files (xlxs and xls)
     * 		BrowserUpProxy = get data from rendered response webpage
     * 
     */
    public static final String neededEngines = "selenium,pdfbox";
    
    /**
     *  Name der Engines, bei denen die Institutsklasse NICHT funktioniert:
    *  	selenium /htmlunit / phantomjs
    */
    public static final String excludeSeleniumOn = "";
    public static final String excludeHTMLUnitOn = "";
    public static final String excludePhantomJsOn = "";
    public static final String excludePDFBoxOn = "";
    public static final String excludePOIOn = "";
    public static final String excludeBrowserUpProxyOn = "";    
    
    public static final String LOGO_PATH = "institutlogo-leaseplanbank.png";
    public static final String AD_URL = "http://www.leaseplanbank.de";
    
    public static final String USERNAME_NOTE = "Ihr Benutzername f\u00fcr den Login auf der Webseite des Online-Banking";
    
    public static final String ACCOUNTNR_NOTE = "Die Kontonummer des abzurufenden Kontos";
    
    /**
     * The braces create an anonymous ArrayList subclass. final fixes only the reference, so the
     * list contents can still be changed.
     */
    public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {};
        
    public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>() {};
    
    /*
     * should there be a seperate field for the subaccount names?
     */
    public static final boolean NEED_SUBACCOUNTNR = false;  
    
    public static final String SUBACCOUNTNR_NOTE = "";
    
    /*
     * If the bank doesn't provide them by its own, a list with subaccount names
     */
    public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>() {};    
    
    
  /*
   * should there be a seperate field for the creditcard number?
   */
	public static final boolean NEED_CREDITCARDNR = false;   
    
	/** 	
	 * most specific name of accountAndamount.accountType
	 */
	public static final String ACCOUNTTYPE1 = "Tagesgeldkonto";
	
	/** 	
	 * second most specific name of accountAndamount.accountType
	 */
	public static final String ACCOUNTTYPE2 = "";

    /*
     * should there be an additional field to enter in GUI; 
     * if yes: field type depends on Datatype
     */
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>() {};	
		    
    public static final String EXTRAATTRIBUTES_NOTE = "";  
}
