/*
 * Measures wall-clock milliseconds since construction or the last reset, and formats them after a
 * caller-supplied label.
 */
package au.com.velnelor.networks.qtrac.helpers;

/**
 * Stopwatch for log lines: "label: 12 ms".
 */
public class Timer {

	private long mStart;

	public Timer() {
		mStart = System.currentTimeMillis();
	}

	public String elapsedTime(String label) {
		return label + ": " + (System.currentTimeMillis() - mStart) + " ms";
	}

	public String elapsedTimeAndReset(String label) {
		String rc = elapsedTime(label);
		// Restarting after the reading lets successive calls time consecutive stages, each
		// measured from the previous call.
		mStart = System.currentTimeMillis();
		return rc;
	}
}
