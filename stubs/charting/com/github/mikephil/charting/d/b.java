/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * A set of stacked bars with a label for and a colour of each stack part; the set's own label is
 * not shown.
 */
package com.github.mikephil.charting.d;

import java.util.List;

public class b implements com.github.mikephil.charting.g.b.a {
	private final List<c> entries;
	private String[] stackLabels = new String[0];
	private int[] colors = {0xff000000};

	public b(List<c> entries, String label) {
		this.entries = entries;
	}

	public void a(String[] stackLabels) {
		this.stackLabels = stackLabels;
	}

	public void a(int[] colors) {
		this.colors = colors;
	}

	public List<c> getEntries() {
		return entries;
	}

	public String[] getStackLabels() {
		return stackLabels;
	}

	public int[] getColors() {
		return colors;
	}
}
