/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * The data a bar chart shows. How values are written is taken and not used: the plain bars write
 * no values.
 */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.e.d;

import java.util.List;

public class a {
	private final List<com.github.mikephil.charting.g.b.a> dataSets;

	public a(List<com.github.mikephil.charting.g.b.a> dataSets) {
		this.dataSets = dataSets;
	}

	public void a(d valueFormatter) {
	}

	public void b(int valueTextColor) {
	}

	public void a(float valueTextSize) {
	}

	public void b(boolean highlightEnabled) {
	}

	public void a(boolean drawValues) {
	}

	public List<com.github.mikephil.charting.g.b.a> getDataSets() {
		return dataSets;
	}
}
