/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * The part every chart component shares: whether it is shown, which the plain bars do not use.
 */
package com.github.mikephil.charting.c;

public class a {
	public void b(boolean enabled) {
	}
}
