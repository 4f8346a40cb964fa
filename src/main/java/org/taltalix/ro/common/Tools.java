/*
 * Formats millisecond counts as clock-style strings. Each method first cuts the count to whole
 * seconds with integer division, then splits it into larger units and pads them with twoDigits.
 */
package org.taltalix.ro.common;

/**
 * Time formatting for the players and the media lists.
 */
public class Tools {
	/**
	 * Whole minutes, then two-digit seconds: 185000 gives "3:05".
	 */
	public static String MSecToMMMSS(int msec) {
		int sec = msec / 1000;
		// Minutes are not capped at 59: 3725000 ms gives "62:05".
		return (sec / 60) + ":" + twoDigits(sec % 60);
	}

	/**
	 * Hours, then two-digit minutes and seconds: 3723000 gives "1:02:03".
	 */
	public static String MSecToHMMSS(int msec) {
		int sec = msec / 1000;
		return (sec / 3600) + ":" + twoDigits(sec / 60 % 60) + ":" + twoDigits(sec % 60);
	}

	/**
	 * Two-digit minutes and seconds of a signed offset: -95000 gives "-01:35".
	 */
	public static String MSecToMMSS(int msec) {
		// abs is taken before dividing so the sign is shown once; -999 ms cuts to 0 s and still
		// gives "-00:00".
		int sec = Math.abs(msec) / 1000;
		return (msec < 0 ? "-" : "") + twoDigits(sec / 60) + ":" + twoDigits(sec % 60);
	}

	/**
	 * Pads only single digits, so 7 becomes "07"; 100 or more prints in full.
	 */
	private static String twoDigits(int value) {
		return (value < 10 ? "0" : "") + value;
	}
}
