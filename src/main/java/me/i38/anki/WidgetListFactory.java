/*
 * Supplies the single row of a home-screen collection widget, showing the card returned by
 * WidgetView.currentCard. getViewAt looks up the card's deck in BookManager and reads its card
 * config for theme and font size. It then renders the card's current HTML, or the empty-card
 * message when there is no card. The lifecycle callbacks do nothing, so every redraw rebuilds the
 * row from current state.
 */
package me.i38.anki;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Map;

import me.i38.anki.util.CardDataUtils;
import me.i38.anki.util.MapUtils;

public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context = null;

	public WidgetListFactory(Context context, Intent intent) {
		this.context = context;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.widget_text_item);
		Map<String, Object> dataMap = null;
		String theme = "theme1";
		Card card  = WidgetView.currentCard();
		if (card == null) {
			rv.setTextViewText(R.id.widget_text, MainApplication.getFormattedString(R.string.card_empty));
		} else {
			Map<String, Object> bookMap = BookManager.getInstance().
					findBook(card.deckName);
			dataMap = CardDataUtils.getCardConfig(bookMap);
			theme = MapUtils.getString(dataMap.get("card_theme"), "theme1");
			rv.setTextViewText(R.id.widget_text, card.getCurrentHtml());
			// Falls back to 13 when the config has no usable card_font_size.
			float textSize = MapUtils.getFloat(dataMap.get("card_font_size"), 13F);
			rv.setFloat(R.id.widget_text, "setTextSize", textSize);
		}
		
		// Only theme3 gets black text. Every other theme, including the theme1 default used when
		// no card exists, gets white.
		rv.setInt(R.id.widget_text, "setTextColor", "theme3".equals(theme) ? Color.parseColor("#000000") : Color.parseColor("#ffffff"));
		// An empty fill-in intent makes the row clickable by merging with whatever pending-intent
		// template the widget sets.
		rv.setOnClickFillInIntent(R.id.widget_text, new Intent());
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
