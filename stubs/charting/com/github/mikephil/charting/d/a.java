/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * The data a bar chart shows, with how its values are written.
 */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.e.d;

import java.util.List;

public class a {
	private final List<com.github.mikephil.charting.g.b.a> dataSets;
	private d valueFormatter;
	private int valueTextColor;
	private float valueTextSize = 8f;
	private boolean highlightEnabled = true, drawValues = true;

	public a(List<com.github.mikephil.charting.g.b.a> dataSets) {
		this.dataSets = dataSets;
	}

	public void a(d valueFormatter) {
		this.valueFormatter = valueFormatter;
	}

	public void b(int valueTextColor) {
		this.valueTextColor = valueTextColor;
	}

	public void a(float valueTextSize) {
		this.valueTextSize = valueTextSize;
	}

	public void b(boolean highlightEnabled) {
		this.highlightEnabled = highlightEnabled;
	}

	public void a(boolean drawValues) {
		this.drawValues = drawValues;
	}

	public List<com.github.mikephil.charting.g.b.a> getDataSets() {
		return dataSets;
	}
}
