/*
 * Builds a statement list: a one-row header from createBankArrayListHeader, followed by the rows
 * that sortBankArrayList returns. In each raw row, index 0 is the booking date, 1 the value date,
 * 2 the amount, 3 the balance after it and 6 the purpose. When the flags ask for it, sorting
 * rechains each day through chainBalances, comparing cent values. Logger and monitor arrive as
 * classes whose static debug and log methods are called reflectively.
 */
package de.lannelor.finance.websync.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class StatementWorker {

	private static final String LogIdent = "[StatementWorker] ";

	// Kopf der Rückgabeliste: Index 0 ist die Kopfzeile (Name, Konto, Saldo, verfügbar, Differenz, von, bis),
	// die sortierten Umsatzzeilen hängt der Aufrufer per addAll dahinter.
	public static ArrayList createBankArrayListHeader(String name, String account, double amount, double available, double third, String from, String to) {
		ArrayList header = new ArrayList();
		header.add(new ArrayList(Arrays.asList(name, account, amount, available, third, from, to)));
		return header;
	}

	// Sortiert die Umsatzzeilen aufsteigend (älteste zuerst) nach Buchungsdatum (Index 0), am selben Tag bleibt
	// die Eingangsreihenfolge. byReverse: die Eingangsliste ist neueste zuerst und wird vorher umgedreht.
	// sortArray (Institutseigenschaften), jeweils für Zeilen desselben Buchungstags:
	// needTransDateAndOrValutaFusion = nach Valuta (Index 1), needTransPurpFusion = nach Verwendungszweck (Index 6),
	// inclInterBalace = nach der Kette der Zwischensalden (Saldo vorher + Betrag = Saldo, Index 2 und 3).
	public static ArrayList sortBankArrayList(ArrayList rows, boolean byReverse, String sortArray, Class logger, Class monitor) throws Exception {
		Method LogDebug = logger.getMethod("debug", String.class);
		Method MonitorLog = monitor.getMethod("log", String.class);
		MonitorLog.invoke(MonitorLog, "Sortiere " + rows.size() + " Umsätze ...");
		// Copies only the outer list, so the caller's list keeps its order; the row lists
		// themselves are shared.
		ArrayList<ArrayList> sorted = new ArrayList<>(rows);
		// List.sort is stable, so reversing first only changes the order of rows that compare
		// equal. For example, two same-day rows given as c,d come out as d,c.
		if (byReverse) Collections.reverse(sorted);
		// Every row must hold a Date at index 0, otherwise the cast throws ClassCastException
		// during the sort.
		Comparator<ArrayList> order = Comparator.comparing((ArrayList row) -> (Date) row.get(0));
		if (sortArray.contains("needTransDateAndOrValutaFusion")) order = order.thenComparing((ArrayList row) -> (Date) row.get(1));
		if (sortArray.contains("needTransPurpFusion")) order = order.thenComparing((ArrayList row) -> String.valueOf(row.get(6)));
		sorted.sort(order);
		if (sortArray.contains("inclInterBalace")) {
			int end;
			for (int start = 0; start < sorted.size(); start = end) {
				// After the sort, rows with an equal booking date are adjacent. This empty-bodied
				// loop moves end past the run that starts at start, so each day is rechained
				// exactly once.
				for (end = start + 1; end < sorted.size() && sorted.get(end).get(0).equals(sorted.get(start).get(0)); end++);
				// subList writes through, so chainBalances reorders that day inside sorted itself.
				chainBalances(sorted.subList(start, end));
			}
		}
		LogDebug.invoke(LogDebug, LogIdent + "Umsätze sortiert: " + sorted.size() + " Zeilen (umgekehrt: " + byReverse + ", Eigenschaften: '" + sortArray + "')");
		return sorted;
	}

	// Zeilen eines Tages: zuerst die, deren Saldo vorher kein anderer Saldo des Tages ist, dann jeweils die,
	// deren Saldo vorher der Saldo der vorigen Zeile ist; ohne Treffer die nächste in bisheriger Reihenfolge.
	private static void chainBalances(List<ArrayList> day) {
		ArrayList<ArrayList> rest = new ArrayList<>(day);
		for (int i = 0; i < day.size(); i++) {
			int next = 0;
			for (int j = 0; j < rest.size(); j++) {
				ArrayList row = rest.get(j);
				long before = cents(row.get(3)) - cents(row.get(2));
				// Example with amount/balance pairs -5/105, 20/125 and 10/110: the balances before
				// are 110, 105 and 100. Only 100 is not a balance of that day, so 10/110 starts,
				// then -5/105 (before 110), then 20/125 (before 105).
				if (i > 0 ? before == cents(day.get(i - 1).get(3)) : rest.stream().noneMatch(r -> r != row && cents(r.get(3)) == before)) {
					next = j;
					break;
				}
			}
			// When no row matches, next stays 0 and the first remaining row is taken, so every row
			// is placed exactly once.
			day.set(i, rest.remove(next));
		}
	}

	private static long cents(Object value) {
		// Balances are compared as rounded whole cents, not as doubles, so 0.1 + 0.2 and 0.3 both
		// give 30. The value must be a Number.
		return Math.round(((Number) value).doubleValue() * 100);
	}
}
