/*
 * Starting from the page already open in the given WebClient, the code opens the card's
 * transaction view, reads the booked balance and the credit limit, and turns the current
 * transaction table into semicolon-separated text. It then opens the invoice list and downloads
 * invoice PDFs in link order until one is dated before the start date, cutting each PDF's booking
 * table out as text. All parts are joined into one statement string, which is parsed back into a
 * matrix. Each row that starts with a numeric d.m.y date and is not a balance line becomes a
 * 17-element list. The rows are sorted by StatementWorker and appended after a header row built
 * from the balance, the available amount and the date range.
 */
package de.lannelor.finance.websync.institute._archiv.advanziabank;

import de.lannelor.finance.websync.institute.advanziabank.WebUtils_Tg;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlPage;

/**
 * Holds a single static entry point and keeps no state between calls.
 */
public class WebPull_oldSite {
	/**
	 * Returns the header row from createBankArrayListHeader followed by the sorted transaction
	 * rows. The logger and progress-monitor classes are used only through public methods found by
	 * getMethod. Those methods are later invoked with a Method object as target, which Java
	 * ignores only for static methods, so they must be public static. A missing method throws
	 * NoSuchMethodException here, before the try block, so it is not wrapped.
	 */
	public static ArrayList getTransData(WebClient syncWebClient, String CreditCardNr, String fromDateSimple, String toDateSimple, HtmlPage postLoginPage, Class<?> externalLogger,
			Class<?>  externalProgressMonitor, Class<?>  externalDialogInterface) throws Exception {
		Method LogInfo;
		LogInfo = externalLogger.getMethod("info", String.class);
		externalLogger.getMethod("warn", String.class);
		Method LogError;
		LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug;
		LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace;
		LogTrace = externalLogger.getMethod("trace", String.class);
		externalProgressMonitor.getMethod("log", String.class);
		Method MonitorSetPercent;
		MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);
		String getLogMethod = "[getTransData] ";
		boolean isSelfException = false;
		// Works on whatever page the client's current window shows, so the caller must already
		// have navigated past login.
		HtmlPage page = (HtmlPage) syncWebClient.getCurrentWindow().getEnclosedPage();
		try {
			final String SiteConstBesteheneKontoumsaetze = "Meine Transaktionen";
			final String SiteConstNaechsteKontoumsaetze = "Meine Rechnungen";
			final String SiteConstStandardKontostand = "Aktuell gebuchter Saldo";

			// prüfe auf PopUp-Meldung
			// gwtDialogBox ist die PopUp-Box, wenn eine Benachrichtigung durch die Bank (Modal) angezeigt wird
			boolean getResponse = false;
			// Counts clicks on the transactions link within one read attempt; it is reset to 0
			// before each new attempt.
			int anzahlVersuche = 0;
			// A dialog-box div means a modal bank notice is open; it is reported as an error
			// instead of being dismissed, and no link is clicked.
			DomNode gwtDialogBox = (DomNode) page.getFirstByXPath("//div[@class='gwt-DialogBox']");
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Check auf PopUp-Dialog [Wert von gwtDialogBox]: " + gwtDialogBox);
			if (gwtDialogBox != null) {
				isSelfException = true;
				throw new Exception("Die Webseite stellt eine PopUp-Nachricht dar. Melden Sie sich bitte dort manuell an und reagieren Sie auf diese.");
			}

			HtmlPage dataPage = null;
			HtmlAnchor transaktionsLink;
			String gwtContentXML = null, dataPageXML = null;
			// Counts failed reads of the content area; the outer loop clicks again after each
			// failure and gives up after the eleventh.
			int anzahlLeseVersuche = 0;
			// Lädt die Kontoübersicht
			do {
				// getAnchorByText throws if the link text is absent, and that failure ends up in
				// the outer catch.
				transaktionsLink = (HtmlAnchor) page.getAnchorByText(SiteConstBesteheneKontoumsaetze);
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Click Link: " + transaktionsLink);
				try {
					anzahlVersuche = 0;
					// Clicks the link and waits up to 3000 ms for scripts, repeating until the URL
					// fragment shows the transactions view. The URL test runs after at most ten
					// clicks, because the eleventh click raises the error before the test.
					do {
						dataPage = (HtmlPage) transaktionsLink.click();
						syncWebClient.waitForBackgroundJavaScript(3000); // Simple Zeitverzögerung, dass alle Hintergrund-Scripts sicher geladen sind für's abholen
						LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "DataPage (Umsatzübersicht) Versuche #" + anzahlVersuche + ": " + dataPage);
						anzahlVersuche += 1;
						if (anzahlVersuche > 10) {
							isSelfException = true;

							// Captures the content area only for the trace log before giving up.
							gwtContentXML = ((DomNode) dataPage.getByXPath("//div[@class='contentboxapp']/descendant::*").get(0)).asXml();
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + "Die 'aktuellen Transaktionen' konnten auch nach 10 Versuchen nicht aufgerufen werden! gwtContentXML (sollte Umsatzübersicht sein): \n" + gwtContentXML);

							throw new Exception("Die 'aktuellen Transaktionen' konnten auch nach 10 Versuchen nicht aufgerufen werden!");
						}

						// Takes the link from the freshly loaded page, so the next click does not
						// use an element of the replaced page.
						transaktionsLink = dataPage.getAnchorByText(SiteConstBesteheneKontoumsaetze);
					} while (!dataPage.getUrl().toString().contains("#creditcard_transactions")); // so lange, bis die aktuellen Transaktionen angezeigt werden
				} catch (Exception error) {
					// Every failure inside the click loop, including the ten-attempt error, is
					// rewrapped here with its full stack trace.
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				if (dataPage == null) {
					throw new Exception("Die Umsatzübersicht konnte nicht aufgerufen werden!");
				}

				// versuche GWT-Div-Bereich (Inhaltsbereich) auszulesen
				try {
					// Suche nach bestimmten Merkmalen, die nur auf der Zielseite vorhanden sein können
					// You can use xpath to locate webelement based on attribute value.
					gwtContentXML = ((DomNode) dataPage.getByXPath("//div[@class='contentboxapp']/descendant::*").get(0)).asXml();
					// Set only once the content div was found; it ends the outer retry loop.
					getResponse = true;
				} catch (Exception error) {
					isSelfException = true;
					LogDebug.invoke(LogDebug,
							"[WebSync:Advanzia] " + "Fehler beim Auslesen des GWT-Bereichs bei der Umsatzübersicht (siehe Log):\n" + "Log-Eintrag:" + error.toString() + "\n" + "Daher nochmaliger Versuch");
					// Pre-increment means the error is thrown on the eleventh failed read, after
					// ten retries.
					if (++anzahlLeseVersuche > 10) {
						throw new Exception("Die Umsatzübersicht konnte auch nach 10 Versuchen nicht ausgelesen werden!");
					}
				}
			} while (!getResponse); // liest die Kontoübersicht bis sie die Seite erkennt

			// prüfe auf Fehlermeldung
			try {
				// Whatever checkResponse throws is reduced to its message with a server-error
				// prefix.
				WebUtils_Tg.checkResponse(gwtContentXML, dataPage, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Prüfe ob Sie auf der richtigen Seite sich befinden
			if (gwtContentXML.contains(SiteConstStandardKontostand) == false) {
				isSelfException = true;
				throw new Exception("Auf der Seite konnte kein 'Guthaben' gefunden werden. Falsche oder andere Seite");
			}

			// Example: for "Aktuell gebuchter Saldo ...<b>1.234,56 €</b>", the start lands right
			// after the label, start2 right after "<b>" and the end at "</b>", giving "1.234,56
			// €".
			int amountIDXstart = gwtContentXML.indexOf(SiteConstStandardKontostand) + SiteConstStandardKontostand.length();
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "AmountIDXstart: " + amountIDXstart);
			int amountIDXstart2 = gwtContentXML.indexOf("<b>", amountIDXstart) + 3;
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "AmountIDXstart2: " + amountIDXstart2);
			int amountIDXend = gwtContentXML.indexOf("</b>", amountIDXstart2);
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "AmountIDXend: " + amountIDXend);

			// Prüfe, ob die Abfrage ::indexOf fehlschlägt und eine negative Position als Ergebnis ausgibt, bevorzugt von „Aktuell gebuchter Saldo“
			if (amountIDXstart2 < amountIDXstart || gwtContentXML.indexOf("keine aktuell gebuchten Transaktionen vorhanden") != -1) {
				amountIDXstart2 =
						gwtContentXML.indexOf("Aktuell gebuchter Saldo:") + "Aktuell gebuchter Saldo:".length();
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "(keine aktuellen Transaktionen) AmountIDXstart2: " + amountIDXstart2);
			}

			// The test is re-evaluated with the possibly moved start2. It is always true when the
			// no-transactions text is present, and then the value ends at the next "<br/>" rather
			// than "</b>".
			if (amountIDXstart2 < amountIDXstart || gwtContentXML.indexOf("keine aktuell gebuchten Transaktionen vorhanden") != -1) {
				amountIDXend = gwtContentXML.indexOf("<br/>", amountIDXstart2);
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "(keine aktuellen Transaktionen) AmountIDXend: " + amountIDXend);
			}

			// Searches for the limit label only after the balance value and skips three characters
			// past it. If the label is missing, indexOf gives -1 and the start becomes 13.
			int availableAmountIDXstart = gwtContentXML.indexOf("Kreditlimit", amountIDXend) + "Kreditlimit".length() + 3;
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "availableAmountIDXstart: " + availableAmountIDXstart);
			int availableAmountIDXend = gwtContentXML.indexOf("</p>", availableAmountIDXstart);
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "availableAmountIDXend: " + availableAmountIDXend);

			// A negative or reversed index pair makes substring throw, which the outer catch
			// reports.
			String AmountText = gwtContentXML.substring(amountIDXstart2, amountIDXend).trim();
			LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "AmountText: " + AmountText);
			String availableAmountText = gwtContentXML.substring(availableAmountIDXstart, availableAmountIDXend).trim();
			LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "availableAmountText: " + availableAmountText);

			// Parsen und formatieren der auszulesenden Amounts
			double Amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(AmountText, externalLogger));
			// The page shows the booked balance as a positive figure; negating it stores what is
			// owed as a negative balance.
			Amount = Amount * (-1);
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Amount: " + String.valueOf(Amount));
			double availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger));
			// Example: a limit of 5000 and a shown balance of 1200 give Amount -1200 and an
			// available amount of 3800.
			availableAmount = availableAmount + Amount; // Amount ist bereits negiert, daher Addition statt Subtraktion
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "availableAmount: " + String.valueOf(availableAmount));

			// The statement starts with three text lines; later the matrix parser drops them
			// because their first field is not a date.
			String TransData = "Automatisch generierter Kontoauszug für ein Konto der Advanzia Bank S.A.\n\n\n" //
					+ "Datum des Auszugs:;" + new Date() + "\n" //
					+ "Kontostand:;" + Amount + "\n";
			String TransDataObject = null, TransDataText = null;
			// Prüfen, ob es aktuelle Transaktionen gibt
			if (gwtContentXML.indexOf("keine aktuell gebuchten Transaktionen vorhanden") != -1) {
				TransData += "Datum;Beschreibung;Betrag EUR\n" //
						+ "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
			} else {
				// es gibt aktuelle Transaktionen ...
				// Versuche Kontoauszug zu lesen bzw. parsen
				try {
					// Takes the third descendant element of the invoice table as markup.
					TransDataObject = ((DomNode) dataPage.getByXPath("//table[@class='invoicetable']/descendant::*").get(2)).asXml();
					getResponse = true;
				} catch (Exception error) {
					// This catch only logs, so processing continues with whatever TransDataObject
					// holds.
					isSelfException = true;
					LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + "Fehler beim Auslesen des GWT-Bereichs bei der Transaktionsdetails (siehe Log):\n" + "Log-Eintrag:" + ExceptionUtils.getStackTrace(error));
				}
				// Konvertiere HTML-Übersetzungen z.B. zu €
				TransDataText = StringEscapeUtils.unescapeHtml4(TransDataObject);
				// Line breaks are removed first, so only row ends become line breaks. The
				// replacements rely on the single space left before closing tags once whitespace
				// runs are shrunk.
				TransDataText = StringCharUtils.shrinkWhitespaces(TransDataText.replaceAll("\n", "").replaceAll("\r", "").replaceAll(" </tr>", "\n"));
				// Example: "<tr><td>01.02.2020 </td><td>Shop </td><td>12,00 </td>" becomes
				// "01.02.2020;Shop;12,00;" after cell ends turn into ';' and all tags are
				// stripped.
				TransDataText = TransDataText.replaceAll(" </td>", ";").replaceAll(" </th>", ";").replaceAll("\\<.*?\\>", ""); // Entferne die HTML-Tags
				TransDataText = StringCharUtils.shrinkWhitespaces(TransDataText);
				// bereinige CSV-Trennzeichen auf Spaltenebene
				TransDataText = TransDataText.replaceAll("- ", "-").replaceAll(" ;", ";").replaceAll("; ", ";").replaceAll(";\n ", "\n");
				LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "TransDataText (aktuelle Transaktionen): \n" + TransDataText);

				TransData += TransDataText;
				// Cleared so the invoice loop below starts without stale table content.
				TransDataObject = null;
			}

			// Versuche nächste Kontoauszug-Liste auszulesen bzw. parsen
			getResponse = false;
			transaktionsLink = null;
			dataPageXML = null;
			anzahlLeseVersuche = 0;
			do {
				// The link is looked up on the transactions page reached above; after a failed
				// read it is looked up on the page that click returned.
				transaktionsLink = (HtmlAnchor) dataPage.getAnchorByText(SiteConstNaechsteKontoumsaetze);
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Click Link: " + transaktionsLink);
				try {
					// Unlike the transactions view, the URL is not checked here; only finding the
					// content div counts as success, after waiting up to 5000 ms for scripts.
					dataPage = (HtmlPage) transaktionsLink.click();
					syncWebClient.waitForBackgroundJavaScript(5000); // Simple Zeitverzögerung, dass alle Hintergrund-Scripts sicher geladen sind für's abholen
					LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "DataPage (Rechnungsübersicht): " + dataPage);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				if (dataPage == null) {
					throw new Exception("Die Rechnungsübersicht konnte nicht aufgerufen werden!");
				}

				dataPageXML = dataPage.asXml();
				// versuche GWT-Div-Bereich (Inhaltsbereich) auszulesen
				try {
					// Suche nach bestimmten Merkmalen, die nur auf der Zielseite vorhanden sein können
					// You can use xpath to locate webelement based on attribute value.
					gwtContentXML = ((DomNode) dataPage.getByXPath("//div[@class='contentboxapp']/descendant::*").get(0)).asXml();

					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "gwtContentXML (Rechnungsübersicht): \n" + gwtContentXML);

					getResponse = true;
				} catch (Exception error) {
					isSelfException = true;
					LogDebug.invoke(LogDebug,
							"[WebSync:Advanzia] " + "Fehler beim Auslesen des GWT-Bereichs bei der Rechnungsübersicht (siehe Log):\n" + "Log-Eintrag:" + error.toString() + "\n" + "Daher nochmaliger Versuch");
					// As above, the error comes on the eleventh failed read.
					if (++anzahlLeseVersuche > 10) {
						throw new Exception("Die Rechnungsübersicht konnte auch nach 10 Versuchen nicht ausgelesen werden!");
					}
				}
			} while (!getResponse);

			// prüfe auf Fehlermeldung
			try {
				WebUtils_Tg.checkResponse(gwtContentXML, dataPage, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Versuche Rechnungen aus dem Rahmen-Zeitraum zu lesen bzw. parsen
			// Prüfen, ob es auch Rechnungen gibt

			// Link "Rechnung downloaden" prüfen
			List<?> InvoiceLinks = dataPage.getByXPath("//a[@class='gwt-Anchor']");
			// Rechnungen sind vorhanden

			if (InvoiceLinks != null) {
				int InvoiceCount = InvoiceLinks.size();
                double MonitorPercent;
                LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "(InvoiceCount) Es sind '" + InvoiceCount + "' Rechnungen vorhanden");
				for (int i = 0; i < InvoiceCount; i++) {
                    // Maps progress into the range 30–59. Example: with 4 invoices, the steps are
                    // 37.25, 44.5, 51.75 and 59, which the int cast truncates to 37, 44, 51 and
                    // 59.
                    MonitorPercent = 30 + (29d / (InvoiceCount) * (i + 1));
                    MonitorSetPercent.invoke(MonitorSetPercent, (int)MonitorPercent);
                    LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Es ist die '" + String.valueOf(i + 1) + "' Runde beim Rechnung auslesen");
					transaktionsLink = null;
					boolean getNextBill = true;
					// Each pass ends with getResponse true, so this block runs once. It is left
					// early only by the break when a bill is too old; errors leave it by
					// exception.
					do {
						getResponse = false;
						HtmlAnchor DownLink;
						try {
							DownLink = (HtmlAnchor) InvoiceLinks.get(i);
							LogDebug.invoke(LogDebug, "DownloadButton: '" + DownLink);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("Fehler beim Auslesen des Link zu den Rechnungsdetails (siehe Log):\n" + "Log-Eintrag:" + ExceptionUtils.getStackTrace(error));
						}

						// Prüfe ob das Rechnungsdatum im abzurufenden Datum des Zeitraum liegt
						String BillDateText = DownLink.asNormalizedText().replace("Januar ", "3.2.");
						BillDateText = BillDateText.replace("Februar ", "3.3.");
						BillDateText = BillDateText.replace("M&auml;rz ", "3.4.");
						BillDateText = BillDateText.replace("März ", "3.4.");
						BillDateText = BillDateText.replace("April ", "3.5.");
						BillDateText = BillDateText.replace("Mai ", "3.6.");
						BillDateText = BillDateText.replace("Juni ", "3.7.");
						BillDateText = BillDateText.replace("Juli ", "3.8.");
						BillDateText = BillDateText.replace("August ", "3.9.");
						BillDateText = BillDateText.replace("September ", "3.10.");
						BillDateText = BillDateText.replace("Oktober ", "3.11.");
						BillDateText = BillDateText.replace("November ", "3.12.");
						// Bei Dezember wird der 3.1. des Folgejahres gesetzt
						if (BillDateText.contains("Dezember")) {
							BillDateText = BillDateText.replace("Dezember ", "");
							// This parse fails unless only the year remains after removing the
							// month name.
							int nextYear = Integer.parseInt(BillDateText) + 1;
							BillDateText = "3.1." + String.valueOf(nextYear);
						}

						LogDebug.invoke(LogDebug,
								"[WebSync:Advanzia] " + getLogMethod + "Datum der Rechnung (Kontoübersicht) aus Listeneintrag: " + BillDateText + " und beinhaltet die Monatsrechnung "
										+ DownLink.asNormalizedText());
						// The result must have exactly day, month and year separated by dots; any
						// other label makes the indexing or parsing throw.
						String[] BillDateArray = BillDateText.split("\\."); // d.m.yyyy
						// Passes year, month minus one and day, in the same order as the row dates
						// use further down.
						Date Billdate = SysUtils.getDate(Integer.parseInt(BillDateArray[2], 10), Integer.parseInt(BillDateArray[1], 10) - 1, Integer.parseInt(BillDateArray[0], 10));
						// fromDateSimple must be in dd.MM.yyyy form, otherwise parse throws.
						Date fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple);
						// Once one invoice is older than the start date, all later links are
						// skipped. toDateSimple is not compared here.
						if (Billdate.getTime() < fromDate.getTime()) {
							LogDebug.invoke(LogDebug, "BillDateText=" + BillDateText + ";fromDateSimple=" + fromDateSimple + " - Billdate '" + String.valueOf(Billdate.getTime())
									+ "' soll nun kleiner sein als fromDate: '" + String.valueOf(fromDate.getTime()));
							LogInfo.invoke(LogInfo, "[WebSync:Advanzia] " + "Rechnung (Kontoübersicht) liegt außerhalb des Abrufdatum ... daher kein weiterer Abruf mehr");
							// Tells the outer loop, after this break leaves the do-while, to stop
							// fetching further invoices.
							getNextBill = false;
							break;
						}

						// One fixed temp file name is reused for every invoice; it is overwritten
						// each time and deleted after the text is extracted.
						String PDFtempFilePath = System.getProperty("java.io.tmpdir") + File.separator + "mashup_kontoauszug_tempPDF.pdf";
						File PDFtempFile = new File(PDFtempFilePath);
						PDDocument PDF;
						try {
							// The click returns the downloaded response as a Page, whose body is
							// copied to the temp file in 1024-byte chunks.
							Page pdfdocument = (Page) DownLink.click();
							syncWebClient.waitForBackgroundJavaScript(5000); // Simple Zeitverzögerung, dass alle Hintergrund-Scripts sicher geladen sind für's abholen

							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "RAW PDF-Rechnung (Page-Object): " + pdfdocument);
							InputStream PDFInputStream = pdfdocument.getWebResponse().getContentAsStream();
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "PDF-Rechnung (Stream): " + PDFInputStream);

							OutputStream PDFOutStream = new FileOutputStream(PDFtempFilePath);
							int read = 0;
							byte[] bytes = new byte[1024];
							while ((read = PDFInputStream.read(bytes)) != -1) {
								PDFOutStream.write(bytes, 0, read);
							}
							PDFOutStream.close();
							PDFInputStream.close();
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "PDF-Rechnung als Check-Datei ins Temp-Verzeichnis geschrieben: " + PDFtempFilePath);
							MemoryUsageSetting.setupTempFileOnly();
							// Loads the PDF from the file just written; any download or load
							// failure is logged in full and rethrown with only its message.
							PDF = PDDocument.load(PDFtempFile);
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "[PDDocument.load FILE]: " + PDF);
						} catch (Exception pdferror) {
							LogError.invoke(LogError, "[WebSync:Advanzia] " + getLogMethod + "PDF-Export fehlerhaft:\n" + ExceptionUtils.getStackTrace(pdferror));
							throw new Exception("PDF-Export fehlerhaft: " + pdferror.getMessage());
						}

						LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Erzeuge einen Kontoauszug aus Rechnung vom " + DownLink.asNormalizedText() + " ...");

						String pdftext = null;
						try {
							PDFTextStripper Stripper = new PDFTextStripper();
							// The stripper puts ';' wherever it sees a gap between words,
							// producing the same separator that the CSV parsing uses.
							Stripper.setWordSeparator(";");
							pdftext = Stripper.getText(PDF);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("Beim Lesen der PDF hat es Fehler gegeben (siehe Log)\n" + "Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
						}
						LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + "getDataExport: soeben abgeholte und umgewandelte PDF-Rechnung (pdftext): \n" + pdftext);

						// Closes the document before deleting the file; FORCE deletes it even if
						// ordinary deletion would fail.
						PDF.close();
						FileDeleteStrategy.FORCE.delete(PDFtempFile);

						// extrahiere nur den Kontoausschnitt aus der PDF
						int transDataObjectStart = pdftext.indexOf("Datum;Beschreibung;");
						int transDataObjectEnd = pdftext.lastIndexOf("MINDESTBETRAG föllig am");
						transDataObjectEnd = pdftext.indexOf("Kreditlimit", transDataObjectEnd);
						pdftext = pdftext.substring(transDataObjectStart, transDataObjectEnd);
						TransDataObject = pdftext;
						getResponse = true;

					} while (!getResponse);

					// Stops the invoice loop at the first bill outside the period.
					if (!getNextBill) {
						// beende die Abfrage der nächsten Rechnungen, da diese außerhalb des Zeitraums liegen
						break;
					}

					// Konvertiere HTML-Übersetzungen z.B. zu €
					if (TransDataObject != null) {
						TransDataText = StringEscapeUtils.unescapeHtml4(TransDataObject);
						TransDataText = StringCharUtils.shrinkWhitespaces(TransDataText);
						LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "TransDataText (Rechnungsdaten): \n" + TransDataText);

						// Each invoice gets a heading line with its link text; that line fails the
						// date filter later and is skipped.
						TransData += "\n\n\nverfügbare Rechnung für " + ((DomNode) InvoiceLinks.get(i)).asNormalizedText() + ":\n" //
						;
						TransData += TransDataText;
						TransDataObject = null;
					}
				}
			} else { // Es sind keine Rechnungen vorhanden
				TransData += "\n\n\nverfügbare Rechnung für Abrufzeitraum:\n" //
						+ "Datum;Beschreibung;Betrag EUR\n" //
						+ "Im Abrufzeitraum sind keine Rechnungen vorhanden";
			}

			LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "TransData: " + "\n\n====================== BEGIN DATA ======================\n" + TransData + "\n======================= END DATA ======================="
					+ "\n");

			// Prüfe auf HTML-Daten in den Kontoauszug
			if (TransData.contains("<html") || TransData.contains("<head")) {
				throw new Exception(
						"Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
			}

			String[] DataResponse = new String[2];
			DataResponse[0] = TransData;
			DataResponse[1] = Double.toString(Amount);

			// Advanzia ist abgeschlossen und nun muss die lokale CSV noch validiert werden
			String[][] matrixArrayData = null;
			// Quotes are escaped before parsing, which uses '"' as the quote character and ';' as
			// the field separator.
			matrixArrayData = StringCharUtils.data2matrixArray(TransData.replace("\"", "\\\""), '\"', ';', externalLogger);
			ArrayList transactionDataList = new ArrayList();

			int arrayRowCount = 0; 
			// Example: "15.03.2020" passes the date test. "Datum" fails with
			// NumberFormatException, and "15.03" fails with an index error; both rows are skipped.
			for (int i = 0; i < matrixArrayData.length; i++) {
				// Prüfe, ob es sich um eine brauchbare Zeile handelt
				if ((matrixArrayData[i] == null) || (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0]))) {
					continue; // überspringe nicht brauchbare Zeilen
				}

				LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");

				// Prüfe ob die Daten-Zeile brauchbar ist (Datum im Format DD.MM.YYYY)
				String[] CheckColumn = matrixArrayData[i][0].split("\\.");
				try {
					float testnumber = Float.parseFloat(CheckColumn[0]); // Tag
					testnumber = Float.parseFloat(CheckColumn[1]); // Monat
					testnumber = Float.parseFloat(CheckColumn[2]); // Jahr
				} catch (NumberFormatException num) {
					continue; // kein gültiges Datum, Daten-Zeile wird übersprungen
				} catch (ArrayIndexOutOfBoundsException argerror) {
					// Daten-Zeile ist unbrauchbar und wird nicht in die Ausgabe-CSV geschrieben
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "" + argerror.toString());
					continue;
				}

				// Opening, closing and previous-invoice balance lines carry a date but are not
				// bookings.
				if ((matrixArrayData[i][1].equals("ALTER SALDO")) || (matrixArrayData[i][1].equals("NEUER SALDO")) || (matrixArrayData[i][1].equals("Letzter Rechnungssaldo"))) {
					// keine Umsatzzeile
					continue; // überspringe nicht-Umsatzzeilen
				}

				LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + "matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");

				double Betrag = 0;
				try {
					// Builds one row with 17 fields in a fixed order: date, value date, amount,
					// balance 0, currency, booking type, purpose, seven empty fields, source row
					// number and a false marker.
					transactionDataList.add(new ArrayList<Object>());

					// Datum im Format DD.MM.YYYY
					String[] arraydatum = matrixArrayData[i][0].split("\\.");
					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1,
							Integer.parseInt(arraydatum[0], 10))); // 0 [Umsatz-Datum (Datum)]
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(0));
					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(0)); // 1 [Buchung(Valuta)]
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(1));

					// Betrag auslesen
					Betrag = Double.parseDouble(matrixArrayData[i][2].trim().replaceAll("\\.", "").replaceAll(",", ".").replaceAll("€", "").replaceAll("&euro;", "").replaceAll(" EUR", ""));
					Betrag = Betrag * (-1); // Vorzeichen umkehren
					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(Betrag); // 2 [Betrag (Floatingpoint)]
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(2));
					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0")); // [Saldo] // 3.
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(3));

					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("EUR"); // [Währung] // 4.
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(4));

					// Decides by the text of the negated amount. Any negative value gives
					// "Abrechnung", including 0,00, which negates to -0.0 and prints with a minus
					// sign.
					if ((String.valueOf(Betrag)).indexOf("-") == -1) { // kein Minuszeichen im Betrag
						((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("Zahlung / Überweisung"); // [Umsatzart] // 5.
					} else {
						((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("Abrechnung"); // [Umsatzart] // 5.
					}
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(5));
					// Multiple spaces are collapsed before the currency label is shortened.
					String PurpString = StringCharUtils.shrinkString(matrixArrayData[i][1]); // Trim & mehrfache Whitespaces ersetzen
					PurpString = PurpString.replaceAll(" -US Dollar ", " - USD ");

					if (StringCharUtils.isNullOrEmptyOrNothing(PurpString) == false) {
						((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(PurpString); // 6.(Verwendungszweck)
					}
					else {
						((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); 
					}
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(6));

					// Die RAW-Daten geben hier keine Auswertung her, setze daher alles leer
					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); // 7.(IBAN)
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(7));
					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); // [Bic] (8.)
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(8));

					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); // [Partnername] (9.)
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(9));

					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); // [Partnerkonto] (10.)
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(10));

					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); // [Partnerblz] (11.)
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(11));

					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); // [Kommentar] (12.)
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(12));

					// Both branches add an empty string, so field 13 is always empty.
					if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1]) == false){ 
						((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());
					} else {
						((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); // 13. [Primanota]
					}
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(13));

					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String()); // 14. [Kundenreferenz]
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(14));

					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1)); // 15.Zeilennummer im Auszug ("Nr. / Sequence")
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(15));

					((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(false); // 16.vorhanden? Marker
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (vorhanden? Marker)   : "
							+ ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(16));
					
					// Advances only after all 17 fields were added; any failure in this block
					// aborts the whole run.
					arrayRowCount++;
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
				}
			}

			// The unsorted rows go to sortBankArrayList with the option string
			// "needTransPurpFusion".
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "needTransPurpFusion", externalLogger, externalProgressMonitor);

			// baue nun die finalle ArrayList
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("Advanzia", CreditCardNr, Amount, availableAmount, 0, fromDateSimple, toDateSimple);
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);

			return sortetBankArrayListAndData;
		} catch (Exception error) {
			// Errors raised by this method's own checks keep only their message, and others get a
			// prefix plus their stack trace. Once a catch that only logs has set the flag, every
			// later failure is also reduced to its message.
			if (isSelfException)
				throw new Exception(error.getMessage());
			else
				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
		}
	}
}
