/*
 * Binds the shared book list held by the BookManager singleton to list rows, each showing a book's
 * name, a count summary, a progress percentage and either a due-date text or a pause label.
 * getView inflates a row only when no recycled view is offered, caching its four TextViews in a
 * ViewHolder kept in the view's tag. Positions index the book list directly, and getItem and
 * getItemId both just return the position.
 */
package me.i38.anki;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Map;

public class BookListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context = null;

	/**
	 * Holds the row's TextViews so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView summaryView;
		TextView percentView;
		TextView finishView;
	}

	public BookListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return BookManager.getInstance().getBooks().size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.book_list, parent, false);
			holder.nameView = (TextView) convertView.findViewById(R.id.book_list_name);
			holder.summaryView = (TextView) convertView.findViewById(R.id.book_list_summary);
			holder.percentView = (TextView) convertView.findViewById(R.id.book_list_percent);
			holder.finishView = (TextView) convertView.findViewById(R.id.book_list_finish);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each book entry is a Map, and its "name" value keys all the other BookManager lookups
		// below.
		String bookName = (String) ((Map) BookManager.getInstance().getBooks().get(position)).get("name");
		holder.nameView.setText(bookName);

		// Stays 1 (shown as "100%") when the summary's first three counts sum to zero, which also
		// avoids dividing by zero.
		double percent = 1;
		long[] summary = BookManager.getInstance().getBookSummary(bookName);
		if (summary == null) {
			holder.summaryView.setText(context.getString(R.string.book_summary_error));
			holder.percentView.setText("");
		} else {
			holder.summaryView.setText(context.getString(R.string.book_summary, summary[0], summary[1], summary[2], summary[3], summary[4]));
			if (summary[0] + summary[1] + summary[2] != 0) {
				// summary[1] counts half, e.g. counts 2, 4, 4 give (4 + 4 * 0.5) / 10 = 0.6, shown
				// as "60%".
				percent = (summary[2] + summary[1] * 0.5) / (summary[0] + summary[1] + summary[2]);
			}
			// Keeps at most one decimal, e.g. 66.666 becomes "66.7" and 60.0 becomes "60".
			DecimalFormat df = new DecimalFormat("#.#");
			holder.percentView.setText(df.format(percent * 100) + "%");
		}

		// book state 1 means the book is paused
		boolean isPaused = BookManager.getInstance().getBookState(bookName) == 1;
		// The colour is set on every bind, even on the summary-error path, so a recycled row never
		// keeps a previous book's colour.
		holder.percentView.setTextColor(isPaused ? Color.RED : Color.parseColor("#009285"));
		holder.finishView.setText(isPaused ? context.getString(R.string.pause) : BookManager.getInstance().getDueDateText(bookName, ""));

		return convertView;
	}
}
