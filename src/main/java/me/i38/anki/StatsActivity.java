/*
 * Shows a stacked bar chart of per-day counts, either for one book named by the "book" extra or
 * summed over every database when that extra is empty. Day keys are sorted, and the smallest is
 * parsed as yyyyMMdd to give the first day. One bar is then built per calendar day from that day
 * up to now, with days absent from the map drawn as zeros. Each bar stacks three values labelled
 * new card, finish and review. With no stats at all, a toast is shown and the activity closes.
 */
package me.i38.anki;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.d.b;
import com.github.mikephil.charting.k.a;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.MapUtils;

public class StatsActivity extends Activity {

	private Map<String, Object> stats;
	private BarChart chart;
	private String bookName;

	/**
	 * Adds two count triples element-wise after converting each through MapUtils.toIntArray with
	 * {0,0,0} as the default, e.g. {1,2,3} plus {0,4,1} gives {1,6,4}.
	 */
	private Object sumCounts(Object left, Object right) {
		int[] counts1 = MapUtils.toIntArray(left, 0, new int[]{0, 0, 0});
		int[] counts2 = MapUtils.toIntArray(right, 0, new int[]{0, 0, 0});
		return new int[]{counts1[0] + counts2[0], counts1[1] + counts2[1], counts1[2] + counts2[2]};
	}

	/**
	 * Copies the first three entries of a.f into a fresh array, which is handed to the data set.
	 */
	private int[] copyColors() {
		final int[] colors = new int[3];
		System.arraycopy(a.f, 0, colors, 0, colors.length);
		return colors;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before setup because the title and the choice between all-books and single-book
		// mode both depend on it.
		bookName = ActivityUtils.getIntentExtras(this).getString("book");
		super.onCreate(savedInstanceState);
		ActivityUtils.setupActivity(this, true, -1, R.layout.stats);
		setTitle(TextUtils.isEmpty(bookName) ? getString(R.string.history_stats) : bookName);

		if (TextUtils.isEmpty(bookName)) {
			stats = new HashMap<>();
			for (SQLiteDatabase db : BookManager.getInstance().getDatabases().values()) {
				Map<String, Object> tagcounts = BookManager.getInstance().loadCollectionTags(db);
				// Counts for the same day key in different databases are merged, so each day
				// appears once in stats.
				for (String k : tagcounts.keySet()) {
					stats.put(k, sumCounts(tagcounts.get(k), stats.get(k)));
				}
			}
		} else {
			stats = BookManager.getInstance().getBookTags(bookName);
		}

		final List<com.github.mikephil.charting.d.c> yvals = new ArrayList<>();
		if (stats != null && stats.size() > 0) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			final Date maxDate = new Date();
			List<String> skeys = new ArrayList<>(stats.keySet());
			Collections.sort(skeys);
			// With yyyyMMdd keys, lexical order matches date order, so the first sorted key is the
			// earliest day.
			final String minKey = skeys.get(0);
			final Calendar cal = Calendar.getInstance();
			try {
				// If parsing fails, cal keeps the current time, which is not before maxDate, so no
				// bars are built.
				cal.setTime(sdf.parse(minKey));
			} catch (ParseException ignored) {
			}
			int idx = 0;
			// Starting at midnight of the first day, a first day three days ago yields four bars,
			// idx 0 to 3, the last being today's.
			while (cal.getTime().before(maxDate)) {
				// The lookup key must be formatted exactly like the stored keys, otherwise every
				// day reads as zero.
				final String key = BookManager.getInstance().formatDay(cal.getTime());
				int[] counts = MapUtils.toIntArray(stats.get(key), 0, new int[]{0, 0, 0});
				yvals.add(new com.github.mikephil.charting.d.c(idx, new float[]{counts[0], counts[1], counts[2]}));
				cal.add(Calendar.DATE, 1);
				idx++;
			}

			chart = (BarChart) findViewById(R.id.stat_chart);
			chart.getDescription().b(false);
			chart.setScaleXEnabled(true);
			chart.setScaleYEnabled(false);
			// disable the right axis
			chart.getAxisRight().b(false);
			com.github.mikephil.charting.c.h xAxis = chart.getXAxis();
			xAxis.a(false);
			xAxis.a(1.0f);
			xAxis.a(3);
			xAxis.a(com.github.mikephil.charting.c.h.a.BOTTOM);
			// The formatter receives minKey, the day drawn at index 0.
			xAxis.a(new DateAxisFormatter(minKey));
			chart.getAxisLeft().b(0f);

			b set = new b(yvals, "");
			// Labels follow the order of counts[0], counts[1] and counts[2] in each stacked entry.
			set.a(new String[]{getString(R.string.new_card), getString(R.string.finish), getString(R.string.review)});
			set.a(copyColors());
			List<com.github.mikephil.charting.g.b.a> dataSets = new ArrayList<>();
			dataSets.add(set);

			com.github.mikephil.charting.d.a data = new com.github.mikephil.charting.d.a(dataSets);
			data.a(new com.github.mikephil.charting.e.c(false, "", 0));
			data.b(Color.BLACK);
			data.a(10.0f);
			data.b(false);
			data.a(true);

			com.github.mikephil.charting.c.e legend = chart.getLegend();
			legend.a(com.github.mikephil.charting.c.e.e_2.BOTTOM);
			legend.a(com.github.mikephil.charting.c.e.c.RIGHT);
			legend.a(com.github.mikephil.charting.c.e.d.HORIZONTAL);
			legend.a(false);
			legend.a(8f);
			legend.c(4f);
			legend.b(6f);

			chart.setData(data);
			chart.invalidate();
		} else {
			// Closes the activity at once when there is nothing to chart.
			ActivityUtils.showToast(MainApplication.getContext(), R.string.no_stat_data, Toast.LENGTH_LONG);
			finish();
		}
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
}
