/*
 * Reads account data for one sync run from an HtmlUnit session that is already logged in: it takes
 * the current balance from the account overview, opens the statement list, downloads the monthly
 * PDF bills and turns their text into transaction rows. The single static method follows this path
 * in a fixed order and stops with an exception when it meets a popup dialog, a server message
 * reported by WebUtils_Tg.checkResponse, or a page that is not the expected one. PDFBox cuts each
 * bill's text down to its transaction table, and the tables are joined into one
 * semicolon-separated text. StringCharUtils splits that text into a matrix, and each matrix row is
 * mapped to a row of 20 columns. StatementWorker sorts the rows, and they are appended after a
 * header that holds the account number, the balance, the unbooked amount taken from the first
 * listed bill, and the date range. Logging and progress reporting go through classes passed in by
 * the caller, whose methods are looked up by reflection.
 */
package de.lannelor.finance.websync.institute.advanziabank;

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
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlPage;

/**
 * Holds only the static entry point getTransData, so it needs no instance state. Everything the
 * method needs comes from its parameters and the pages that the shared WebClient currently shows.
 */
public class WebPull_Tg
{

	// ********************************************************* Umsatz-Abfrage
	/**
	 * Reads the current balance and the monthly PDF bills and builds the
	 * transaction list.
	 * 
	 * @param syncWebClient
	 * @param kontonummer
	 * @param fromDateSimple
	 * @param toDateSimple
	 * @param postLoginPage
	 * @return header and sorted transaction data
	 * @throws Exception
	 */
	public static ArrayList getTransData(WebClient syncWebClient, String kontonummer, String fromDateSimple,
			String toDateSimple, HtmlPage postLoginPage, Class<?> externalLogger, Class<?> externalProgressMonitor,
			Class<?> externalDialogInterface) throws Exception
	{

		// ========================================
		// references to "external method/functionality" that is shared by
		// reference
		// ========================================

		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		externalProgressMonitor.getMethod("log", String.class);
		Method monitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", Integer.TYPE);
		// ---------- references to "external method/functionality" END

		String getLogMethod = "[getTransData] ";

		// booolean
		boolean isSelfException = false;

		// Works on the page that the client's current window shows, so the caller must leave the
		// session on the account overview before calling.
		HtmlPage page = (HtmlPage) syncWebClient.getCurrentWindow().getEnclosedPage();

		try
		{
			// check is invalid page-present because still login required /
			// logic error handling
			boolean getResponse = false;
			// A GWT dialog box on the page means a server popup is blocking the overview, so the
			// run stops and asks the user to deal with it in a browser.
			DomNode gwtDialogBox = (DomNode) page.getFirstByXPath("//div[@class='gwt-DialogBox']");
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Check auf PopUp-Dialog [Wert von gwtDialogBox]: " + gwtDialogBox);
			if (gwtDialogBox != null)
			{
				isSelfException = true;
				throw new Exception(
						"Die Webseite stellt eine PopUp-Nachricht dar. Melden Sie sich bitte dort manuell an und reagieren Sie auf diese.");
			}

			//_____________________Kontouebersicht_
			String gwtContentPath = "//div[@class='contentboxapp']/descendant::*";
			String gwtContentXML = null;
			try
			{
				// get(0) throws when the XPath matches nothing. The catch then only logs, and
				// gwtContentXML stays null for the check that follows.
				gwtContentXML = ((DomNode) page.getByXPath(gwtContentPath).get(0)).asXml();
				getResponse = true;
			}
			catch (Exception error)
			{
				isSelfException = true;
				LogDebug.invoke(
						LogDebug,
						"[WebSync:Advanzia] Fehler beim Auslesen des GWT-Bereichs bei der Umsatz\u00fcbersicht (siehe Log):\nLog-Eintrag:"
								+ error + "\nDaher nochmaliger Versuch");
			}
			LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "gwtContentXML (Startseite): \n" + gwtContentXML);

			// further check on common PopUp-Layer informations
			try
			{
				// The message of whatever checkResponse throws is rethrown with a "server message"
				// prefix and marked as a user-facing message.
				WebUtils_Tg.checkResponse(gwtContentXML, page, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// check on pre-defined things on this special page
			if (!gwtContentXML.contains("Aktuelles Guthaben"))
			{
				isSelfException = true;
				throw new Exception("Auf der Seite konnte kein 'Aktuelles Guthaben' gefunden werden. Falsche oder andere Seite");
			}

			// The inner XPath starts with "//", so it searches the whole document from the root,
			// not only below gwtContent. The balance is the text of the first span inside a table
			// cell that contains "Aktuelles Guthaben".
			DomNode gwtContent = (DomNode) page.getByXPath(gwtContentPath).get(0);
			String amountText = ((DomElement) gwtContent.getFirstByXPath("//td[contains(.,'Aktuelles Guthaben')]//span"))
					.asNormalizedText();
			LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "amountText: " + amountText);
			// parseAndFormatAmount has to return a string that Double.parseDouble accepts. If it
			// does not, the NumberFormatException reaches the outer catch and is wrapped with its
			// stack trace.
			double amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Amount: " + String.valueOf(amount));
			// Stays 0.0 when there are no bills. Otherwise the first bill that is read overwrites
			// it.
			double unbookedAmount = 0.0;

			//_____________________Rechnungsuebersicht_
			getResponse = false;
			HtmlPage dataPage = null;
			HtmlAnchor transaktionsLink = null;
			String dataPageXML = null;
			int anzahlLeseVersuche = 0;
			// The click is repeated until the content box of the bill overview can be read, after
			// the 11th failed read it throws. An exception from the click itself ends the method.
			do
			{
				// Each pass looks up the link on the overview page again and clicks it again, so a
				// retry loads a fresh bill overview rather than reading the old DOM once more.
				transaktionsLink = page.getAnchorByText("Meine Kontoausz\u00fcge");
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Click Link: " + transaktionsLink);
				try
				{
					dataPage = (HtmlPage) transaktionsLink.click();
					// Waits up to five seconds for background JavaScript, so that the GWT content
					// box has time to render before it is read.
					syncWebClient.waitForBackgroundJavaScript(5000L);
					LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "DataPage (Rechnungs\u00fcbersicht): " + dataPage);
				}
				catch (Exception error)
				{
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
				if (dataPage == null)
				{
					throw new Exception("Die Rechnungs\u00fcbersicht konnte nicht aufgerufen werden!");
				}
				// This snapshot of the page is taken but not read by the checks below, which use
				// only the content-box XML.
				dataPageXML = dataPage.asXml();
				try
				{
					gwtContentXML = ((DomNode) dataPage.getByXPath("//div[@class='contentboxapp']/descendant::*").get(0))
							.asXml();
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "gwtContentXML (Rechnungs\u00fcbersicht): \n"
							+ gwtContentXML);
					getResponse = true;
				}
				catch (Exception error)
				{
					isSelfException = true;
					LogDebug.invoke(
							LogDebug,
							"[WebSync:Advanzia] Fehler beim Auslesen des GWT-Bereichs bei der Rechnungs\u00fcbersicht (siehe Log):\nLog-Eintrag:"
									+ error + "\nDaher nochmaliger Versuch");
					// The counter grows only on failed reads. A success sets getResponse and ends
					// the loop, so up to eleven clicks can happen in total.
					if (++anzahlLeseVersuche > 10)
					{
						throw new Exception("Die Rechnungs\u00fcbersicht konnte auch nach 10 Versuchen nicht ausgelesen werden!");
					}
				}
			}
			while (!getResponse);

			try
			{
				// The bill overview gets the same popup and server-message check as the account
				// overview before any link on it is used.
				WebUtils_Tg.checkResponse(gwtContentXML, dataPage, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Every GWT anchor on the bill overview is treated as one monthly bill, in page order.
			// The anchor text is expected to be a German month name followed by a year.
			List<?> invoiceLinks = dataPage.getByXPath("//a[@class='gwt-Anchor']");
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "invoiceLinks: " + invoiceLinks);
			int invoiceCount = 0;
			invoiceCount = invoiceLinks.size();
			String transData = "";
			if (invoiceLinks != null && invoiceCount != 0)
			{
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "(InvoiceCount) Es sind '" + invoiceCount
						+ "' Rechnungen vorhanden");
				// The loop stops early when a bill after the first one is dated before fromDate,
				// so links after that bill are never opened.
				for (int i = 0; i < invoiceCount; i++)
				{
					// From the second bill on, the window may still hold the PDF of the previous
					// download. It is moved back through the history of the first window up to two
					// times until an HTML page shows, and the run fails if none does.
					if (i > 0)
					{
						// after a PDF download the window may still show the PDF; go back to the HTML page
						Page currentPage = syncWebClient.getWebWindows().get(0).getTopWindow().getEnclosedPage();
						boolean isHtmlPage = currentPage.isHtmlPage();
						if (currentPage.isHtmlPage())
						{
							isHtmlPage = true;
						}
						else
						{
							int Versuche = 0;
							do
							{
								if (Versuche == 0)
								{
									LogWarn.invoke(LogWarn, "[WebSync:Advanzia] " + getLogMethod
											+ "Aktuell geladene Seite ist keine HtmlPage sondern '" + currentPage.toString()
											+ "'; Versuche Back-Sprung ...");
								}
								syncWebClient.getWebWindows().get(0).getHistory().back();
								syncWebClient.waitForBackgroundJavaScript(5000L);
								currentPage = syncWebClient.getCurrentWindow().getTopWindow().getEnclosedPage();
								if (currentPage.isHtmlPage())
								{
									isHtmlPage = true;
								}
								else
								{
									LogWarn.invoke(LogWarn, "[WebSync:Advanzia] " + getLogMethod
											+ "... hat wohl nicht funktioniert/gereicht; probiere es nochmals ...");
								}
							}
							while (++Versuche < 2 && !isHtmlPage);
						}
						if (!isHtmlPage)
						{
							throw new Exception("Seite ist keine HtmlPage sondern (immer noch?) eine '" + currentPage.toString()
									+ "; kann daher nicht verarbeitet werden");
						}
					}

					// Progress covers the range from 30 to 59 percent across all bills. Example:
					// with 4 bills, i = 0 gives 30 + 29/4·1 = 37.25, shown as 37, and i = 3 gives
					// 59. Because 29.0 is a double, the division is not truncated.
					double MonitorPercent = 30.0 + 29.0 / invoiceCount * (i + 1);
					monitorSetPercent.invoke(monitorSetPercent, (int) MonitorPercent);
					LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Es ist die '" + String.valueOf(i + 1)
							+ "' Runde beim Rechnung auslesen");
					transaktionsLink = null;
					boolean getNextBill = true;
					String transDataObject = null;
					do
					{
						getResponse = false;
						HtmlAnchor anchor;
						try
						{
							// The anchor comes from the list read on the bill overview, so these
							// DomNode references must still be clickable after the back navigation
							// above.
							anchor = (HtmlAnchor) invoiceLinks.get(i);
							LogDebug.invoke(LogDebug, "DownloadButton: '" + anchor);
						}
						catch (Exception error)
						{
							isSelfException = true;
							throw new Exception("Fehler beim Auslesen des Link zu den Rechnungsdetails (siehe Log):\nLog-Eintrag:"
									+ ExceptionUtils.getStackTrace(error));
						}

						// the bill of a month is dated on the 3rd of the following month
						String billDateText = anchor.asNormalizedText().replace("Januar ", "3.2.");
						// Each month name, with its trailing space, becomes "3.<following
						// month>.", so "Mai YYYY" becomes "3.6.YYYY". März is matched both as an
						// HTML entity and as a literal umlaut.
						billDateText = billDateText.replace("Februar ", "3.3.");
						billDateText = billDateText.replace("M&auml;rz ", "3.4.");
						billDateText = billDateText.replace("M\u00e4rz ", "3.4.");
						billDateText = billDateText.replace("April ", "3.5.");
						billDateText = billDateText.replace("Mai ", "3.6.");
						billDateText = billDateText.replace("Juni ", "3.7.");
						billDateText = billDateText.replace("Juli ", "3.8.");
						billDateText = billDateText.replace("August ", "3.9.");
						billDateText = billDateText.replace("September ", "3.10.");
						billDateText = billDateText.replace("Oktober ", "3.11.");
						billDateText = billDateText.replace("November ", "3.12.");
						if (billDateText.contains("Dezember"))
						{
							// December moves into the next year. "Dezember Y" is reduced to "Y",
							// which must parse as an integer, and becomes "3.1.(Y+1)".
							billDateText = billDateText.replace("Dezember ", "");
							int nextYear = Integer.parseInt(billDateText) + 1;
							billDateText = "3.1." + String.valueOf(nextYear);
						}
						LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod
								+ "Datum der Rechnung (Konto\u00fcbersicht) aus Listeneintrag: " + billDateText
								+ " und beinhaltet die Monatsrechnung " + anchor.asNormalizedText());
						// Any text that does not end up as day.month.year makes the parse or the
						// array index fail, and the run stops through the outer catch. The month
						// is passed minus one, the same way the transaction rows are built below.
						String[] billDateArray = billDateText.split("\\.");
						Date billDate = SysUtils.getDate(Integer.parseInt(billDateArray[2], 10),
								Integer.parseInt(billDateArray[1], 10) - 1, Integer.parseInt(billDateArray[0], 10));
						Date fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple);
						// The first bill is always read, even when it is older than fromDate,
						// because its NEUER SALDO is needed to compute unbookedAmount. The break
						// leaves the inner loop with transDataObject still null.
						if (i > 0 && billDate.getTime() < fromDate.getTime())
						{
							LogDebug.invoke(LogDebug, "BillDateText=" + billDateText + ";fromDateSimple=" + fromDateSimple
									+ " - Billdate '" + String.valueOf(billDate.getTime())
									+ "' soll nun kleiner sein als fromDate: '" + String.valueOf(fromDate.getTime()));
							LogInfo.invoke(LogInfo,
									"[WebSync:Advanzia] Rechnung (Konto\u00fcbersicht) liegt au\u00dferhalb des Abrufdatum ... daher kein weiterer Abruf mehr");
							getNextBill = false;
							break;
						}

						// Uses one fixed file name in the system temp directory. Each bill
						// overwrites it, and it is deleted again once its text has been extracted.
						String pdfTempFilePath = System.getProperty("java.io.tmpdir") + File.separator
								+ "mashup_kontoauszug_tempPDF.pdf";
						File PDFtempFile = new File(pdfTempFilePath);
						PDDocument pdf;
						try
						{
							Page pdfdocument = anchor.click();
							syncWebClient.waitForBackgroundJavaScript(5000L);
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "RAW PDF-Rechnung (Page-Object): "
									+ pdfdocument);
							boolean isHTML = false;
							try
							{
								// If the window still holds an HTML document after the click, the
								// download produced a web page instead of a PDF. When the enclosed
								// page is a PDF, the cast to HtmlPage fails, the empty catch
								// swallows that, and isHTML stays false, which is the expected
								// case.
								HtmlPage currentPage = ((HtmlPage) syncWebClient.getCurrentWindow().getEnclosedPage())
										.cloneNode(true);
								if (currentPage.isHtmlPage()
										&& (currentPage.asXml().contains("<html") || currentPage.asXml().contains("<head")))
								{
									isHTML = true;
								}
							}
							catch (Exception e)
							{
							}
							if (isHTML)
							{
								isSelfException = true;
								throw new Exception(
										"Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder \u00fcberpr\u00fcfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
							}
							// Copies the response body into the temp file with a 1 KB buffer, so
							// that PDFBox loads the bill from disk.
							InputStream pdfInputStream = pdfdocument.getWebResponse().getContentAsStream();
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "PDF-Rechnung (Stream): " + pdfInputStream);
							OutputStream pdfOutputStream = new FileOutputStream(pdfTempFilePath);
							int read = 0;
							byte[] bytes = new byte[1024];
							while ((read = pdfInputStream.read(bytes)) != -1)
							{
								pdfOutputStream.write(bytes, 0, read);
							}
							pdfOutputStream.close();
							pdfInputStream.close();
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod
									+ "PDF-Rechnung als Check-Datei ins Temp-Verzeichnis geschrieben: " + pdfTempFilePath);
							MemoryUsageSetting.setupTempFileOnly();
							pdf = PDDocument.load(PDFtempFile);
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "[PDDocument.load FILE]: " + pdf);
						}
						catch (Exception pdferror)
						{
							// A message from the HTML-instead-of-PDF check is passed on unchanged.
							// Any other download or load failure is reported as a PDF export error
							// with its stack trace.
							if (isSelfException)
							{
								throw new Exception(pdferror.getMessage());
							}
							throw new Exception("PDF-Export fehlerhaft: " + pdferror.getMessage()
									+ ExceptionUtils.getStackTrace(pdferror));
						}
						LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Erzeuge einen Kontoauszug aus Rechnung vom "
								+ anchor.asNormalizedText() + " ...");

						String pdftext = null;
						try
						{
							PDFTextStripper Stripper = new PDFTextStripper();
							// With ";" as the word separator, the extracted text becomes
							// semicolon-separated columns. This matches the markers
							// "Datum;Beschreibung;" and ";NEUER SALDO;" and the ';' delimiter used
							// when the matrix is built later.
							Stripper.setWordSeparator(";");
							pdftext = Stripper.getText(pdf);
						}
						catch (Exception error)
						{
							isSelfException = true;
							throw new Exception("Beim Lesen der PDF hat es Fehler gegeben (siehe Log)\nLog-Eintrag: "
									+ ExceptionUtils.getStackTrace(error));
						}
						LogTrace.invoke(LogTrace,
								"[WebSync:Advanzia] getDataExport: soeben abgeholte und umgewandelte PDF-Rechnung (pdftext): \n"
										+ pdftext);
						// The document is closed before the forced delete, so the file is no
						// longer held open by the loaded PDF.
						pdf.close();
						FileDeleteStrategy.FORCE.delete(PDFtempFile);

						// transaction table: from the header line up to the end of the "NEUER SALDO" line
						int transDataObjectStart = pdftext.indexOf("Datum;Beschreibung;");
						int transDataObjectEnd = pdftext.lastIndexOf(";NEUER SALDO;");
						transDataObjectEnd = pdftext.indexOf("\n", transDataObjectEnd);
						transDataObject = pdftext.substring(transDataObjectStart, transDataObjectEnd);
						getResponse = true;
					}
					while (!getResponse);

					if (i == 0)
					{
						// The offset of 13 is the length of ";NEUER SALDO;", so the amount text
						// that follows that marker is kept.
						String billSaldoText = transDataObject.substring(transDataObject.lastIndexOf(";NEUER SALDO;") + 13);
						LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "billSaldoText: " + billSaldoText);
						double billSaldo = Double.parseDouble(StringCharUtils.parseAndFormatAmount(billSaldoText, externalLogger));
						LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "billSaldo: " + String.valueOf(billSaldo));
						// Example: a NEUER SALDO of 120.00 on the first bill and a current balance
						// of 80.00 give an unbookedAmount of 40.00.
						unbookedAmount = billSaldo - amount;
						LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "unbookedAmount: "
								+ String.valueOf(unbookedAmount));
					}
					// Reached when the date check above ended reading. No text from the
					// out-of-range bill is added.
					if (!getNextBill)
					{
						break;
					}
					if (transDataObject != null)
					{
						// HTML entities in the PDF text are decoded and runs of whitespace are
						// shrunk before the block is appended.
						String transDataText = StringEscapeUtils.unescapeHtml4(transDataObject);
						transDataText = StringCharUtils.shrinkWhitespaces(transDataText);
						LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "TransDataText (Rechnungsdaten): \n"
								+ transDataText);
						// Each block starts with a heading line that carries the anchor text. That
						// line has no dd.MM.yyyy first column, so the date check below skips it.
						transData = transData + "\n\n\nverf\u00fcgbare Rechnung f\u00fcr "
								+ ((DomNode) invoiceLinks.get(i)).asNormalizedText() + ":\n";
						transData = transData + transDataText;
						transDataObject = null;
					}
				}
			}
			else
			{
				// With no bills, only this placeholder text is produced. None of its lines starts
				// with a date, so the result holds the header and no transactions.
				transData = transData
						+ "\n\n\nverf\u00fcgbare Rechnung f\u00fcr Abrufzeitraum:\nDatum;Beschreibung;Betrag EUR\nIm Abrufzeitraum sind keine Rechnungen vorhanden";
			}

			// After the last download the window may still show a PDF. It is moved back to an HTML
			// page the same way as between bills, so the session ends on an HTML page for later
			// steps.
			if (invoiceCount > 0)
			{
				Page currentPage = syncWebClient.getWebWindows().get(0).getTopWindow().getEnclosedPage();
				boolean isHtmlPage = currentPage.isHtmlPage();
				if (currentPage.isHtmlPage())
				{
					isHtmlPage = true;
				}
				else
				{
					int versuche = 0;
					do
					{
						if (versuche == 0)
						{
							LogWarn.invoke(LogWarn, "[WebSync:Advanzia] " + getLogMethod
									+ "Aktuell geladene Seite ist keine HtmlPage sondern '" + currentPage.toString()
									+ "'; Versuche Back-Sprung ...");
						}
						syncWebClient.getWebWindows().get(0).getHistory().back();
						syncWebClient.waitForBackgroundJavaScript(5000L);
						currentPage = syncWebClient.getCurrentWindow().getTopWindow().getEnclosedPage();
						if (currentPage.isHtmlPage())
						{
							isHtmlPage = true;
						}
						else
						{
							LogWarn.invoke(LogWarn, "[WebSync:Advanzia] " + getLogMethod
									+ "... hat wohl nicht funktioniert/gereicht; probiere es nochmals ...");
						}
					}
					while (++versuche < 2 && !isHtmlPage);
				}
				if (!isHtmlPage)
				{
					throw new Exception("Seite ist keine HtmlPage sondern (immer noch?) eine '" + currentPage.toString()
							+ "; kann daher nicht verarbeitet werden");
				}
			}

			LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod
					+ "TransData: \n\n====================== BEGIN DATA ======================\n" + transData
					+ "\n======================= END DATA =======================\n");
			// A final guard against HTML markup having found its way into the collected bill text.
			if (transData.contains("<html") || transData.contains("<head"))
			{
				throw new Exception(
						"Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder \u00fcberpr\u00fcfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
			}

			// ========================================
			// re-format transdata and send back to work
			// ========================================
			String[] dataResponse = new String[2];
			dataResponse[0] = transData;
			dataResponse[1] = Double.toString(amount);
			String[][] matrixArrayData = null;
			// Double quotes in the text are escaped with a backslash before the text is split with
			// '"' as the quote character and ';' as the column separator.
			matrixArrayData = StringCharUtils.data2matrixArray(transData.replace("\"", "\\\""), '"', ';', externalLogger);
			ArrayList transactionDataList = new ArrayList<>();
			int arrayRowCount = 0;
			for (int i = 0; i < matrixArrayData.length; i++)
			{
				// Rows that are null, or whose first column is empty, are skipped without being
				// logged.
				if (matrixArrayData[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0]))
				{
					LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i
							+ " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile gepr\u00fcft ...");
					// a transaction line starts with a date dd.MM.yyyy
					String[] checkColumn = matrixArrayData[i][0].split("\\.");
					try
					{
						float testnumber = Float.parseFloat(checkColumn[0]);
						testnumber = Float.parseFloat(checkColumn[1]);
						testnumber = Float.parseFloat(checkColumn[2]);
					}
					catch (NumberFormatException e)
					{
						continue;
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + e.toString());
						continue;
					}
					// The opening balance, closing balance and previous bill balance rows carry
					// dates but are not transactions, so they are left out.
					if (!matrixArrayData[i][1].equals("ALTER SALDO") && !matrixArrayData[i][1].equals("NEUER SALDO")
							&& !matrixArrayData[i][1].equals("Letzter Rechnungssaldo"))
					{
						LogTrace.invoke(LogTrace,
								"[WebSync:Advanzia] matrixArrayData: OK - diese hat die Kriterien f\u00fcr eine Umsatzzeile und wird nun ausgelesen ...");
						try
						{
							// Each row gets 20 columns in a fixed order. The order is: booking
							// date, value date (the same Date object), amount, balance of 0,
							// "EUR", transaction type, description, eleven empty strings for IBAN
							// through transaction ID, the matrix row number plus one, and a FALSE
							// marker.
							transactionDataList.add(new ArrayList());
							String[] arraydatum = matrixArrayData[i][0].split("\\.");
							((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(
									Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1,
									Integer.parseInt(arraydatum[0], 10)));
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][0]  hat nun folgenden Inhalt: (Datum)               : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
							((ArrayList) transactionDataList.get(arrayRowCount))
									.add(((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][1]  hat nun folgenden Inhalt: (Valuta)              : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
							double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][2],
									externalLogger));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.valueOf(betrag));
							// Only the local variable changes here, after the amount has already
							// been stored. The resulting sign picks the type label below.
							if (!matrixArrayData[i][1].equals("EINZAHLUNG"))
							{
								betrag *= -1.0;
							}
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][2]  hat nun folgenden Inhalt: (Betrag)              : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.valueOf(Double.parseDouble("0")));
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][3]  hat nun folgenden Inhalt: (Saldo)               : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
							((ArrayList) transactionDataList.get(arrayRowCount)).add("EUR");
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][4]  hat nun folgenden Inhalt: (W\u00e4hrung)             : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
							// Example: an EINZAHLUNG row of 50.0 stays 50.0 and is labelled
							// "Zahlung / Überweisung". Any other row of 12.5 becomes -12.5 and is
							// labelled "Abrechnung".
							if (String.valueOf(betrag).indexOf("-") == -1)
							{
								((ArrayList) transactionDataList.get(arrayRowCount)).add("Zahlung / \u00dcberweisung");
							}
							else
							{
								((ArrayList) transactionDataList.get(arrayRowCount)).add("Abrechnung");
							}
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][5]  hat nun folgenden Inhalt: (Umsatzart)           : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
							// The description column takes column 1 shrunk by StringCharUtils, or
							// an empty string when that column is blank.
							if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1]))
							{
								((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils
										.shrinkString(matrixArrayData[i][1]));
							}
							else
							{
								((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							}
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][7]  hat nun folgenden Inhalt: (IBAN)                : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][8]  hat nun folgenden Inhalt: (BIC)                 : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][12] hat nun folgenden Inhalt: (Kommentar)           : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1));
							// Column 18 holds the index of the row in the whole joined matrix plus
							// one, not a line number within a single bill.
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Boolean.FALSE);
							LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "transactionDataList[" + arrayRowCount
									+ "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
							// Advanced only after a row is complete, so it always points at the
							// row that is being filled. Matrix rows that were skipped leave no
							// gaps.
							arrayRowCount++;
						}
						catch (Exception error)
						{
							isSelfException = true;
							throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "
									+ ExceptionUtils.getStackTrace(error));
						}
					}
				}
			}

			// StatementWorker sorts the rows. The sorted rows are then appended after the header
			// list, so the header entries come first in the returned list.
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false,
					"needTransPurpFusion", externalLogger, externalProgressMonitor);
			// The current balance is passed in both balance positions, together with the unbooked
			// amount from the first bill and the caller's date range.
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("Advanzia", kontonummer, amount,
					amount, unbookedAmount, fromDateSimple, toDateSimple);
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);
			return sortetBankArrayListAndData;
		}
		catch (Exception error)
		{
			// Messages that were marked as meant for the user are rethrown without a stack trace.
			// The flag is also set when a content-box read fails and is only logged, so any
			// exception after such a failure is passed on the same way. All other errors are
			// wrapped with their full stack trace.
			if (isSelfException)
			{
				throw new Exception(error.getMessage());
			}
			else
			{
				throw new Exception("Exception beim Abrufen der Kontoums\u00e4tze: " + ExceptionUtils.getStackTrace(error));
			}
		}
		// -- Main / global Try-Catch [End]
	}
}
