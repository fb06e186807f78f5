/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * One bar: its x position and the stacked values.
 */
package com.github.mikephil.charting.d;

public class c {
	private final float x;
	private final float[] yVals;

	public c(float x, float[] yVals) {
		this.x = x;
		this.yVals = yVals;
	}

	public float getX() {
		return x;
	}

	public float[] getYVals() {
		return yVals;
	}
}
