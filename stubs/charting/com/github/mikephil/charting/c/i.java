/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * A value axis, with its lowest value.
 */
package com.github.mikephil.charting.c;

public class i extends a {
	private float minimum;

	public void b(float minimum) {
		this.minimum = minimum;
	}
}
