/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * The x axis: grid lines, step, label count, position and label formatter.
 */
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.e.d;

public class h extends a {
	public enum a { TOP, BOTTOM }

	private boolean gridLines = true;
	private float granularity = 1f;
	private int labelCount = 6;
	private a position = a.TOP;
	private d formatter;

	public void a(boolean gridLines) {
		this.gridLines = gridLines;
	}

	public void a(float granularity) {
		this.granularity = granularity;
	}

	public void a(int labelCount) {
		this.labelCount = labelCount;
	}

	public void a(a position) {
		this.position = position;
	}

	public void a(d formatter) {
		this.formatter = formatter;
	}

	public d getValueFormatter() {
		return formatter;
	}
}
