/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * A value axis. The plain bars always start at zero, so its lowest value is taken and not used.
 */
package com.github.mikephil.charting.c;

public class i extends a {
	public void b(float minimum) {
	}
}
