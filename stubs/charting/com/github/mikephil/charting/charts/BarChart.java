/*
 * Stand-in for the MPAndroidChart library (not served by any registry here), under the names that
 * StatsActivity and DateAxisFormatter call, with only the members they call.
 * A view that keeps the bar data it is given and draws it as plain stacked bars.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.c;
import com.github.mikephil.charting.c.e;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.c.i;
import com.github.mikephil.charting.d.a;
import com.github.mikephil.charting.d.b;

public class BarChart extends View {
	private final c description = new c();
	private final i axisLeft = new i();
	private final i axisRight = new i();
	private final h xAxis = new h();
	private final e legend = new e();
	private final Paint paint = new Paint();
	private a data;

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public c getDescription() {
		return description;
	}

	public i getAxisLeft() {
		return axisLeft;
	}

	public i getAxisRight() {
		return axisRight;
	}

	public h getXAxis() {
		return xAxis;
	}

	public e getLegend() {
		return legend;
	}

	public void setScaleXEnabled(boolean enabled) {
	}

	public void setScaleYEnabled(boolean enabled) {
	}

	public void setData(a data) {
		this.data = data;
	}

	public a getData() {
		return data;
	}

	/** Each entry is one column; its values stack from the bottom in the data set's colours. */
	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null || data.getDataSets().isEmpty()) {
			return;
		}
		b set = (b) data.getDataSets().get(0);
		float max = 1;
		for (com.github.mikephil.charting.d.c entry : set.getEntries()) {
			float sum = 0;
			for (float y : entry.getYVals()) {
				sum += y;
			}
			max = Math.max(max, sum);
		}
		float width = getWidth() / (float) Math.max(1, set.getEntries().size());
		int x = 0;
		for (com.github.mikephil.charting.d.c entry : set.getEntries()) {
			float bottom = getHeight();
			float[] yVals = entry.getYVals();
			for (int k = 0; k < yVals.length; k++) {
				float top = bottom - yVals[k] / max * getHeight();
				paint.setColor(set.getColors()[k % set.getColors().length]);
				canvas.drawRect(x * width, top, (x + 1) * width - 1, bottom, paint);
				bottom = top;
			}
			x++;
		}
	}
}
