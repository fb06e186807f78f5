/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * The legend. The plain bars draw no legend, so its placement and sizes are taken and not used.
 */
package com.github.mikephil.charting.c;

public class e extends a {
	public enum e_2 { TOP, CENTER, BOTTOM }
	public enum c { LEFT, CENTER, RIGHT }
	public enum d { HORIZONTAL, VERTICAL }

	public void a(e_2 verticalAlignment) {
	}

	public void a(c horizontalAlignment) {
	}

	public void a(d orientation) {
	}

	public void a(boolean drawInside) {
	}

	public void a(float formSize) {
	}

	public void b(float xEntrySpace) {
	}

	public void c(float formToTextSpace) {
	}
}
