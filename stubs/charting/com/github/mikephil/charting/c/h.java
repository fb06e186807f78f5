/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * The x axis. The plain bars draw no axis, so its settings are taken and not used.
 */
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.e.d;

public class h extends a {
	public enum a { TOP, BOTTOM }

	public void a(boolean gridLines) {
	}

	public void a(float granularity) {
	}

	public void a(int labelCount) {
	}

	public void a(a position) {
	}

	public void a(d formatter) {
	}
}
