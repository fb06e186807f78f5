/*
 * Lists one book's cards a page at a time, sorted by last review or by due time, and lets the user
 * reset, finish or delete a card. loadCards asks BookManager for the page at pageIndex in
 * sortOrder and appends it to the adapter. Scrolling to the end while idle loads the next page,
 * and changing the sort clears the list and starts again at page 0. Each row shows previews of
 * both sides and a state line built from dueTime and lastReview relative to now.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.TimeUtils;

public class BookCardsActivity extends Activity implements AdapterView.OnItemClickListener {
	private String bookName;
	private Map<String, Object> bookData;
	private ListView cardList;
	/**
	 * Backing list of the adapter; onItemClick reads it by the clicked position.
	 */
	private List<Card> cards = new ArrayList<Card>();
	private ArrayAdapter<Card> cardAdapter;
	/**
	 * Next page to fetch. It only advances when a page returned cards, so once the end is reached
	 * further scrolls ask for the same page again.
	 */
	private int pageIndex = 0;
	/**
	 * 0 sorts by last review and 1 by due time, matching the item order of the sort dialog.
	 */
	private int sortOrder = 0;
	private SharedPreferences preferences;
	
	/**
	 * With clear true the list, page counter and scroll position reset first, so the fetched page
	 * replaces the list instead of extending it.
	 */
	private void loadCards(boolean clear) {
		if (clear) {
			cardAdapter.clear();
			pageIndex = 0;
			cardList.smoothScrollToPosition(0);
		}
		
		List<Card> page = BookManager.getInstance().getCardsPage(bookName, pageIndex, sortOrder);
		cardAdapter.addAll(page);
		
		// Example: pages 0 and 1 return cards, so pageIndex becomes 2; page 2 is empty, so it
		// stays 2.
		if (page.size() > 0)
			pageIndex++;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		bookName = ActivityUtils.getIntentExtras(this).getString("book");
		bookData = BookManager.getInstance().findBook(bookName);
		
		super.onCreate(savedInstanceState);
		ActivityUtils.setupActivity(this, true, -1, R.layout.book_cards);
		setTitle(bookName);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// getView always inflates R.layout.cards_list itself, so the layout given to the super
		// constructor is not used for rows.
		cardAdapter = new ArrayAdapter<Card>(this, R.layout.book_cards, cards){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Card card = getItem(position);

	            if (convertView == null)
	                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cards_list, parent, false);
	            
	            TextView frontView = (TextView) convertView.findViewById(R.id.cards_list_front);
				TextView backView = (TextView) convertView.findViewById(R.id.cards_list_back);
				TextView stateView = (TextView) convertView.findViewById(R.id.card_list_state);
				
				long now = TimeUtils.currentTimeMillis();
				frontView.setText(card.getPreview(true, 50));
				backView.setText(card.getPreview(false, 100));
				
				// dueTime -1 labels the card finished and 0 labels it new; any other value leaves
				// the first line blank.
				String appendText = card.dueTime == -1L ? getString(R.string.finish) 
						: card.dueTime == 0L ? getString(R.string.new_card) : "";
				appendText += "\n";

				// Sort 0 shows time since the last review. Sort 1 shows time until a future due
				// time or time since a past one, with the earlier time passed first in each
				// branch. Example: in sort 1, a card due 90 minutes from now gets
				// formatInterval(90) plus the "later" text, while cards with dueTime 0 or -1 get
				// no time at all.
				if (sortOrder == 0 && card.lastReview > 0) {
					long minutes = TimeUtils.diffMinutesMillis(
							card.lastReview, now);

					appendText += TimeUtils.formatInterval(minutes)
							+ getString(R.string.before);
				} else if (sortOrder == 1 && card.dueTime >= now) {
					long minutes = TimeUtils.diffMinutesMillis(now,
							card.dueTime);
					
					appendText += TimeUtils.formatInterval(minutes)
							+ getString(R.string.later);
				} else if (sortOrder == 1 && card.dueTime < now && card.dueTime > 0) {
					long minutes = TimeUtils.diffMinutesMillis(
							card.dueTime, now);

					appendText += TimeUtils.formatInterval(minutes)
							+ getString(R.string.before);
				}

	            stateView.setText(appendText);
	            return convertView;
			}
		};

		cardList = (ListView) findViewById(R.id.book_cards);
		cardList.setAdapter(cardAdapter);
		cardList.setOnItemClickListener(this);
		cardList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With an empty list both sides are -1, so an idle scroll still asks for a page.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& cardList.getLastVisiblePosition() >= cardList.getCount() - 1) {
					//加载数据
					loadCards(false);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Loads the first page without clearing, since the list starts empty.
		loadCards(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.book_cards, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final Card card = cards.get(position);
		CharSequence[] items = { getString(R.string.card_reset),
				getString(R.string.card_finish), getString(R.string.delete) };
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(items, -1, null)
				.setTitle(R.string.card_action_confirm)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// chosen is -1 when nothing was selected, and then no action runs.
								// Option 0 (card_reset) passes 4 and option 1 (card_finish) passes
								// 3 to answerCard.
								int chosen = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
								if (chosen == 0) {
									//重置
									BookManager.getInstance().answerCard(
											card, 4);
								} else if (chosen == 1) {
									//完成
									BookManager.getInstance().answerCard(card,
											3);
								} else if (chosen == 2) {
									//删除
									BookManager.getInstance().deleteCard(card);
									cardAdapter.remove(card);
								}
								
								// Redraws the rows so their state lines are recomputed from the
								// cards' current fields.
								cardAdapter.notifyDataSetChanged();
							}
						}).show();
	}
	
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.book_cards_sort:
			String[] items = {getString(R.string.card_sort_last), getString(R.string.card_sort_next)};
			new AlertDialog.Builder(this)
					.setSingleChoiceItems(items, sortOrder, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Pages depend on the order, so a new order clears the list
									// and reloads from page 0; picking the same order does
									// nothing.
									int chosen = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
									if (chosen != sortOrder) {
										sortOrder = chosen;
										loadCards(true);
									}
								}
							})
					.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
