package de.lannelor.finance.websync.institute.santanderconsumerbank;

import java.util.ArrayList;

/*
 * Santander WebSync
 * - Institut spezifische Optionen
 */
public class InstitutOptions
{
    //Kurznamen der Bank [Logident]
    public static final String           SHORT_NAME           = "Santander";

    //Name der Bank
    public static final String           LONG_NAME            = "Santander Consumer Bank AG";

    //Aus Kurznamen erzeugter Identifizierer für Logs und Ausgaben
    public static final String           LOGIDENT             = "[WebSync:" +SHORT_NAME + "] ";



    //Bankleizahl der Bank
    public static final ArrayList<String> BLZ                 = new ArrayList<String>()
                                                    {
                                                        {
                                                            // Each code here has a label in BANKNR_LIST that
                                                            // starts with the same eight digits, so the two
                                                            // lists are kept in step.
                                                            add("31010833");
                                                            add("50033300");
                                                        }
                                                    };

    //Standard Kontonummer
    public static final String           KONTONUMMER          = "8810011520";

    //IBAN
    public static final String           IBAN                 = "DE35310108338810011520";

    //BIC
    public static final String           BIC                  = "SCFBDE33XXX";

    //Minimale Passwortlänge
    public static final int              MIN_PASS_LENGTH      = 7;

    //Maximale Passwortlänge
    public static final int              MAX_PASS_LENGTH      = 99;

    //Institutseigenschaften
    //kontoauszug = Löst im Programm die Auszugsnnummer aus,
    //cashReserve = Löst die Umwandlung des Bankklartext ins MySQL aus
    //lastDayOfMonthTransDate = Setzt immer den letzten Tag des Monats, wenn Buchungs und/Werstellungsdatum inkonsistent sind
    //btgDzRequest = Hier muss immer noch das Buchungs und/Werstellungsdatum von der Bank erfragt werden
    //needTransDateAndOrValutaFusion = im Portal sind die beiden Daten gefüllt und müssen gemergt werden
    public static final String           INSTITUT_CHARACTERISTICS = "needTransDateAndOrValutaFusion";

    //Maximaler Abrufzeitraum in Milisekunden
    public static final long             MAX_DATASYNC_TIME    = 31104000000l; // = 360x 24 hours;

    //Seite auf der sich die Formulare befinden
    public static final String           URL                  = "https://securebank.santander.de";
    
    //Login URL
    public static final String           LOGIN_URL           = "https://meine.santander.de/olb";

    //Verwendete Selenium Treiber
    //! Bitte eintragen welche Services verwendet werden! separiert mit , bisher bekannt sind: seleniumGecko,seleniumChrome,browserUpProxy
    public static final String           neededEngines          = "selenium,browserupproxy,pdfbox";

    //IDs für welche Transaktionen selenium nicht benutzt wird
    public static final String           excludeSeleniumOn      = "";
    /**
     * These take the same comma-separated ID format as excludePDFBoxOn.
     */
    public static final String           excludeHTMLUnitOn      = "";
    public static final String           excludePhantomJsOn     = "";
    /**
     * This holds IDs separated by commas with no spaces, as in the example on the right.
     */
    public static final String           excludePDFBoxOn        = "Giro,eld";                   // BSP: INIT_MONTH,INIT_QUARTERLY
    public static final String           excludePOIOn           = "";
    public static final String           excludeBrowserUpProxyOn= "";
    
    //Augeprintetes Logo
    public static final String           LOGO_PATH            = "institutlogo-santanderconsumerbank.png";



    //Web Adresse für Werbeanzeige
    public static final String           AD_URL               = "https://www.santander.de/de/privatkunden/services/online-banking/informationen_onlinebanking.html";

    //Name des Nutzernamenfeldes [Bezeichnung]
    public static final String           USERNAME_NOTE        = "Ihr(e) Zugangsnummer/Benutzername für den Login auf der Webseite des Online-Banking";

    //Nummerfeld Beschriftung
    public static final String           ACCOUNTNR_NOTE       = "Die IBAN des abzurufenden Kontos welche die Kontonummer enthält, finden Sie unter https://meine.santander.de/olb";

    //Kontonummern Liste
    public static final ArrayList<String>           FIXACCOUNTNR_LIST       = new ArrayList<String>()
            {
    };

    //Bezeichnungen der Konten
    public static final ArrayList<String> BANKNR_LIST          = new ArrayList<String>()
                                       {
                                           {
                                                // Labels take the form "<code> - <name>", where the
                                                // code matches an entry in BLZ.
                                                add("31010833 - Santander Consumer Bank");
                                                add("50033300 - Santander Consumer Bank - Tagesgeld");
                                           }
                                       };

    //Pflichtnummer No-Need
    public static final boolean          NEED_SUBACCOUNTNR       = true;
    /**
     * The note asks for 16 digits, but nothing in this class checks the length.
     */
    public static final String           SUBACCOUNTNR_NOTE        = "16-stellige Kreditkartennummer (der abzurufenden Karte)";

    /**
     * Unlike the other lists this field is not final, so the reference itself can be replaced at
     * run time. Like every double-brace list here, it is an anonymous ArrayList subclass whose
     * contents stay mutable.
     */
    public static       ArrayList<String> FIXSUBACCOUNT_LIST            = new ArrayList<String>()
            {
                {
                    add("Girokonto");
                    add("Geld-Management-Konto");
                    add("Tagesgeldkonto");
                }
            };
    public static final boolean          NEED_CREDITCARDNR       = true;
    public static final String           ACCOUNTTYPE1            = "Onlinekonto";
    public static final String           ACCOUNTTYPE2            = "";

    //Optionen, also in Kontoeinstellungen erzeugte DB Spalten
    public static final ArrayList<String>           EXTRAATTRIBUTES_LIST             = new ArrayList<String>()
    {
    };
    public static final String           EXTRAATTRIBUTES_NOTE          = "";
}
