/*
 * Detects known error pages in an HtmlUnit response from the bank's site and turns each one into a
 * dialog message plus an exception. checkResponse looks for fixed phrases in the page text,
 * renders the page as XML and passes it to formErrorMessage. formErrorMessage cuts the text out of
 * a strong element (for a blocked PIN, also the paragraph after it) and cleans it up. Logger and
 * dialog are passed as classes whose methods are found and called by reflection. For a blocked
 * PIN, both methods share a format: formErrorMessage joins a dialog text and an exception text
 * with a literal <separator> marker, which checkResponse splits again.
 */
package de.lannelor.finance.websync.institute.postbanktask;

import de.lannelor.finance.websync.utils.StringCharUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.Page;
import org.htmlunit.html.DomNode;

/*
 * Postbank WebSync
 * - Web Utilities
 */
public class WebUtils_oldSite
{
    /**
     * Returns null when no known phrase is found; every matched case ends in an exception. The
     * dialog method must take two strings, the message and a logo file name. Its lookup happens
     * before the try block, so a missing method escapes as an unwrapped NoSuchMethodException.
     */
    public static String checkResponse(String responseContentAsString, Page responsePage, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception
    {
        //Benötigte Methoden der externen Dialog-Instanz
        Method DialogError = ExternalDialogInterface.getMethod("error", String.class, String.class);

        // Set just before each deliberate throw, so the catch block can tell those exceptions from
        // unexpected failures such as a bad cast or a parsing error.
        boolean isSelfException = false;

        try
        {
            // Branches are tested in this order, so a page containing form-error takes this branch
            // even if it also contains a later phrase.
            if (responseContentAsString.contains("form-error"))
            {
                // The page must be an HtmlUnit DOM node; any other Page type fails the cast, and
                // the catch block reports that with the checkResponse prefix.
                String errorResponse = ((DomNode) responsePage).asXml();
                String errorMessage = formErrorMessage(errorResponse, ExternalLogger, ExternalProgressMonitor);

                //Fehler anzeigen
                DialogError.invoke(DialogError, "Fehlermeldung der Postbank AG:\n\n\n" + errorMessage, "institutlogo-postbankcreditcard.png");

                //Exception senden
                isSelfException = true;
                throw new Exception(errorMessage);
            }
            else if (responseContentAsString.contains("aktuelle Sitzung abgebrochen"))
            {
                //Sitzung wurde abgebrochen, keine Fehlermeldung anzeigen
                throw new Exception("Aus Sicherheitsgründen wurde Ihre aktuelle Sitzung abgebrochen. Bitte melden Sie sich erneut an");
            }
            else if ((responseContentAsString.contains("Wartungsarbeiten") && responseContentAsString.contains("Wir sind gerade dabei"))
                                        || (responseContentAsString.contains("Diese Funktion steht") && responseContentAsString.contains("derzeit leider nicht zur"))
                                        || (responseContentAsString.contains("Aufgrund einer hohen Auslastung") && responseContentAsString.contains("derzeit leider nicht zur"))
                                        || (responseContentAsString.contains("Diese Funktion steht auf Grund einer technischen") && responseContentAsString.contains("derzeit leider nicht zur"))
                                        )
            {
                String errorResponse = ((DomNode) responsePage).asXml();
                String errorMessage = formErrorMessage(errorResponse, ExternalLogger, ExternalProgressMonitor);

                //Fehler anzeigen
                DialogError.invoke(DialogError, "Fehlermeldung der Postbank AG:\n\n\n" + errorMessage, "institutlogo-postbankcreditcard.png");

                //Exception senden
                isSelfException = true;
                // The dialog shows the bank's own text, while the exception carries this fixed
                // summary instead.
                throw new Exception("Webseite ist im Moment nicht verfügbar, vermutlich aufgrund von Wartungsarbeiten. Meldung der Bank wurde angezeigt");
            }
            else if (responseContentAsString.contains("PIN gesperrt"))
            {
                String errorResponse = ((DomNode) responsePage).asXml();
                String errorMessage = formErrorMessage(errorResponse, ExternalLogger, ExternalProgressMonitor);
                // Index 0 is the long text for the dialog and index 1 the short text for the
                // exception. Without a <separator> in the result, index 1 does not exist, and the
                // failure is wrapped as an unexpected one.
                String[] ErrorMessageArray = errorMessage.split("<separator>");

                    //Fehler anzeigen
                DialogError.invoke(DialogError, "Fehlermeldung der Postbank AG:\n\n\n" + ErrorMessageArray[0], "institutlogo-postbankcreditcard.png");

                //Exception senden
                isSelfException = true;
                throw new Exception(ErrorMessageArray[1]);
            }
            else
            {
                //Kein Fehler
                return null;
            }
        }
        catch(Exception error)
        {
            // isSelfException stays false in the session branch. Its message is therefore
            // rewrapped here with the checkResponse prefix and stack trace, like any unexpected
            // failure.
            if(isSelfException)
            {
                // Only the message is kept, so the caller sees the plain bank text without a stack
                // trace.
                throw new Exception(error.getMessage());
            }
            else
            {
                throw new Exception("checkResponse fehlerhaft: " + ExceptionUtils.getStackTrace(error));
            }
        }
    }

    /**
     * Expects the page as XML text. Any failure inside the try block, such as a missing closing
     * tag, comes back as an exception whose message holds a prefix and the full stack trace.
     */
    public static String formErrorMessage(String contentStringToParse, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception
    {
        // Only debug is used below, but error and trace must also exist on the logger class, or
        // these lookups throw before the try block.
        ExternalLogger.getMethod("error", String.class);
        Method LogDebug = ExternalLogger.getMethod("debug", String.class);
        ExternalLogger.getMethod("trace", String.class);

        String getLogMethod = "[formErrorMessage] ";

        try
        {
            //Fehlertext entnehmen
            int ErrorTextIDXStart;
            if(contentStringToParse.contains("Wartungsarbeiten") || contentStringToParse.contains("PIN gesperrt"))
            {
                // 8 is the length of <strong>, so the index points just past the tag: with
                // <strong> at index 100, the text starts at 108. If no <strong> exists, indexOf
                // gives -1 and the start becomes 7.
                ErrorTextIDXStart = contentStringToParse.indexOf("<strong>") + 8;
            }
            else
            {
                // Searching from the form-error marker picks the strong element after it rather
                // than an earlier one. If the marker is missing, indexOf gives -1 and the next
                // search starts at the beginning.
                int ErrorIDXstart = contentStringToParse.indexOf("form-error");
                LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + ErrorIDXstart);
                ErrorTextIDXStart = contentStringToParse.indexOf("<strong>", ErrorIDXstart) + 8;
            }
            LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "ErrorTextIDXStart: " + ErrorTextIDXStart);
            int ErrorTextIDXend = contentStringToParse.indexOf("</strong>", ErrorTextIDXStart);
            LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "ErrorTextIDXend: " + ErrorTextIDXend);
            // If no </strong> follows the start, the end index is -1 and substring throws, which
            // the catch block wraps.
            String ErrorText = contentStringToParse.substring(ErrorTextIDXStart, ErrorTextIDXend);

            String ErrorInfoText = null;
            if(contentStringToParse.contains("PIN gesperrt"))
            {
                // The info text is the first paragraph after the strong element; adding 3 skips
                // the <p> tag.
                ErrorTextIDXStart = contentStringToParse.indexOf("<p>", ErrorTextIDXend) + 3;
                LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "ErrorTextIDXStart: " + ErrorTextIDXStart);
                ErrorTextIDXend = contentStringToParse.indexOf("</p>", ErrorTextIDXStart);
                LogDebug.invoke(LogDebug,"[WebSync:Postbank] " + getLogMethod + "ErrorTextIDXend: " + ErrorTextIDXend);
                ErrorInfoText = contentStringToParse.substring(ErrorTextIDXStart, ErrorTextIDXend);
            }

            //HTML-Entities entfernen und druckbare Zeichen bereinigen
            String formErrorText;
            String formErrorInfoText = null;
            String[] formErrorInfoTextArray = null;

            if(contentStringToParse.contains("Wartungsarbeiten"))
            {
                // Each pair of spaces is removed, so four spaces vanish and three leave one; line
                // break tags become newlines.
                formErrorText = ErrorText.replaceAll("  ", "");
                formErrorText = formErrorText.replaceAll("<br/>", "\n");
                formErrorText = formErrorText.replaceAll("<br />", "\n");
            }
            else if(contentStringToParse.contains("PIN gesperrt"))
            {
                formErrorText = ErrorText.replaceAll("  ", "");
                // The regex matches a backslash followed by n as written in the page text, not a
                // real newline character.
                formErrorText = formErrorText.replaceAll("\\\\n", "");
                formErrorText = formErrorText.replaceAll("\\\\r", "");
                formErrorText = formErrorText.replaceAll("<br/>", "\n");
                formErrorText = formErrorText.replaceAll("<br />", "\n");
                formErrorInfoText = ErrorInfoText.replaceAll("  ", "");
                formErrorInfoText = formErrorInfoText.replaceAll("<br/>", "\n");
                formErrorInfoText = formErrorInfoText.replaceAll("<br />", "\n");
                formErrorInfoText = formErrorInfoText.replaceAll("<span>", "");
                formErrorInfoText = formErrorInfoText.replaceAll("</span>", "");
                formErrorInfoText = formErrorInfoText.replaceAll("<b>", "");
                formErrorInfoText = formErrorInfoText.replaceAll("</b>", "");
                // Splitting on that same literal backslash-n sequence puts the text before it in
                // index 0. Without such a sequence, index 0 holds the whole info text.
                formErrorInfoTextArray = formErrorInfoText.split("\\\\n");
            }
            else
            {
                // Entities are unescaped before tags are stripped, so an escaped tag such as
                // &lt;b&gt; is removed too. The non-greedy pattern removes each tag on its own.
                formErrorText = StringEscapeUtils.unescapeHtml4(ErrorText);
                formErrorText = formErrorText.replaceAll("\\<.*?\\>", ""); //Entfernt eventuellen HTML Code
                formErrorText = StringCharUtils.shrinkString(formErrorText);
            }

            LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "ErrorText (formatiert): " + formErrorText);
            if(contentStringToParse.contains("PIN gesperrt"))
            {
                LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "ErrorInfoText (formatiert): " + formErrorInfoText);
            }

            if(contentStringToParse.contains("PIN gesperrt"))
            {
                String[] formErrorTextArray = new String[2];

                //Fehlermeldungen für die Anzeige trennen
                formErrorTextArray [0] =  formErrorText + "\n\n\n" + formErrorInfoText;
                // The exception text joins the error text with only the first segment of the info
                // text; the dialog text above keeps the full info text.
                formErrorTextArray [1] =  formErrorText + formErrorInfoTextArray[0];

                //Fehlermeldungen für die Exception verbinden
                return formErrorTextArray[0] + "<separator>" + formErrorTextArray[1];
            }
            else
            {
                return formErrorText;
            }
        }
        catch (Exception error)
        {
            // When called from checkResponse, this exception is caught there again and gets the
            // checkResponse prefix on top.
            throw new Exception("formErrorMessage fehlerhaft: " + ExceptionUtils.getStackTrace(error));
        }
    }
}
