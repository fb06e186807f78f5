/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * Colour sets for charts.
 */
package com.github.mikephil.charting.k;

public class a {
	public static final int[] f = {0xff2196f3, 0xff4caf50, 0xffff9800, 0xff9c27b0, 0xfff44336};
}
