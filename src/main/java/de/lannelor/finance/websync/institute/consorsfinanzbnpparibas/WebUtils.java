package de.lannelor.finance.websync.institute.consorsfinanzbnpparibas;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomText;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlDivision;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.openqa.selenium.WebDriver;

public class WebUtils {
	
	/**
	 * Both arrays are shared by all callers and refilled by each check call before use; the
	 * utilities always get exactly two search paths and two exclusion texts.
	 */
	protected static String[] xpathSearchString = new String[2];
	protected static String[] xpathSearchStringExclusion = new String[2];
	
	
	/**
	 * Allgemeine Suchstrings, für Standard-Responses
	 */
	protected static void setSerchStrings() {
		xpathSearchString[0] = "//div[@class='fehlermeldung' and text()!='']";
		xpathSearchString[1] = "//p[@class='error' and text()!='']";
	}	
	/**
	 * Exklusive Such-Strings bei Standard-Resonse innerhalb der vorgenannten xpathSearchString ermitteln
	 */
	protected static void setSerchExclusionStrings() {
		xpathSearchStringExclusion[0] = "Bitte aktivieren Sie Cookies in Ihren Browser-Einstellungen";
		xpathSearchStringExclusion[1] = "ist eine TAN-Freigabe erforderlich";
	}

    public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// ##############################################################
		// ToDo: Initialisierung der Variable in jede Institutsklasse!!
    	// ##############################################################
		String logIdent = "[WebSync:ConsorsFinanz] ";
		String longName = "Consors Finanz BNP Paribas S.A.";
		
		try{
	        setSerchStrings();	// Suchstrings für Standard-Responses
	        setSerchExclusionStrings();	// Exklusionsregeln für Standard-Responses

	        // Prüfen auf Fehlermeldungen des Servers
			SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, "institutlogo-consorsfinanz.png", xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
			
			return;
		} catch (Exception error) {
			// Only the message is passed on, so callers see the utility's text without the inner
			// exception type.
			throw new Exception(error.getMessage());
		}
    }

    public static void checkHTMLUnitResponseHasError(String responsePageAsString, Page responsePage, Class<?> externalLogger, Class<?> externalDialogInterface) throws Exception {
		// ##############################################################
		// ToDo: Initialisierung der Variable in jede Institutsklasse!!
    	// ##############################################################
		String logIdent = "[WebSync:ConsorsFinanz] ";
		String longName = "Consors Finanz BNP Paribas S.A.";
		
		try {
	        setSerchStrings();	// Suchstrings für Standard-Responses
	        setSerchExclusionStrings();	// Exklusionsregeln für Standard-Responses

	        // Prüfen auf Fehlermeldungen des Servers
			HTMLUnitUtils.checkHTMLUnitWebClientResponse(responsePageAsString, responsePage, logIdent, longName, "institutlogo-consorsfinanz.png", xpathSearchString, xpathSearchStringExclusion, externalLogger, externalDialogInterface);
			
			return;
		} catch (Exception error) {
			throw new Exception(error.getMessage());
		}
    }

    /**
     * Clicks the "Zur TAN Freigabe" link if the page has one, checks the following page for server
     * errors and returns it; without the link the given page comes back unchanged.
     */
    public static HtmlPage checkTANRequest(WebClient syncWebClient, HtmlPage dataPage, Class<?> externalLogger, Class<?> externalDialogInterface) throws Exception {
		// Every logger and dialog method is invoked with the Method object as receiver. Java
		// ignores the receiver only for static methods, so debug, error, trace, warn, askTAN and
		// askImageTAN must be public static with exactly these parameter types. getMethod runs
		// before the try, so a missing method escapes unwrapped as NoSuchMethodException.
		Method LogDebug 	= externalLogger.getMethod("debug", String.class);
		String getLogMethod = "[checkTANRequest] ";	// wird im Log nachgestellt
        String TANArt = "TAN-Request";
    	String detectTANrequestPath = "//a[contains(.,'Zur TAN Freigabe')]";

    	boolean isSelfException = false;
    	
		try {
			LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"Prüfen auf "+TANArt+"-Verfahren der Zwei-Faktor-Authentifizierung ...");

	    	HtmlAnchor detectTANrequestButton = (HtmlAnchor) dataPage.getFirstByXPath(detectTANrequestPath);
			LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"detectTANrequestButton: "+detectTANrequestButton);
	    	
	    	if(detectTANrequestButton != null) {	// Tanrequest wird abgefragt
	    		
	    		HtmlAnchor callTanOffer = null;
				try {
					callTanOffer = (HtmlAnchor) dataPage.getFirstByXPath("//a[contains(.,'Zur TAN Freigabe')]");
					LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"callTanOffer: "+callTanOffer);
				} catch (Exception callTanOfferError) {
					LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"xPath callTanOffer ergab Fehler: "+callTanOfferError.getMessage());
				};
				
				if(callTanOffer != null) {
					try {
						// From here on dataPage is the page after the click, and that is what the
						// method returns.
						dataPage = callTanOffer.click();
						// Waits up to 5000 ms for background JavaScript, then a fixed 1000 ms
						// more, so script-built content is in place before the page is read.
						syncWebClient.waitForBackgroundJavaScript(5000);
						Thread.sleep(1000);	// 1000 Millisekunden warten
						LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"DataPage (callTanOffer): "+dataPage);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
					}
					if (dataPage != null) {	// Prüfen, ob Datenseite geliefert wurde
						// Datenseite ist okay, Inhalte prüfen
						String dataPageXML = dataPage.asXml();	// Inhalte der Webseite "dataPage" als XML extrahieren
						
						try {
				        	// Prüfen auf Fehlermeldungen des Servers
							checkHTMLUnitResponseHasError(dataPageXML, dataPage, externalLogger, externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
						};
					} else {	// Datenseite konnte nicht abgerufen werden
						throw new Exception("Die TanAnforderungsAufruf-Folgeseite konnte nicht aufgerufen werden!");
					}
				}
				
				LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+TANArt+"TAN-Request gestartet ... untersuche Tan-Abfrage ...");
			} else {
				LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+TANArt+"' wird NICHT (direkt) abgefragt ... mache weiter ...");
			}
	    	
	    	// Beendigung
	    	return dataPage;
		} catch (Exception error) {
			// isSelfException marks messages this method has already phrased; they pass on as
			// plain text. Anything else, such as a null lookup result or a failed cast, is
			// reported with the TAN type prefix and the full stack trace.
			if (isSelfException) {throw new Exception(error.getMessage());}
			else {throw new Exception( TANArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error)); }
		}
    }

    /**
     * Requests an mTAN if the page offers it, asks the user for the TAN until the server stops
     * marking it as wrong, and returns the last page.
     */
    public static HtmlPage checkForMTAN(WebClient syncWebClient, HtmlPage dataPage, Class<?> externalLogger, Class<?> externalDialogInterface) throws Exception {
		Method LogError 		= externalLogger.getMethod("error", String.class);
		Method LogDebug 		= externalLogger.getMethod("debug", String.class);
		Method DialogWarn		= externalDialogInterface.getMethod("warn", String.class, String.class);
		Method DialogAskTan		= externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
		String getLogMethod 	= "[checkForMTAN] ";	// wird im Log nachgestellt
        String TANArt = "mobileTAN";
    	String detectTANformPath = "//a[contains(.,'mobileTAN anfordern') or @id='strongLogin_confirm_gen_mtan']";
    	String secTextPath = "//div[contains(@class,\'h2\') or @id=\'authDialog\']//text()";
    	String tanInputPath = "//input[@id='strongLogin_confirm_da_mtan']";
    	String submitTanPath = "//a[@id='confirmStrongLogin_submitButton']";
    	
    	boolean isSelfException = false;
    	
		try {
			LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"Prüfen auf "+TANArt+"-Verfahren der Zwei-Faktor-Authentifizierung ...");
	        
	    	HtmlAnchor detectTANButton = (HtmlAnchor) dataPage.getFirstByXPath(detectTANformPath);
			LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"detectTANButton: "+detectTANButton);
	    	
	    	if(detectTANButton != null) {	// mobileTAN wird abgefragt
	    		LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+TANArt+" ist als Verfahren gesetzt ... Beginne Abfrage ...");
	    		
	    		// #############################################
	        	// Call-TAN-Button der Seite suchen und klicken
	    		HtmlAnchor callTanButton = (HtmlAnchor) dataPage.getFirstByXPath(detectTANformPath);
				LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"callTanButton: "+ callTanButton);
				
		        try {
		            dataPage = (HtmlPage) callTanButton.click();	// Bestätigungsbutton der Seite anklicken
		    		syncWebClient.waitForBackgroundJavaScript(5000);
		    		Thread.sleep(1000);	// 1000 Millisekunden warten
					LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"DataPage (callTan): "+dataPage);
		        } catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
				};

				if (dataPage != null) {	// Prüfen, ob Datenseite geliefert wurde
					// Datenseite ist okay, Inhalte prüfen
					String dataPageXML = dataPage.asXml();	// Inhalte der Webseite "dataPage" als XML extrahieren
					
					try {
			        	// Prüfen auf Fehlermeldungen des Servers
						checkHTMLUnitResponseHasError(dataPageXML, dataPage, externalLogger, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
					};
				} else {	// Datenseite konnte nicht abgerufen werden
					throw new Exception("Die TanAnforderungs-Folgeseite konnte nicht aufgerufen werden!");
				}				
	        
				// Hier geht's nun um die Zeichen und SMS-Nachrichten die der Benutzer erhält
		    	String secText = ((DomText) dataPage.getFirstByXPath("("+secTextPath+")[1]")).getTextContent().trim()+"\n"+((DomText) dataPage.getFirstByXPath("("+secTextPath+")[31]")).getTextContent().trim();
		    	LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"secText: "+secText);
				
				// ##############################################################################
				// Nachricht anzeigen und Eingabe durch den Benutzer abfragen (neuer Durchlauf):
				boolean retryInput = false;
				// Each round reads the TAN field and submit link from the page returned by the
				// previous submit, so a retry works on the page that showed the wrong-TAN hint.
				do {
					String userTanInput = null;
					try {
						userTanInput = (String) DialogAskTan.invoke(DialogAskTan, TANArt, secText, "institutlogo-consorsfinanz.png");
					} catch (InvocationTargetException error) {
						isSelfException = true;
						// A user cancel is recognised only by the cause's text containing
						// "OperationCanceledException"; any other dialog failure is logged and
						// rethrown.
						if(!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
							throw new Exception("Abbruch der "+TANArt+"-Eingabe durch Benutzer (OperationCanceledException)");
						} else {
							LogError.invoke(LogError, "[WebSync:ConsorsFinanz] "+getLogMethod+"TANAuthDialog fehlerhaft:\n"+ExceptionUtils.getStackTrace(error));
							throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
						}
					};
					
					// TAN-Eingabefeld des Formulars suchen
			    	HtmlInput tanInput = (HtmlInput) dataPage.getFirstByXPath(tanInputPath);
					LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"tanInput: "+tanInput);
			        
					// Feld anklicken und die eingegebene TAN eintragen
			        tanInput.click();
			        tanInput.type(userTanInput);
		        
					// #######################################################
					// - Submitbutton der Seite suchen und den Click ausführen
			    	HtmlAnchor submitTanButton = (HtmlAnchor) dataPage.getFirstByXPath(submitTanPath);	// Bestätigungsbutton der Seite suchen
					LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"submitTanButton: "+submitTanButton);
			        
					// -----------------------
					// Aktion ausführen -> neue Webseite
			        try {
			            dataPage = (HtmlPage) submitTanButton.click();	// Bestätigungsbutton der Seite anklicken
			    		syncWebClient.waitForBackgroundJavaScript(5000);
			    		Thread.sleep(1000);	// 1000 Millisekunden warten
						LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"DataPage (callTanOffer): "+dataPage);
			        } catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
					};
					
					String dataPageXML = null;
					if (dataPage != null) {	// Prüfen, ob Datenseite geliefert wurde
						dataPageXML = dataPage.asXml();	// Inhalte der Seite "dataPage" als XML extrahieren
					} else {	// Datenseite konnte nicht abgerufen werden
						throw new Exception("Die Suche-Folgeseite konnte nicht aufgerufen werden!");
					}
					
					try {	// Erste Datenseite formal prüfen
						// Prüfen, ob die eingegebene TAN als falsch gemeldet wurde
						DomElement checkWrongTAN = (DomElement) dataPage.getFirstByXPath("//div[contains(@class,'input-hint--error')]");
						
						if(checkWrongTAN != null) {
							// Nachricht anzeigen, dass TAN-Eingabe falsch war und erneut eingegeben werden muss
							DialogWarn.invoke(DialogWarn, "Fehlermeldung der Consors Finanz BNP Paribas S.A.:\n\n\nDie eingegebene "+TANArt+" ist falsch.", "institutlogo-consorsfinanz.png");
							retryInput = true;	// Setze Flag für weitere TAN-Abfragedurchläufe
						} else {
							retryInput = false;	// Setze Flag für keinen weiteren TAN-Abfragedurchlauf
						}
					} catch (Exception noSecondSec) {
						retryInput = false;	// Setze Flag für keinen weiteren TAN-Abfragedurchlauf
					};
					
			    	// The server error check runs after every submit, also in a round that would
			    	// repeat, so a server error ends the loop.
			    	try {
			        	// Prüfen auf Fehlermeldungen des Servers
						checkHTMLUnitResponseHasError(dataPageXML, dataPage, externalLogger, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
					};
				} while(retryInput);
	        
			} else {
				LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"Sicherheitsverfahren '"+TANArt+"' wird NICHT (direkt) abgefragt ... mache weiter ...");
			}
			
        	// Beendigung
	    	return dataPage;
		} catch (Exception error) {
			if (isSelfException) {throw new Exception(error.getMessage());}
			else {throw new Exception( TANArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error)); }
		}
    }

    /**
     * Same flow for the SecurePlus image code, detected by its code div instead of a link.
     */
    public static HtmlPage checkForQRTAN(WebClient syncWebClient, HtmlPage dataPage, Class<?> externalLogger, Class<?> externalDialogInterface) throws Exception {
		Method LogError 		= externalLogger.getMethod("error", String.class);
		Method LogDebug 		= externalLogger.getMethod("debug", String.class);
		Method LogTrace 		= externalLogger.getMethod("trace", String.class);
		Method DialogWarn		= externalDialogInterface.getMethod("warn", String.class, String.class);
		Method DialogAskImageTan= externalDialogInterface.getMethod("askImageTAN", String.class, InputStream.class, String.class, String.class);
		String getLogMethod 	= "[checkForQRTAN] ";	// wird im Log nachgestellt
        String TANArt = "SecurePlus";
    	String detectTANformPath = "//div[@id='strongLogin_confirm_def_auth_securePlusCode']";
    	String secTextPath = "//div[contains(@class,\'h2\') or @id=\'authDialog\']//text()";
    	String tanInputPath = "//input[@id='strongLogin_confirm_da_secureplus']";
    	String submitTanPath = "//a[@id='confirmStrongLogin_submitButton']";
    	String imageToScanPath = "//img[@id='strongLogin_confirm_def_auth_securePlusCodeImage']";
    	
    	boolean isSelfException = false;

		try {
			LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"Prüfen auf "+TANArt+"-Verfahren der Zwei-Faktor-Authentifizierung ...");
			
	    	HtmlDivision detectTANButton = (HtmlDivision) dataPage.getFirstByXPath(detectTANformPath);
			LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"detectTANButton: "+detectTANButton);
	    	
	    	if(detectTANButton != null) {	// SecurePlus wird abgefragt
	    		LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+TANArt+" ist als Verfahren gesetzt ... Beginne Abfrage ...");
	    		
	    		// Hinweistext für den Benutzer zusammensetzen
		    	String secText = ((DomText) dataPage.getFirstByXPath("("+secTextPath+")[1]")).getTextContent().trim()+"\n"+((DomText) dataPage.getFirstByXPath("("+secTextPath+")[16]")).getTextContent().trim();
		    	LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"secText: "+secText);
				
				// ##############################################################################
				// Nachricht anzeigen und Eingabe durch den Benutzer abfragen (neuer Durchlauf):
				boolean retryInput = false;
				do {
					// Bild zum Scannen laden
					String base64ImageData = ((DomElement) dataPage.getFirstByXPath(imageToScanPath)).getAttribute("src").trim();
			    	LogTrace.invoke(LogTrace, getLogMethod+"base64ImageData: " + base64ImageData);
			    	InputStream streamImage = StringCharUtils.base64ImagetoInputStream(base64ImageData, externalLogger);
			    	LogTrace.invoke(LogTrace, getLogMethod+"streamImage (InputStream): " + streamImage);
					
					String userTanInput = null;
			    	try {
						userTanInput = (String) DialogAskImageTan.invoke(DialogAskImageTan, TANArt, streamImage, secText, "institutlogo-consorsfinanz.png");
					} catch (InvocationTargetException error) {
						isSelfException = true;
						if(!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
							throw new Exception("Abbruch der "+TANArt+"-Eingabe durch Benutzer (OperationCanceledException)");
						} else {
							LogError.invoke(LogError, getLogMethod+"TANAuthDialog fehlerhaft:\n"+ExceptionUtils.getStackTrace(error));
							throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
						}
					};

					// TAN-Eingabefeld des Formulars suchen
			    	HtmlInput tanInput = (HtmlInput) dataPage.getFirstByXPath(tanInputPath);
					LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"tanInput: "+tanInput);
			        
					// Feld anklicken und die eingegebene TAN eintragen
			        tanInput.click();
			        tanInput.type(userTanInput);
		        
					// #######################################################
					// - Submitbutton der Seite suchen und den Click ausführen
			    	HtmlAnchor submitTanButton = (HtmlAnchor) dataPage.getFirstByXPath(submitTanPath);	// Bestätigungsbutton der Seite suchen
					LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"submitTanButton: "+submitTanButton);
			        
					// -----------------------
					// Aktion ausführen -> neue Webseite
			        try {
			            dataPage = (HtmlPage) submitTanButton.click();	// Bestätigungsbutton der Seite anklicken
			    		syncWebClient.waitForBackgroundJavaScript(5000);
			    		Thread.sleep(1000);	// 1000 Millisekunden warten
						LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"DataPage (callTanOffer): "+dataPage);
			        } catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
					};
					
					if (dataPage == null) {	// Datenseite konnte nicht abgerufen werden
						throw new Exception("Die Suche-Folgeseite konnte nicht aufgerufen werden!");
					}
					// Inhalte der Seite "dataPage" als XML extrahieren
					String dataPageXML = dataPage.asXml();
					
					try {	// Erste Datenseite formal prüfen
						// Prüfen, ob die eingegebene TAN als falsch gemeldet wurde
						DomElement checkWrongTAN = (DomElement) dataPage.getFirstByXPath("//div[contains(@class,'input-hint--error')]");
						
						if(checkWrongTAN != null) {
							// Nachricht anzeigen, dass TAN-Eingabe falsch war und erneut eingegeben werden muss
							DialogWarn.invoke(DialogWarn, "Fehlermeldung der Consors Finanz BNP Paribas S.A.:\n\n\nDie eingegebene "+TANArt+" ist falsch.", "institutlogo-consorsfinanz.png");
							retryInput = true;	// Setze Flag für weitere TAN-Abfragedurchläufe
						} else {
							retryInput = false;	// Setze Flag für keinen weiteren TAN-Abfragedurchlauf
						}
					} catch (Exception noSecondSec) {
						retryInput = false;	// Setze Flag für keinen weiteren TAN-Abfragedurchlauf
					};
					
			    	try {
			        	// Prüfen auf Fehlermeldungen des Servers
						checkHTMLUnitResponseHasError(dataPageXML, dataPage, externalLogger, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
					};
				} while(retryInput);
	        
			} else {
				LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"Sicherheitsverfahren '"+TANArt+"' wird NICHT (direkt) abgefragt ... mache weiter ...");
			}
			
        	// Beendigung
	    	return dataPage;
		} catch (Exception error) {
			if (isSelfException) {throw new Exception(error.getMessage());}
			else {throw new Exception( TANArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error)); }
		}
    }

    /**
     * Throws with a user-facing text when the page shows an error, an expired session or a
     * maintenance notice.
     */
    public static String checkResponse(String responseContentAsString, Page responsePage, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception {
    	Method DialogError = ExternalDialogInterface.getMethod("error", String.class, String.class);            
    	
    	boolean isSelfException = false;
    	
        try {   // Scraperstuff
    		String errorResponse = null;
	  	  String errorMessage = null;
	  	  
	  	  // The split count is the number of "class=\"fehlermeldung\"" markers: a page with one
	  	  // marker splits into two parts, so 2-1 = 1. One marker counts as an error only if the
	  	  // cookie notice is absent; two or more always count. Because split drops trailing empty
	  	  // parts, a marker at the very end of the text is not counted. Any "class=\"error\""
	  	  // counts as an error on its own.
	  	  if	(
					(responseContentAsString.contains("class=\"fehlermeldung\"") && ((responseContentAsString.split("class=\"fehlermeldung\"").length-1 == 1 && !responseContentAsString.contains("Bitte aktivieren Sie Cookies in Ihren Browser-Einstellungen!")) || (responseContentAsString.split("class=\"fehlermeldung\"").length-1 > 1)))
	  				||
	  	  			(responseContentAsString.contains("class=\"error\""))
				) {
	  		  // The cast expects an HTML page; any other page type fails here and is reported as
	  		  // "checkResponse fehlerhaft". The dialog is shown first, and the thrown message goes
	  		  // through shrinkString.
	  		  errorResponse=((HtmlPage)responsePage).asXml();
	          errorMessage = formErrorMessage(errorResponse, externalLogger, externalProgressMonitor);
	          DialogError.invoke(DialogError, "Fehlermeldung der Consors Finanz BNP Paribas S.A.:\n\n\n" + errorMessage, "institutlogo-consorsfinanz.png");
	          
	          errorMessage = StringCharUtils.shrinkString(errorMessage);
	          isSelfException = true;
	          throw new Exception(errorMessage);
	          
          } else if(responseContentAsString.contains("wurden automatisch vom System abgemeldet")) {
  	          isSelfException = true;
	          throw new Exception("Die Online Banking Sitzung ist abgelaufen. Bitte melden Sie sich erneut an.");
		  } else if (responseContentAsString.contains("Sie unsere IT-Systeme erweitern und optimieren")) {		// Wartungsarbeiten
  	          isSelfException = true;
	          throw new Exception("Wegen Wartungsarbeiten ist unser Online-Banking gerade leider nicht erreichbar");
	      }
	  	  
	  	  // No match means no error; in that case the method always returns null.
	  	  return null;
        } catch (Exception error) {
			if (isSelfException) {throw new Exception(error.getMessage());}
			else {throw new Exception("checkResponse fehlerhaft: "+ExceptionUtils.getStackTrace(error));}
        }
    }
    
    /**
     * Cuts the first error paragraph out of the page markup and turns it into plain text with
     * newlines.
     */
    public static String formErrorMessage(String contentStringToParse, Class<?> externalLogger, Class<?> externalProgressMonitor) throws Exception {
		Method LogDebug 		= externalLogger.getMethod("debug", String.class);
		Method LogTrace 		= externalLogger.getMethod("trace", String.class);
    	String getLogMethod = "[formErrorMessage] ";
    	
        try {        	// Variablen für die Position des Fehler String
	    	int errorTextIDXStart = 0;
	    	int errorTextIDXend = 0;
	      
	        if(contentStringToParse.contains("class=\"error\"")) {
		        // Start-Index hinter dem ersten </span> suchen
		    	errorTextIDXStart = contentStringToParse.indexOf("class=\"error\"");
		    	LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"ErrorTextIDXStart: " + errorTextIDXStart);
		    	// The start is taken after the first "</span>" that follows the error marker; 7 is
		    	// the length of "</span>". If no "</span>" follows, indexOf gives -1 and the start
		    	// becomes 6.
		    	errorTextIDXStart = contentStringToParse.indexOf("</span>", errorTextIDXStart) + 7;
		    	LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"ErrorTextIDXStart: " + errorTextIDXStart);
	        } else if (contentStringToParse.contains("class=\"fehlermeldung\"")) {
		        //Start-Index für den StartTag des zu druchsuchenden <div>-Bereich suchen
		    	errorTextIDXStart = contentStringToParse.indexOf("class=\"fehlermeldung\"");	// Start-Index für den Beginn des zu druchsuchenden <div>-Bereich suchen
		    	LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"ErrorTextIDXStart: " + errorTextIDXStart);
		    	// 3 skips the "<p>" tag itself; if no "<p>" follows the marker, the start becomes
		    	// 2.
		    	errorTextIDXStart = contentStringToParse.indexOf("<p>", errorTextIDXStart)+3;
		    	LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"ErrorTextIDXStart: " + errorTextIDXStart);
	        }
	    	// End-Index des Absatzes suchen
	    	errorTextIDXend = contentStringToParse.indexOf("</p>", errorTextIDXStart);
	    	LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"ErrorTextIDXend: " + errorTextIDXend);
	      
	    	// Eigentlichen Error Text aus dem String extrahieren
	    	String ErrorText = contentStringToParse.substring(errorTextIDXStart, errorTextIDXend);
	    	LogTrace.invoke(LogTrace, "[WebSync:ConsorsFinanz] "+getLogMethod+"ErrorText (unformatiert): " + ErrorText);
	    	
	    	// für die richtige Verteilung auf mehrere Zeilen
	    	String formErrorText = ErrorText.replaceAll("<br/> ", "\n");
	    	formErrorText = formErrorText.replaceAll("<br/ > ", "\n");
	    	formErrorText = formErrorText.replaceAll("<br> ", "\n");
	    	formErrorText = formErrorText.replaceAll("\t", "");	// es gibt auch mal Tabulatoren!
	    	formErrorText = formErrorText.replaceAll("<BR>", "\n");

	    	// Entities are decoded before tags are stripped, so an escaped "&lt;b&gt;" turns into
	    	// "<b>" and is then removed by the next step.
	    	formErrorText = StringEscapeUtils.unescapeHtml4(formErrorText);
	
	    	// Löschen aller "Restliche HTML-Tags": "a >...< /a" 
	    	formErrorText = formErrorText.replaceAll("\\<.*?\\>", "");
	    	
	    	// Löschen von mehreren Leerzeichen und Leerzeilen
	    	formErrorText = StringCharUtils.shrinkWhitespaces(formErrorText);
	
			// Leerzeichen am Anfang und Ende löschen
			formErrorText = formErrorText.trim();
	    	
	    	LogDebug.invoke(LogDebug, "[WebSync:ConsorsFinanz] "+getLogMethod+"ErrorText (formatiert): " + formErrorText);
	    	
	    	return formErrorText;
        } catch (Exception error) {
        	throw new Exception("formErrorMessage fehlerhaft: "+ExceptionUtils.getStackTrace(error));
        }
    }
}
