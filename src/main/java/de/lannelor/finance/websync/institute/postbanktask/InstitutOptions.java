/*
 * Holds the static settings for the Postbank institute: names and log prefix, accepted bank codes,
 * password length limits, sync period limits, login URLs, needed engines and German hint texts for
 * the account fields. Every field is public and static, and all but FIXSUBACCOUNT_LIST are final.
 * The lists are filled once through anonymous ArrayList subclasses with instance initializers, so
 * a final reference still points to a list whose contents can change.
 */
package de.lannelor.finance.websync.institute.postbanktask;

public class InstitutOptions {

	public static final String SHORT_NAME = "Postbank";
	public static final String LONG_NAME = "Postbank AG";
	public static final String LOGIDENT = "[WebSync:Postbank] ";

	/**
	 * Double-brace initialization: the anonymous subclass's initializer adds each code once. The
	 * entries match the code prefixes of BANKNR_LIST in the same order, so adding or removing a
	 * code means changing both lists.
	 */
	public static final java.util.ArrayList<String> BLZ = new java.util
			.ArrayList<String>
			() {
				{
					add("10010010");//Postbank Berlin
					add("44010046");//Postbank Dortmund
					add("36010043");//Postbank Essen
					add("50010060");//Postbank Fankfurt am Main
					add("25010030");//Postbank Hannover
					add("20010020");//Postbank Hamburg
					add("20110022");//Postbank Hamburg
					add("66010075");//Postbank Karlsruhe
					add("37010050");//Postbank K\u00f6ln
					add("37011000");//Postbank K\u00f6ln - (EasyTrade-Konten)
					add("86010090");//Postbank Leipzig - (Tagesgeld-Konten)
					add("54510067");//Postbank Ludwigshafen
					add("70010080");//Postbank M\u00fcnchen
					add("70110088");//Postbank M\u00fcnchen (Spar-Konten)
					add("76010085");//Postbank N\u00fcrnberg
					add("59010066");//Postbank Saarbr\u00fccken (Tagesgeld-Konten)
					add("60010070");//Postbank Stuttgart
					add("50070010");//Deutsche Bank Frankfurt - Einzahlungen
				}
			};

	// account number, IBAN and BIC
	public static final String KONTONUMMER = "0666050000";
	public static final String IBAN = "DE97500700100666050000";
	public static final String BIC = "DEUTDEFFXXX";

	public static final int MIN_PASS_LENGTH = 5;
	public static final int MAX_PASS_LENGTH = 99;

	public static final String INSTITUT_CHARACTERISTICS =
			"";

	// Umsatzabgleichdaten online setting
	public static final long MAX_DATASYNC_TIME_TAGESGELD = 31536000000L;
	/**
	 * The four sync limits are long literals: Tagesgeld and Spar share one value, the Kreditkarte
	 * value is fifteen times it (31536000000 × 15 = 473040000000), and the Anlage value is the
	 * smallest.
	 */
	public static final long MAX_DATASYNC_TIME_SPAR      = 31536000000L;
	public static final long MAX_DATASYNC_TIME_ANLAGE    = 8553600000L;
	public static final long MAX_DATASYNC_TIME_KREDITKARTE = 473040000000L;

	// URL for Logins
	public static final String LOGIN_URL = "https://meine.postbank.de/#/login";
	public static final String LOGIN_URL_oldSite = "https://banking.postbank.de/rai/login/?legacy=true";

	// engines needed by this institute
	public static final String neededEngines = "selenium";

	// engine exclusions
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	public static final String LOGO_PATH = "institutlogo-postbankcreditcard.png";
	public static final String AD_URL = "http://www.postbank.de";
	public static final String USERNAME_NOTE = "Ihre Postbank-ID des verwendeten Kontos der Postbank (es handelt sich hier um die Kennung bzw. ID welche bei der Anmeldung benutzt wird)" ;

	//******* settings for individual institute accounts *******
	public static final String ACCOUNTNR_NOTE = "Kontonummer des Tagesgeld- oder Anlagekontos (einsehbar im Online-Banking unter Umsätze, in jedem Fall so anzugeben wie dort).";
	public static final java.util.ArrayList<String> FIXACCOUNTNR_LIST = new java.util.ArrayList<String>() { {
	} };

	/**
	 * Each entry is a bank code, then " - ", then a label; splitting at the first " - " gives back
	 * the matching BLZ entry.
	 */
	public static final java.util.ArrayList<String> BANKNR_LIST = new java.util.ArrayList<String>() { {
			add("10010010 - Postbank Berlin");
			add("44010046 - Postbank Dortmund");
			add("36010043 - Postbank Essen");
			add("50010060 - Postbank Fankfurt am Main");
			add("25010030 - Postbank Hannover");
			add("20010020 - Postbank Hamburg");
			add("20110022 - Postbank Hamburg");
			add("66010075 - Postbank Karlsruhe");
			add("37010050 - Postbank K\u00f6ln");
			add("37011000 - Postbank K\u00f6ln - (EasyTrade-Konten)");
			add("86010090 - Postbank Leipzig - (Tagesgeld-Konten)");
			add("54510067 - Postbank Ludwigshafen");
			add("70010080 - Postbank M\u00fcnchen");
			add("70110088 - Postbank M\u00fcnchen (Spar-Konten)");
			add("76010085 - Postbank N\u00fcrnberg");
			add("59010066 - Postbank Saarbr\u00fccken (Tagesgeld-Konten)");
			add("60010070 - Postbank Stuttgart");
			add("50070010 - Deutsche Bank Frankefurt - Einzahlungen");
	} };

	public static final boolean NEED_SUBACCOUNTNR = true;
	public static final String SUBACCOUNTNR_NOTE = "Ihre vollständige 16-stellige Kreditkartennummer oder "
			+ "im Format wie im Online-Banking (maskiert) angegeben. (ohne Leerzeichen)";
	/**
	 * Unlike the other lists, this reference is not final, so other code can replace the whole
	 * list as well as change its contents.
	 */
	public static java.util.ArrayList<String> FIXSUBACCOUNT_LIST = new java.util.ArrayList<String>() { {
	} };

	public static final boolean NEED_CREDITCARDNR = true;

	public static final String ACCOUNTTYPE1 = "";
	public static final String ACCOUNTTYPE2 = "";
	public static final java.util.ArrayList<String> EXTRAATTRIBUTES_LIST = new java.util.ArrayList<String>() { {
	} };
	public static final String EXTRAATTRIBUTES_NOTE = "";
	//**********************************************************
}
