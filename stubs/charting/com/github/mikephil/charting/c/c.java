/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * The chart's description text.
 */
package com.github.mikephil.charting.c;

public class c extends a {
}
