/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * The legend: where it sits, how it runs, and its sizes.
 */
package com.github.mikephil.charting.c;

public class e extends a {
	public enum e_2 { TOP, CENTER, BOTTOM }
	public enum c { LEFT, CENTER, RIGHT }
	public enum d { HORIZONTAL, VERTICAL }

	private e_2 verticalAlignment = e_2.BOTTOM;
	private c horizontalAlignment = c.LEFT;
	private d orientation = d.HORIZONTAL;
	private boolean drawInside;
	private float formSize = 8f, xEntrySpace = 6f, formToTextSpace = 5f;

	public void a(e_2 verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	public void a(c horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public void a(d orientation) {
		this.orientation = orientation;
	}

	public void a(boolean drawInside) {
		this.drawInside = drawInside;
	}

	public void a(float formSize) {
		this.formSize = formSize;
	}

	public void b(float xEntrySpace) {
		this.xEntrySpace = xEntrySpace;
	}

	public void c(float formToTextSpace) {
		this.formToTextSpace = formToTextSpace;
	}
}
