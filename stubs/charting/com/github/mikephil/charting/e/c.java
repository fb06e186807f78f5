/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * Writes a bar's value with a number of decimals and a suffix.
 */
package com.github.mikephil.charting.e;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class c extends d {
	private final String suffix;
	private final int decimals;

	public c(boolean drawWholeStack, String suffix, int decimals) {
		this.suffix = suffix;
		this.decimals = decimals;
	}

	@Override
	public String a(float value) {
		return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString() + suffix;
	}
}
