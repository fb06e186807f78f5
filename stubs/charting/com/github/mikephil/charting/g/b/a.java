/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * What a bar data set is to the chart.
 */
package com.github.mikephil.charting.g.b;

public interface a {
}
