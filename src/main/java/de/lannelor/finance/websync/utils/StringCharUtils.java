/*
 * Collects static text helpers with no shared state: whitespace and substring cleanup, turning
 * national amount texts into parseable decimals, splitting CSV into a String matrix, grouping
 * IBAN-like numbers, decoding escapes, base64 images and MD5 hashes. The logging methods take the
 * logger as a Class and invoke its trace method with the Method object as receiver, which Java
 * ignores only for static methods, so that class needs a public static trace(String).
 */
package de.lannelor.finance.websync.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.text.StringEscapeUtils;

public class StringCharUtils {

	private static final String LogIdent = "[StringCharUtils] ";

	// sorts the strings in their natural order
	public static class ArrayListStringComparator implements Comparator<String> {
		public int compare(String a, String b) {
			return a.compareTo(b);
		}
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	// null, empty or only whitespace
	public static boolean isNullOrEmptyOrNothing(String text) {
		return text == null || text.trim().isEmpty();
	}

	// all whitespace (line breaks too) becomes one space, trimmed; null stays null
	public static String shrinkString(String text) {
		return text == null ? null : text.replaceAll("\\s+", " ").trim();
	}

	// runs of spaces/tabs become one space, line breaks are kept, trimmed
	public static String shrinkWhitespaces(String text) {
		// Unlike shrinkString, a null text throws NullPointerException here. Because \h does not
		// match line breaks, " a  \t b\n  c " becomes "a b\n c".
		return text.replaceAll("\\h+", " ").trim();
	}

	// substring that ends at the end of the text when end is -1 or too big
	public static String getSubString(String text, int begin, int end) {
		if (end < 0 || end > text.length())
			end = text.length();
		// A negative begin counts as 0, and an end before begin gives an empty string; a begin
		// past the text length still throws. Example: ("x IBAN", 2, -1) uses end 6 and returns
		// "IBAN".
		return text.substring(Math.max(begin, 0), Math.max(end, Math.max(begin, 0)));
	}

	public static double mathRound(double value, int places) {
		// BigDecimal.valueOf goes through the double's shortest decimal text, so 1.005 is rounded
		// as written and HALF_UP gives 1.01 for two places.
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	public static String unescapeHtml4(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}

	// national amount text (e.g. "-1.234,56 €", "1,234.56", "1.234,56-") -> "-1234.56" for Double.parseDouble
	public static String parseAndFormatAmount(String amountText, Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		// Tags are stripped first, so digits or dashes in attributes are not read as the amount or
		// its sign. The Unicode minus and the en dash both count as '-'.
		String text = amountText.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace('\u2212', '-').replace('\u2013', '-');
		// Only the first number in the text is used. Its groups are a '.' or ',' with digits, or
		// an apostrophe or horizontal space (no-break space included) with exactly three digits,
		// so "1 234 567,89" is matched whole.
		Matcher m = Pattern.compile("\\d+(?:[.,]\\d+|['\\h]\\d{3}(?!\\d))*").matcher(text);
		if (!m.find())
			throw new NumberFormatException("Kein Betrag im Text gefunden: '" + amountText + "'");
		String num = m.group().replaceAll("['\\h]", "");
		// the last separator is the decimal one, unless it is the only one and groups three digits
		int last = Math.max(num.lastIndexOf('.'), num.lastIndexOf(','));
		boolean decimal = last >= 0 && ((num.contains(".") && num.contains(","))
				|| (num.indexOf(num.charAt(last)) == last && (num.length() - last != 4 || num.startsWith("0"))));
		num = decimal ? num.substring(0, last).replaceAll("[.,]", "") + "." + num.substring(last + 1) : num.replaceAll("[.,]", "");
		// minus before the number or behind it (currency signs in between are skipped)
		String noise = "[\\s\\h€$£]|EUR";
		// Whitespace, €, $, £ and EUR are removed on each side before the check, so "-€49.90" and
		// "1.234,56 EUR -" come out negative, while a leading + is simply ignored.
		if (text.substring(0, m.start()).replaceAll(noise, "").endsWith("-") || text.substring(m.end()).replaceAll(noise, "").startsWith("-"))
			num = "-" + num;
		LogTrace.invoke(LogTrace, LogIdent + "parseAndFormatAmount: '" + amountText + "' -> " + num);
		return num;
	}

	// CSV text -> rows of fields; quoted fields may hold the separator, "" and \" give a literal quote
	public static String[][] data2matrixArray(String text, char quoteChar, char separator, Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		List<String[]> rows = new ArrayList<String[]>();
		List<String> row = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		int n = text.length();
		// Walks the text once, tracking a quote state. Outside quotes, the separator ends a field
		// and CR, LF or CRLF ends a row; inside quotes, both are kept as text.
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			char next = i + 1 < n ? text.charAt(i + 1) : 0;
			if (c == '\\' && next == quoteChar) {
				field.append(next);
				i++;
			} else if (c == quoteChar) {
				// Inside quotes a doubled quote is one literal quote; any other quote only toggles
				// the state and is not kept.
				if (inQuotes && next == quoteChar) {
					field.append(c);
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (c == separator && !inQuotes) {
				row.add(field.toString());
				field.setLength(0);
			} else if ((c == '\n' || c == '\r') && !inQuotes) {
				if (c == '\r' && next == '\n')
					i++;
				row.add(field.toString());
				field.setLength(0);
				rows.add(row.toArray(new String[0]));
				row.clear();
			} else {
				field.append(c);
			}
		}
		// The last row is added only if it has content, so a final line break adds no empty row
		// and an empty text gives zero rows.
		if (field.length() > 0 || !row.isEmpty()) {
			row.add(field.toString());
			rows.add(row.toArray(new String[0]));
		}
		LogTrace.invoke(LogTrace, LogIdent + "data2matrixArray: " + rows.size() + " Zeilen erzeugt");
		return rows.toArray(new String[0][]);
	}

	// a double quote inside a quoted field (not next to the separator or a line end) becomes '
	public static String replaceDoubleQuotesInDoubleQuotes(String text, String separator) {
		String sep = Pattern.quote(separator);
		// (?m) lets ^ and $ match at every line. A quote is kept when it follows a line start or
		// the separator, or when it precedes the separator or an optional CR and the line end.
		// With ';', "Shop "XY"" becomes "Shop 'XY'".
		return text.replaceAll("(?m)(?<!^|" + sep + ")\"(?!" + sep + "|\r?$)", "'");
	}

	// message lines for the dialog: each line shrunk, empty lines dropped
	public static String formMessageText(String logIdent, String text, Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		LogTrace.invoke(LogTrace, logIdent + "formMessageText (roh): " + text);
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\\r?\\n|\\r")) {
			if (!isNullOrEmptyOrNothing(line))
				lines.add(shrinkString(line));
		}
		return String.join("\n", lines);
	}

	// "DE89370400440532013000" -> "DE89<c>3704<c>0044<c>0532<c>0130<c>00"
	public static String banknumAddCharLikeIBAN(String banknum, String addChar) {
		// All whitespace is removed first; the \G lookbehind then splits after every fourth
		// character, so the last group may be shorter: "1234567890" with "-" gives "1234-5678-90".
		return String.join(addChar, banknum.replaceAll("\\s", "").split("(?<=\\G.{4})"));
	}

	public static String banknumAddSpacesLikeIBAN(String banknum) {
		return banknumAddCharLikeIBAN(banknum, " ");
	}

	public static String ibanAddSpaces(String iban) {
		return banknumAddCharLikeIBAN(iban, " ");
	}

	public static String creditCardAddSpaces(String cardnum) {
		return banknumAddCharLikeIBAN(cardnum, " ");
	}

	// country code, two check digits, 11 to 30 letters/digits (15 to 34 characters, no spaces)
	public static boolean isIbanCountryStructure(String iban) {
		// Only the shape is checked, not the check digits. Lowercase letters and spaces fail.
		return iban != null && iban.matches("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}");
	}

	// escapes like \u00FC, \x3C or \000A -> character
	public static String HEXtoChar(String text) {
		Matcher m = Pattern.compile("\\\\(?:u?(\\p{XDigit}{4})|x(\\p{XDigit}{2}))").matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find())
			m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2), 16))));
		return m.appendTail(result).toString();
	}

	// PDF octal escapes like \334 -> character
	public static String OctaltoChar(String text) {
		Matcher m = Pattern.compile("\\\\([0-7]{1,3})").matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find())
			m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 8))));
		return m.appendTail(result).toString();
	}

	// image from a (data-URL) base64 text, e.g. "data:image/png;base64,iVBOR..."
	public static InputStream base64ImagetoInputStream(String base64ImageData, Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		// Everything up to the first comma is dropped; without a comma, indexOf gives -1 and the
		// whole text is decoded.
		byte[] image = Base64.decodeBase64(base64ImageData.substring(base64ImageData.indexOf(',') + 1));
		LogTrace.invoke(LogTrace, LogIdent + "base64ImagetoInputStream: " + image.length + " Bytes");
		return new ByteArrayInputStream(image);
	}

	// copies the outer list and every row list, the cell objects are shared
	public static ArrayList<Object> deepCopyMatrixArrayList(ArrayList<?> matrix) {
		ArrayList<Object> copy = new ArrayList<Object>();
		for (Object row : matrix)
			copy.add(row instanceof List ? new ArrayList<Object>((List<?>) row) : row);
		return copy;
	}

	public static String createMD5Hash(String text, Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		String hash = DigestUtils.md5Hex(text);
		LogTrace.invoke(LogTrace, LogIdent + "MD5-Hash: " + hash);
		return hash;
	}
}
