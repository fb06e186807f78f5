/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * Turns a value into the text shown for it.
 */
package com.github.mikephil.charting.e;

public abstract class d {
	public String a(float value) {
		return String.valueOf(value);
	}
}
