/*
 * Static helpers: Calendar-based getters and setters on Date values, a parser for German-formatted
 * numbers, a splitter that cuts a line into short chunks at spaces, and a dump of an HtmlPage to
 * text and XML files under /tmp. No state is shared. The getters read fields in the default time
 * zone while the setters work in Europe/Berlin, so mixing them can shift hours when the two zones
 * differ.
 */
package de.lannelor.finance.websync.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.htmlunit.html.HtmlPage;

public class SysUtils {
	/**
	 * month is Calendar's zero-based month, so 0 is January. Formatting to dd.MM.yyyy and parsing
	 * back drops the time of day, giving local midnight of that day.
	 */
	public static Date getDate(int year, int month, int day) throws ParseException {
		Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        
        Date dateRepresentation = cal.getTime();
        
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		
		return formatter.parse(formatter.format(dateRepresentation));
	}
	
	public static int getWeekDay(Date time) {
		Calendar cal = Calendar.getInstance();
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
				
		return cal.get(Calendar.DAY_OF_WEEK);
	}
	
	public static int getDay(Date time) {
		Calendar cal = Calendar.getInstance();
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
				
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Zero-based, matching the month argument of getDate.
	 */
	public static int getMonth(Date time) {
		Calendar cal = Calendar.getInstance();
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
				
		return cal.get(Calendar.MONTH);
	}
	
	public static int getYear(Date time) {
		Calendar cal = Calendar.getInstance();
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
				
		return cal.get(Calendar.YEAR);
	}
	
	/**
	 * Calendar.HOUR is the 12-hour field, so 15:30 gives 3 and noon gives 0, unlike the
	 * HOUR_OF_DAY field that setHour writes.
	 */
	public static int getHour(Date time) {
		Calendar cal = Calendar.getInstance();
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
				
		return cal.get(Calendar.HOUR);
	}
        
	public static int getMinutes(Date time) {
		Calendar cal = Calendar.getInstance();
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
				
		return cal.get(Calendar.MINUTE);
	}
        
	public static int getSeconds(Date time) {
		Calendar cal = Calendar.getInstance();
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
				
		return cal.get(Calendar.SECOND);
	}
        
	/**
	 * Sets the 24-hour field in Berlin time. The calendar is lenient, so 25 rolls over to 1 in the
	 * morning of the next day. Every call prints its trace to standard output.
	 */
	public static Date setHour(Date time, int hours) {
		System.out.println("Entwickler's Datum-Check [date for cal]: " + String.valueOf(time));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
                System.out.println("Entwickler's Datum-Check [cal toSetHour Time]: " + String.valueOf(cal));
                cal.set(Calendar.HOUR_OF_DAY, hours);
                System.out.println("Entwickler's Datum-Check [cal Time after set Hour]: " + String.valueOf(cal));                
                Date dateRepresentation = cal.getTime();
                System.out.println("Entwickler's Datum-Check [dateRepresentation from cal]: " + String.valueOf(dateRepresentation));
                return dateRepresentation;
	}

        public static Date setMinutes(Date time, int minutes) {
		System.out.println("Entwickler's Datum-Check [date for cal]: " + String.valueOf(time));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
                System.out.println("Entwickler's Datum-Check [cal toSetMinutes Time]: " + String.valueOf(cal));
                cal.set(Calendar.MINUTE, minutes);
                System.out.println("Entwickler's Datum-Check [cal Time after set Minutes]: " + String.valueOf(cal));                
                Date dateRepresentation = cal.getTime();
                System.out.println("Entwickler's Datum-Check [dateRepresentation from cal]: " + String.valueOf(dateRepresentation));
                return dateRepresentation;
	}

        public static Date setSeconds(Date time, int seconds) {
		System.out.println("Entwickler's Datum-Check [date for cal]: " + String.valueOf(time));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
                System.out.println("Entwickler's Datum-Check [cal toSetSeconds Time]: " + String.valueOf(cal));
                cal.set(Calendar.SECOND, seconds);
                System.out.println("Entwickler's Datum-Check [cal Time after set Seconds]: " + String.valueOf(cal));                
                Date dateRepresentation = cal.getTime();
                System.out.println("Entwickler's Datum-Check [dateRepresentation from cal]: " + String.valueOf(dateRepresentation));
                return dateRepresentation;
	}

        /**
         * Gives midnight of the same Berlin day. Milliseconds are not set and keep the value they
         * had in time.
         */
        public static Date setDateTimeToZero(Date time) {
		System.out.println("Entwickler's Datum-Check [date for cal]: " + String.valueOf(time));
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		Date givenDate = new Date(time.getTime());
		cal.setTime(givenDate);
                System.out.println("Entwickler's Datum-Check [cal toSetSeconds Time]: " + String.valueOf(cal));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                System.out.println("Entwickler's Datum-Check [cal Time after set Seconds]: " + String.valueOf(cal));                
                Date dateRepresentation = cal.getTime();
                System.out.println("Entwickler's Datum-Check [dateRepresentation from cal]: " + String.valueOf(dateRepresentation));
                return dateRepresentation;
	}
        
	public static Double getDoubleFromZahl(String s) {
		// Dots are thousands separators and are dropped before the comma becomes the decimal
		// point, so "1.234,56" becomes "1234.56", i.e. 1234.56. Swapping the two replaces would
		// make the new decimal point get removed.
		return Double.parseDouble(s.replace(".", "").replace(",", "."));
	}
	
	/**
	 * Splits a trimmed line into chunks at spaces so each is at most 28 characters; a word with no
	 * usable space is cut hard after 27. Null, empty or blank input gives an empty array.
	 */
	public static String[] parse(String line) {
		if (line==null || line.length()==0)
			return new String[0];

		List<String> out = new ArrayList<String>();
		String rest = line.trim();
		int lastpos = 0;
		while (rest.length()>0) {
			if (rest.length()<28) {
				out.add(rest);
				rest="";
			} else {
				// lastpos is the last space found so far that still fits. Each search starts after
				// it, so the first search skips index 0.
				int pos = rest.indexOf(' ', lastpos+1);
				boolean zulang = (pos>28)|| (pos == -1);
				// Trace with three 10-letter words: the spaces at 10 and 21 are accepted, the next
				// search finds none, so "AAAAAAAAAA BBBBBBBBBB" is emitted and "CCCCCCCCCC"
				// follows as the short rest.
				if (lastpos == 0 && zulang) {
					// Taken when no fitting space exists at all: a 30-character word becomes 27
					// characters plus a 3-character rest.
					out.add(rest.substring(0, 27));
					rest = rest.substring(27).trim();						
				} else if (!zulang) {
					lastpos = pos;
				} else {
					out.add(rest.substring(0, lastpos));
					rest = rest.substring(lastpos+1).trim();
					lastpos = 0;
				}
				
			}
		}

		return out.toArray(new String[0]);
	}

	/**
	 * Writes <s>.txt with the URL, separators and normalized text, then <s>.xml with the page's
	 * XML, both in /tmp. Existing files are overwritten, using the default charset.
	 */
	public static void writePage(HtmlPage page, String s) throws Exception {
		BufferedWriter out = new BufferedWriter(new FileWriter("/tmp/" + s + ".txt"));
		out.write(page.getUrl() + "\n");
		out.write("===============================================\n");
		out.write(page.asNormalizedText() + "\n");
		out.write("===============================================\n");
		out.close();
		out = new BufferedWriter(new FileWriter("/tmp/" + s +".xml"));
		out.write(page.asXml());
		out.close();
	}
}
