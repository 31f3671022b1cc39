/*
 * Pins down the rules of StringCharUtils with concrete inputs: amount texts, CSV splitting and
 * quote repair, IBAN grouping and shape, whitespace, substrings and escape decoding.
 */
package de.lannelor.finance.websync.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringCharUtilsTest {

	private static class Log {
		public static void trace(String s) {}
	}

	/**
	 * Parses the returned text with Double.parseDouble, so every result must be a plain decimal
	 * with at most a leading minus.
	 */
	private static double amount(String text) throws Exception {
		return Double.parseDouble(StringCharUtils.parseAndFormatAmount(text, Log.class));
	}

	@Test
	void parsesNationalAmountFormatsAndSigns() throws Exception {
		assertEquals(-1234.56, amount("-1.234,56 €"));
		assertEquals(1234.56, amount("1,234.56"));
		assertEquals(12.0, amount("+12,00 EUR"));
		assertEquals(-1234.56, amount("1.234,56-"));
		// The Unicode minus maps to '-', the following space is skipped as noise, and the no-break
		// space before € ends the number.
		assertEquals(-12.5, amount("\u2212 12,50\u00a0€"));
		assertEquals(-49.9, amount("-€49.90"));
		// One dot followed by exactly three digits is a thousands separator here, while 0,5 below
		// stays decimal.
		assertEquals(5000.0, amount("5.000 €"));
		assertEquals(1234567.89, amount("1 234 567,89 EUR"));
		assertEquals(0.5, amount("0,5"));
		// Tags are removed before matching, so the 2 in the class name is neither the amount nor
		// its sign.
		assertEquals(987.65, amount("<p class=\"amount-2\">987,65&nbsp;€</p>"));
		assertEquals("-1234.56", StringCharUtils.parseAndFormatAmount("1.234,56 EUR -", Log.class));
		assertThrows(NumberFormatException.class, () -> amount("Nicht verfügbar"));
	}

	@Test
	void splitsCsvIntoRowsAndColumns() throws Exception {
		String csv = "Datum;Text;Betrag\r\n"
				+ "01.02.2024;\"Miete; Februar\";-500,00\n"
				+ "\n"
				+ "02.02.2024;\"Shop \"\"XY\"\"\";;\n"
				+ "03.02.2024;Zoll 12\\\" Monitor;\"zwei\nZeilen\"";
		String[][] m = StringCharUtils.data2matrixArray(csv, '"', ';', Log.class);
		assertEquals(5, m.length);
		assertArrayEquals(new String[] { "Datum", "Text", "Betrag" }, m[0]);
		assertArrayEquals(new String[] { "01.02.2024", "Miete; Februar", "-500,00" }, m[1]);
		// The empty line between rows yields a row with one empty field.
		assertArrayEquals(new String[] { "" }, m[2]);
		// The two trailing separators give two empty fields, four in all.
		assertArrayEquals(new String[] { "02.02.2024", "Shop \"XY\"", "", "" }, m[3]);
		// The backslash-escaped quote works outside quotes, and the line break inside the quoted
		// field stays part of that field.
		assertArrayEquals(new String[] { "03.02.2024", "Zoll 12\" Monitor", "zwei\nZeilen" }, m[4]);
		assertEquals("a,b;\"Shop 'XY'\"\n\"\";\"x\"",
				StringCharUtils.replaceDoubleQuotesInDoubleQuotes("a,b;\"Shop \"XY\"\"\n\"\";\"x\"", ";"));
	}

	@Test
	void formatsAndChecksIbans() {
		assertEquals("DE89 3704 0044 0532 0130 00", StringCharUtils.ibanAddSpaces("DE89370400440532013000"));
		assertEquals("DE89 3704 0044 0532 0130 00", StringCharUtils.banknumAddSpacesLikeIBAN("DE89 37040044 0532013000"));
		assertEquals("1234-5678-90", StringCharUtils.banknumAddCharLikeIBAN("1234567890", "-"));
		assertTrue(StringCharUtils.isIbanCountryStructure("DE89370400440532013000"));
		// 15 characters, the shortest length the pattern accepts.
		assertTrue(StringCharUtils.isIbanCountryStructure("NO9386011117947"));
		assertFalse(StringCharUtils.isIbanCountryStructure("DE89 3704 0044 0532 0130 00"));
		assertFalse(StringCharUtils.isIbanCountryStructure("1234567890"));
		assertFalse(StringCharUtils.isIbanCountryStructure("DE8937"));
	}

	@Test
	void shrinksAndDecodesText() {
		assertEquals("a b c", StringCharUtils.shrinkString("  a \n\t b  c "));
		assertEquals("a b\n c", StringCharUtils.shrinkWhitespaces(" a  \t b\n  c "));
		assertEquals("IBAN", StringCharUtils.getSubString("x IBAN", 2, -1));
		assertEquals("GEB\u00dcHR M\u00fcnchen", StringCharUtils.OctaltoChar("GEB\\334HR M\\374nchen"));
		assertEquals("Zeile\n<b>", StringCharUtils.HEXtoChar("Zeile\\000A\\u003Cb\\x3E"));
	}
}
