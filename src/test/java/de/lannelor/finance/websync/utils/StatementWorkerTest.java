/*
 * Checks StatementWorker with rows shaped like bank rows and compares only the row numbers after
 * sorting, so each assertion reads as an expected order. Host supplies the static debug and log
 * methods that the worker calls reflectively.
 */
package de.lannelor.finance.websync.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

@SuppressWarnings({"rawtypes", "unchecked"})
class StatementWorkerTest {

	// Logger und Fortschrittsanzeige, wie sie der Host per Klasse übergibt
	private static class Host {
		public static void debug(String s) {}
		public static void log(String s) {}
	}

	// Umsatzzeile mit 20 Feldern; Zeilennummer (18) dient als Kennung
	private static ArrayList row(int nr, String date, String valuta, double amount, double balance, String purpose) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		// Fields: 0 booking date, 1 value date, 2 amount, 3 balance, 4 "EUR", 6 purpose, 7 to 17
		// empty, 18 row number, 19 false.
		ArrayList r = new ArrayList(Arrays.asList(f.parse(date), f.parse(valuta), amount, balance, "EUR", "", purpose));
		for (int i = 7; i < 18; i++) r.add("");
		r.add(nr);
		r.add(false);
		return r;
	}

	private static List<Object> sort(String flags, boolean byReverse, ArrayList... rows) throws Exception {
		ArrayList sorted = StatementWorker.sortBankArrayList(new ArrayList(Arrays.asList(rows)), byReverse, flags, Host.class, Host.class);
		List<Object> nrs = new ArrayList<>();
		for (Object r : sorted) nrs.add(((ArrayList) r).get(18));
		return nrs;
	}

	@Test
	void headerIsOneRowAtIndexZero() throws Exception {
		ArrayList result = StatementWorker.createBankArrayListHeader("Bank", "123", 10.5, 8.0, 0.0, "01.01.2024", "31.01.2024");
		assertEquals(1, result.size());
		assertEquals(Arrays.asList("Bank", "123", 10.5, 8.0, 0.0, "01.01.2024", "31.01.2024"), result.get(0));
		// Appends the sorted rows behind the header, so the first row lands at index 1.
		result.addAll(StatementWorker.sortBankArrayList(new ArrayList(List.of(row(1, "01.01.2024", "01.01.2024", 1, 0, ""))), false, "", Host.class, Host.class));
		assertEquals(1, ((ArrayList) result.get(1)).get(18));
	}

	@Test
	void sortsByBookingDateAndByReverseFlipsSameDayOrder() throws Exception {
		ArrayList a = row(1, "03.01.2024", "03.01.2024", 1, 0, ""), b = row(2, "01.01.2024", "01.01.2024", 1, 0, "");
		ArrayList c = row(3, "02.01.2024", "02.01.2024", 1, 0, ""), d = row(4, "02.01.2024", "02.01.2024", 1, 0, "");
		// c and d share 02.01 and the stable sort keeps c before d; with byReverse the input
		// becomes d,c,b,a, so d comes first.
		assertEquals(List.of(2, 3, 4, 1), sort("", false, a, b, c, d));
		assertEquals(List.of(2, 4, 3, 1), sort("", true, a, b, c, d));
	}

	@Test
	void flagsOrderRowsOfTheSameDay() throws Exception {
		ArrayList a = row(1, "02.01.2024", "05.01.2024", -5, 105, "B"), b = row(2, "02.01.2024", "04.01.2024", 20, 125, "C");
		ArrayList c = row(3, "02.01.2024", "03.01.2024", 10, 110, "A"), d = row(4, "01.01.2024", "01.01.2024", 100, 100, "Z");
		// Without flags the three 02.01 rows keep input order a,b,c; the value dates 03, 04, 05
		// give c,b,a, and the purposes A, B, C give c,a,b.
		assertEquals(List.of(4, 1, 2, 3), sort("", false, a, b, c, d));
		assertEquals(List.of(4, 3, 2, 1), sort("needTransDateAndOrValutaFusion", false, a, b, c, d));
		assertEquals(List.of(4, 3, 1, 2), sort("needTransPurpFusion", false, a, b, c, d));
		// 100 -> +10 = 110 -> -5 = 105 -> +20 = 125
		assertEquals(List.of(4, 3, 1, 2), sort("inclInterBalace", false, a, b, c, d));
		// Reversed input gives the same order, because the chain start is found from the balances.
		// d's balance of 100 lies on another day and is not part of the chain.
		assertEquals(List.of(4, 3, 1, 2), sort("inclInterBalace", true, a, b, c, d));
	}
}
