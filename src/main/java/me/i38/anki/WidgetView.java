/*
 * Runs a home-screen widget that shows one card at a time from a static queue of due cards and
 * handles button taps as broadcasts. Each tap carries a numeric action code as its intent action.
 * onReceive applies that code to the head card, then redraws every widget instance through
 * onUpdate. onUpdate refills the queue through ensureCards when it is empty, builds RemoteViews
 * for each widget id, binds the card list to WidgetListService and notifies the list that its data
 * changed. The queue, toolbar toggle and alpha are static, so they carry over from one broadcast
 * to the next within the process.
 */
package me.i38.anki;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import me.i38.anki.util.CardDataUtils;
import me.i38.anki.util.MapUtils;
import me.i38.anki.util.TimeUtils;

public class WidgetView extends AppWidgetProvider {
	/**
	 * Index 0 is the card being shown, and answered cards are removed from the front.
	 */
	private static List<Card> cards = new ArrayList<>();
	private static boolean toolbarShown = false;
	/**
	 * Two hex digits of alpha for the theme colours; updated only when a card is shown, so with an
	 * empty queue the last value is reused.
	 */
	private static String alphaHex = "ff";

	public static void clearCards() {
		cards.clear();
	}

	public static void removeCardsByDeck(String deckName) {
		// Removing through the iterator lets entries be dropped mid-loop without a
		// ConcurrentModificationException.
		for (ListIterator<Card> iter = cards.listIterator(); iter.hasNext(); ) {
			if (iter.next().deckName.equals(deckName)) iter.remove();
		}
	}

	public static boolean hasWidgets() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainApplication.getContext());
		ComponentName widgetComponent = new ComponentName(MainApplication.getContext(), WidgetView.class);
		int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
		return (widgetIds != null && widgetIds.length > 0);
	}

	public static void ensureCards() {
		// Refills only when the queue is empty; if it is still empty, notification 1 is cancelled,
		// otherwise the study notification is posted unless isDoubleClick returns true.
		if (currentCard() == null) {
			cards.addAll(BookManager.getInstance().getDueCards());
			if (currentCard() == null) {
				MainApplication.getNotificationManager().cancel(1);
			} else {
				if (!MainApplication.isDoubleClick()) {
					MainApplication.showNotification(MainApplication.getFormattedString(R.string.notif_widget_cards), "study");
				}
			}
		}
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE with every current widget id so the provider redraws them all;
	 * any exception is only logged.
	 */
	public static void sendWidgetRefresh() {
		Log.d("ankilog", "widget refresh");
		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainApplication.getContext());
			ComponentName widgetComponent = new ComponentName(MainApplication.getContext(), WidgetView.class);
			int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
			Intent widgetUpdate = new Intent(MainApplication.getContext(), WidgetView.class);
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
			MainApplication.getContext().sendBroadcast(widgetUpdate);
		} catch (Exception ex) {
			Log.d("ankilog", "widget refresh:", ex);
		}
	}

	public static Card currentCard() {
		return cards.size() > 0 ? cards.get(0) : null;
	}

	/**
	 * The action code becomes the intent action, so each code yields a distinct PendingIntent even
	 * though the request code is always 0.
	 */
	protected PendingIntent buildActionIntent(Context context, int action, int widgetId) {
		Intent intent = new Intent(context, getClass());
		intent.setAction("" + action);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// Action codes: 0-2 answer buttons, 3 finish, 10 flip card, 11 play audio,
	// 12 toggle toolbar, 13 auto play, 14 open app, 15 copy
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action string is parsed to an int with -1 as the default, and only non-negative
		// codes are handled below.
		super.onReceive(context, intent);
		if (intent != null) {
			int action = MapUtils.getInt(intent.getAction(), -1);
			if (action >= 0) {
				MainApplication.markClick();
				if (action == 14) {
					Intent appIntent = new Intent(MainApplication.getContext(), MainActivity.class);
					appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MainApplication.getContext().startActivity(appIntent);

				} else if (action == 12) {
					toolbarShown = !toolbarShown;
				}

				Card current = currentCard();
				if (current != null) {
					if (action == 0 || action == 1 || action == 2 || action == 3) {
						// The answer is sent only when countActionAndPrompt returns true; the card
						// is dequeued even if answerCard throws, so a failing card cannot block
						// the queue.
						if (MainApplication.countActionAndPrompt()) {
							try {
								BookManager.getInstance().answerCard(current, action);
							} catch (Exception ex) {
								Log.e("ankilog", "widget action", ex);
							}
							cards.remove(0);
							if (action == 3) {
								Toast.makeText(MainApplication.getContext(), R.string.card_finish_tip, Toast.LENGTH_SHORT).show();
							}
						}
					} else if (action == 10) {
						current.flip();
					} else if (action == 11) {
						ReviewController.getInstance().play(current, true);
					} else if (action == 15) {
						MainApplication.getClipboard().setPrimaryClip(ClipData.newPlainText("anki", current.getCurrentHtml()));
						Toast.makeText(MainApplication.getContext(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
					} else if (action == 13) {
						boolean enabled = MainApplication.toggleAutoPlay();
						Toast.makeText(MainApplication.getContext(), enabled ? R.string.auto_play_enable : R.string.auto_play_disable, Toast.LENGTH_SHORT).show();
					}
				}

				// Code 11 only plays audio, so it triggers no redraw; every other code redraws
				// every widget.
				if (action != 11) {
					AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
					onUpdate(context, widgetManager, widgetManager.getAppWidgetIds(new ComponentName(context, WidgetView.class)));
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("ankilog", "widget update " + ((appWidgetIds == null) ? "null" : Arrays.toString(appWidgetIds)));
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			ensureCards();

			for (int i = 0; i < appWidgetIds.length; i++) {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_view);
				// Only the first widget may auto-play audio, so several widget instances do not
				// play the same card more than once.
				updateWidgetViews(context, views, appWidgetIds[i], i == 0);
				Intent intent = new Intent(context, WidgetListService.class);
				views.setRemoteAdapter(R.id.widget_list, intent);
				appWidgetManager.updateAppWidget(appWidgetIds[i], views);
			}
			// Makes the list factory reload the card content after the head card changes.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
		}
	}

	private void updateWidgetViews(Context context, RemoteViews views, int widgetId, boolean playAudio) {
		Card current = currentCard();
		String theme = "theme1";
		boolean autoPlay = MainApplication.getPrefs().getBoolean("auto_play", false);
		boolean smallButton = MainApplication.getPrefs().getBoolean("small_button", false);
		if (current != null) {
			// Intervals are computed from the queue size; intervals[0], [1] and [2] label the
			// forget, remember and easy buttons.
			current.prepareIntervals(cards.size());
			Map<String, Object> personalization = CardDataUtils.getCardConfig(BookManager.getInstance().findBook(current.deckName));
			float fontSize = MapUtils.getFloat(personalization.get("card_font_size"), 13f);
			final int[] buttonIds = {R.id.widget_forget, R.id.widget_remember, R.id.widget_easy, R.id.widget_info, R.id.widget_autoplay, R.id.widget_finish, R.id.widget_copy, R.id.widget_more};
			for (int id : buttonIds) views.setFloat(id, "setTextSize", fontSize);
			if (smallButton) {
				views.setTextViewText(R.id.widget_forget, TimeUtils.formatInterval(current.intervals[0]));
				views.setTextViewText(R.id.widget_remember, TimeUtils.formatInterval(current.intervals[1]));
				views.setTextViewText(R.id.widget_easy, TimeUtils.formatInterval(current.intervals[2]));
			} else {
				views.setTextViewText(R.id.widget_forget, MainApplication.getFormattedString(R.string.forget, TimeUtils.formatInterval(current.intervals[0])));
				views.setTextViewText(R.id.widget_remember, MainApplication.getFormattedString(R.string.remember, TimeUtils.formatInterval(current.intervals[1])));
				views.setTextViewText(R.id.widget_easy, MainApplication.getFormattedString(R.string.easy, TimeUtils.formatInterval(current.intervals[2])));
			}
			theme = MapUtils.getString(personalization.get("card_theme"), "theme1");
			// Maps a transparency percent to a byte, e.g. 100 gives 255 ("ff") and 50 gives 127
			// ("7f") through integer division.
			alphaHex = String.format("%02x", MapUtils.getInt(personalization.get("card_transparency"), 100) * 255 / 100);

			// Auto-play happens only when the preference is on, isDoubleClick returns true and
			// this is the first widget.
			if (autoPlay && MainApplication.isDoubleClick() && playAudio) {
				ReviewController.getInstance().play(current, false);
			}
		}
		views.setTextViewText(R.id.widget_info, current == null ? " " : current.title);
		views.setViewVisibility(R.id.widget_play, current != null && current.hasAudio() && !autoPlay ? View.VISIBLE : View.GONE);
		// The info text and the toolbar occupy the same place, so exactly one of them is visible.
		views.setViewVisibility(R.id.widget_info, toolbarShown ? View.GONE : View.VISIBLE);
		views.setViewVisibility(R.id.widget_toolbar, !toolbarShown ? View.GONE : View.VISIBLE);
		views.setViewVisibility(R.id.widget_autoplay, current == null ? View.GONE : View.VISIBLE);
		views.setViewVisibility(R.id.widget_finish, current == null ? View.GONE : View.VISIBLE);
		views.setViewVisibility(R.id.widget_copy, current == null ? View.GONE : View.VISIBLE);

		views.setOnClickPendingIntent(R.id.widget_forget, buildActionIntent(context, 0, widgetId));
		views.setOnClickPendingIntent(R.id.widget_remember, buildActionIntent(context, 1, widgetId));
		views.setOnClickPendingIntent(R.id.widget_easy, buildActionIntent(context, 2, widgetId));
		// Tapping a list item or the wrapper around it both send code 10, which flips the card.
		views.setPendingIntentTemplate(R.id.widget_list, buildActionIntent(context, 10, widgetId));
		views.setOnClickPendingIntent(R.id.widget_list_wrapper, buildActionIntent(context, 10, widgetId));
		views.setOnClickPendingIntent(R.id.widget_play, buildActionIntent(context, 11, widgetId));
		views.setOnClickPendingIntent(R.id.widget_popup, buildActionIntent(context, 12, widgetId));
		views.setOnClickPendingIntent(R.id.widget_autoplay, buildActionIntent(context, 13, widgetId));
		views.setOnClickPendingIntent(R.id.widget_finish, buildActionIntent(context, 3, widgetId));
		views.setOnClickPendingIntent(R.id.widget_copy, buildActionIntent(context, 15, widgetId));
		views.setOnClickPendingIntent(R.id.widget_more, buildActionIntent(context, 14, widgetId));

		// An unknown theme name sets no backgrounds and keeps white text and icons.
		boolean dark = true;
		if ("theme1".equals(theme)) {
			// The alpha prefix forms an ARGB colour, e.g. "#" + "7f" + "ca3581" is a
			// half-transparent background.
			views.setInt(R.id.widget_forget, "setBackgroundColor", Color.parseColor("#" + alphaHex + "ca3581"));
			views.setInt(R.id.widget_remember, "setBackgroundColor", Color.parseColor("#" + alphaHex + "1a85fb"));
			views.setInt(R.id.widget_easy, "setBackgroundColor", Color.parseColor("#" + alphaHex + "6371f4"));
			views.setInt(R.id.widget_main, "setBackgroundColor", Color.parseColor("#" + alphaHex + "31354e"));
		} else if ("theme2".equals(theme)) {
			views.setInt(R.id.widget_forget, "setBackgroundColor", Color.parseColor("#" + alphaHex + "ed2541"));
			views.setInt(R.id.widget_remember, "setBackgroundColor", Color.parseColor("#" + alphaHex + "047bf9"));
			views.setInt(R.id.widget_easy, "setBackgroundColor", Color.parseColor("#" + alphaHex + "3cbc5d"));
			views.setInt(R.id.widget_main, "setBackgroundColor", Color.parseColor("#" + alphaHex + "333a42"));
		} else if ("theme3".equals(theme)) {
			dark = false;
			views.setInt(R.id.widget_forget, "setBackgroundColor", Color.parseColor("#" + alphaHex + "f67b12"));
			views.setInt(R.id.widget_remember, "setBackgroundColor", Color.parseColor("#" + alphaHex + "00bbff"));
			views.setInt(R.id.widget_easy, "setBackgroundColor", Color.parseColor("#" + alphaHex + "0066FF"));
			views.setInt(R.id.widget_main, "setBackgroundColor", Color.parseColor("#" + alphaHex + "EAF0FC"));
		}
		final int[] textViewIds = {R.id.widget_info, R.id.widget_autoplay, R.id.widget_finish, R.id.widget_copy, R.id.widget_more};
		// Light theme3 uses black text and icons; every other theme uses white.
		for (int id : textViewIds) views.setInt(id, "setTextColor", dark ? Color.parseColor("#ffffff") : Color.parseColor("#000000"));
		views.setInt(R.id.widget_play, "setColorFilter", dark ? Color.parseColor("#ffffff") : Color.parseColor("#000000"));
		views.setInt(R.id.widget_popup, "setColorFilter", dark ? Color.parseColor("#ffffff") : Color.parseColor("#000000"));
	}

}
