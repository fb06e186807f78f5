/*
 * Shows a floating overlay window above other apps that presents a queue of review cards, working
 * on the head of the list. Callers add cards with addCards and then call show. show attaches the
 * inflated view, styles it from the head card's deck settings in refreshViews and starts the
 * auto-zoom timer. Clicks flip, answer or skip the head card; answering removes it and either
 * draws the next card or hides the window once the queue is empty. Touch drags move or resize the
 * window and save its position and size to preferences, and a Handler timer collapses the card to
 * an icon or expands it after a period of inactivity.
 */
package me.i38.anki;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.MapUtils;
import me.i38.anki.util.TimeUtils;

public class FloatCardWindow implements View.OnClickListener, View.OnTouchListener {
    /**
     * Single shared window, created lazily by getInstance.
     */
    private static FloatCardWindow instance = null;
    /**
     * True while rootView is attached to the window manager; show and hide check it so the view is
     * added once and removed once.
     */
    private boolean overlayShown = false;
    /**
     * Collapsed state: the card box is hidden and only the zoom icon shows.
     */
    private boolean zoomed = false;
    /**
     * Toggled by the popup button; true shows the toolbar and hides the info line.
     */
    private boolean popupMode = false;
    /**
     * Set when a move strays more than 8 pixels from the down point, so the release is not treated
     * as a tap.
     */
    private boolean dragged = false;
    /**
     * touchStartRaw* is re-based after every handled move so that deltas are incremental;
     * touchLast* keeps the down position for the drag threshold.
     */
    private int touchStartRawX, touchStartRawY, touchLastX, touchLastY;
    private long touchDownTime;
    private long lastInteraction;
    private Handler handler;
    private SharedPreferences prefs;
    private DisplayMetrics metrics;
    private WindowManager.LayoutParams layoutParams;

    private WindowManager windowManager;
    private View rootView;
    private ImageView zoomIcon;
    private ScrollView scrollView;
    private TextView textView;
    private TextView infoView;
    private LinearLayout toolbar;
    private LinearLayout mainBox;
    private Button forgetButton, easyButton, rememberButton;
    /**
     * Review queue; index 0 is the card on screen.
     */
    private List<Card> cards;

    /**
     * Built with the application context by getInstance. Every listener is this object, which
     * dispatches on the view id.
     */
    @SuppressLint("InflateParams")
    private FloatCardWindow(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());

        LayoutInflater inflater = LayoutInflater.from(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = context.getResources().getDisplayMetrics();
        handler = new Handler();

        rootView = inflater.inflate(R.layout.float_view, null);

        scrollView = (ScrollView) rootView.findViewById(R.id.card_scroll);
        textView = (TextView) rootView.findViewById(R.id.card_text);
        infoView = (TextView) rootView.findViewById(R.id.card_info);
        toolbar = (LinearLayout) rootView.findViewById(R.id.card_toolbar);
        mainBox = (LinearLayout) rootView.findViewById(R.id.card_main);
        forgetButton = (Button) rootView.findViewById(R.id.card_forget);
        easyButton = (Button) rootView.findViewById(R.id.card_easy);
        rememberButton = (Button) rootView.findViewById(R.id.card_remember);
        zoomIcon = (ImageView) rootView.findViewById(R.id.card_zoom);

        forgetButton.setOnClickListener(this);
        rememberButton.setOnClickListener(this);
        easyButton.setOnClickListener(this);
        textView.setOnClickListener(this);
        rootView.findViewById(R.id.card_popup).setOnClickListener(this);
        rootView.findViewById(R.id.card_close).setOnClickListener(this);
        rootView.findViewById(R.id.card_play).setOnClickListener(this);
        rootView.findViewById(R.id.card_autoplay).setOnClickListener(this);
        rootView.findViewById(R.id.card_finish).setOnClickListener(this);
        rootView.findViewById(R.id.card_copy).setOnClickListener(this);
        rootView.findViewById(R.id.card_more).setOnClickListener(this);
        rootView.setOnTouchListener(this);
        rootView.findViewById(R.id.card_resize).setOnTouchListener(this);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so key input keeps going to the app underneath. Android O and later need
        // the application overlay type instead of the system alert type.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Restores the last saved position, defaulting to the top-left corner.
        layoutParams.x = prefs.getInt("float_x", 0);
        layoutParams.y = prefs.getInt("float_y", 0);

        // Sets bit 64 in the privateFlags field by reflection; if the field is missing or
        // inaccessible, the exception is swallowed and the default flags stay.
        try {
            Field privateFlags = layoutParams.getClass().getField("privateFlags");
            int value = (Integer) privateFlags.get(layoutParams);
            privateFlags.set(layoutParams, value | 64);
        } catch (Exception e) {
        }

        // The saved size is clamped to the screen and applied only when both dimensions are
        // positive, so a first launch (saved as 0) keeps the layout's own size.
        int w = Math.min(prefs.getInt("float_w", 0), metrics.widthPixels);
        int h = Math.min(prefs.getInt("float_h", 0), metrics.heightPixels);

        if (h > 0 && w > 0) {
            mainBox.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        }

        cards = new ArrayList<Card>();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two windows.
     */
    public synchronized static FloatCardWindow getInstance() {
        if (instance == null) {
            instance = new FloatCardWindow(MainApplication.getContext());
        }

        return instance;
    }

    /**
     * Before layout the views report 0, so 200 is returned as a fallback size.
     */
    public int getContentHeight(boolean isScroll) {
        int height = isScroll ? scrollView.getHeight() : mainBox.getHeight();
        return height <= 0 ? 200 : height;
    }

    /**
     * Removes every queued card of the deck through the iterator, which allows removal during
     * iteration, and hides the window when nothing is left.
     */
    public void removeCard(String deckName) {
        for (ListIterator<Card> it = cards.listIterator(); it.hasNext(); ) {
            Card card = it.next();

            if (card.deckName.equals(deckName)) {
                it.remove();
            }
        }

        if (isQueueEmpty()) {
            hide();
        }
    }

    /**
     * Only appends; nothing is redrawn or shown until the caller calls show or refreshViews.
     */
    public void addCards(List<Card> newCards) {
        cards.addAll(newCards);
    }

    /**
     * Rejected with a toast while WidgetView.hasWidgets() is true, and stopped silently when
     * countActionAndPrompt returns false. A failure while storing the answer is only logged, and
     * the head card is removed either way; onClick always passes the head card in. The next card
     * is then drawn, or the window is hidden once the queue is empty.
     */
    public void answerCard(Card card, int rating) {
        if (WidgetView.hasWidgets()) {
            ActivityUtils.showToast(MainApplication.getContext(), R.string.card_conflict, Toast.LENGTH_SHORT);
            return;
        }

        if (!MainApplication.countActionAndPrompt()) {
            return;
        }

        try {
            BookManager.getInstance().answerCard(card, rating);
        } catch (Exception e) {
            Log.e("ankilog", "card action", e);
        }

        cards.remove(0);

        if (!isQueueEmpty()) {
            refreshViews();
        } else {
            hide();
        }
    }

    public int getContentWidth() {
        int width = mainBox.getWidth();
        return width <= 0 ? 200 : width;
    }

    public void setZoomed(boolean zoomed) {
        this.zoomed = zoomed;
        updateZoomIcon();
    }

    /**
     * Restyles the whole window for the head card and does nothing on an empty queue.
     * prepareIntervals receives the queue length for the title and only takes effect on its first
     * call for a card. Text size comes from the deck's card_font_size (default 13) and applies to
     * every label and button. With the small_button preference, the answer buttons show bare
     * intervals; otherwise each interval is formatted into the forget, remember and easy strings.
     */
    public void refreshViews() {
        if (cards.size() <= 0) {
            return;
        }

        Card card = cards.get(0);
        card.prepareIntervals(cards.size());

        Map<String, Object> book = BookManager.getInstance().findBook(card.deckName);
        float fontSize = MapUtils.getFloat(book.get("card_font_size"), 13.0f);
        boolean center = MapUtils.getBoolean(book.get("card_center"));
        boolean smallButton = MainApplication.getPrefs().getBoolean("small_button", false);
        TextView[] views = new TextView[] {infoView, textView, forgetButton, rememberButton,
                easyButton, (TextView) rootView.findViewById(R.id.card_autoplay),
                (TextView) rootView.findViewById(R.id.card_finish),
                (TextView) rootView.findViewById(R.id.card_copy),
                (TextView) rootView.findViewById(R.id.card_more)};

        for (TextView view : views) {
            view.setTextSize(fontSize);
        }

        textView.setGravity(center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
                : Gravity.NO_GRAVITY);
        infoView.setText(card.title);

        if (smallButton) {
            forgetButton.setText(TimeUtils.formatInterval(card.intervals[0]));
            rememberButton.setText(TimeUtils.formatInterval(card.intervals[1]));
            easyButton.setText(TimeUtils.formatInterval(card.intervals[2]));
        } else {
            forgetButton.setText(MainApplication.getFormattedString(R.string.forget,
                    TimeUtils.formatInterval(card.intervals[0])));
            rememberButton.setText(MainApplication.getFormattedString(R.string.remember,
                    TimeUtils.formatInterval(card.intervals[1])));
            easyButton.setText(MainApplication.getFormattedString(R.string.easy,
                    TimeUtils.formatInterval(card.intervals[2])));
        }

        String theme = MapUtils.getString(book.get("card_theme"), "theme1");
        String bgColor = "#";
        boolean darkTheme = true;
        // card_transparency is a percentage turned into a hex alpha byte: 100 gives 255 and "ff",
        // and 50 gives 127 and "7f". Values from 0 to 100 give two digits, which each #AARRGGBB
        // color below expects.
        int opacityDecimal = MapUtils.getInt(book.get("card_transparency"), 100);
        int opacityHex = (255 * opacityDecimal / 100);
        String opacity = String.format("%02x", opacityHex);

        // Each known theme sets the three button colors and a window background. Only theme3 is
        // light; any other name falls back to a black background with the dark text scheme.
        if ("theme1".equals(theme)) {
            forgetButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "ca3581"));
            rememberButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "1a85fb"));
            easyButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "6371f4"));
            bgColor += "31354e";
        } else if ("theme2".equals(theme)) {
            forgetButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "ed2541"));
            rememberButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "047bf9"));
            easyButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "3cbc5d"));
            bgColor += "333a42";
        } else if ("theme3".equals(theme)) {
            forgetButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "f67b12"));
            rememberButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "00bbff"));
            easyButton.setBackgroundColor(Color.parseColor(bgColor + opacity + "0066FF"));
            darkTheme = false;
            bgColor += "EAF0FC";
        } else {
            bgColor += "000000";
        }

        // Text and icons are white on dark themes and black on the light one.
        TextView[] viewsWhite = new TextView[] {textView, infoView,
                (TextView) rootView.findViewById(R.id.card_autoplay),
                (TextView) rootView.findViewById(R.id.card_finish),
                (TextView) rootView.findViewById(R.id.card_copy),
                (TextView) rootView.findViewById(R.id.card_more)};

        for (TextView view : viewsWhite) {
            view.setTextColor(darkTheme ? Color.parseColor("#ffffff") : Color.parseColor("#000000"));
        }

        ((ImageButton) rootView.findViewById(R.id.card_play)).setColorFilter(darkTheme ?
                Color.WHITE : Color.BLACK);
        ((ImageButton) rootView.findViewById(R.id.card_popup)).setColorFilter(darkTheme ?
                Color.WHITE : Color.BLACK);
        ((ImageButton) rootView.findViewById(R.id.card_close)).setColorFilter(darkTheme ?
                Color.WHITE : Color.BLACK);

        boolean roundedBg = MapUtils.getBoolean(book.get("round_bg"));
        GradientDrawable dr = new GradientDrawable();
        // Corner radius is 10 dp when round_bg is set, and square otherwise.
        dr.setCornerRadius(roundedBg ? ActivityUtils.dpToPx(10, metrics.densityDpi) : 0);
        // The '#' is stripped from bgColor so the opacity byte can be placed in front of the RGB
        // part.
        dr.setColor(Color.parseColor("#" + opacity + bgColor.substring(bgColor.indexOf("#") + 1)));
        mainBox.setBackground(dr);

        // use_ipa_font loads a bundled font asset; otherwise the default typeface is restored,
        // since the same TextView is reused across cards.
        if (MapUtils.getBoolean(book.get("use_ipa_font"), false)) {
            textView.setTypeface(Typeface.createFromAsset(
                    MainApplication.getContext().getAssets(), "fonts/roboto-light.ttf"));
        } else {
            textView.setTypeface(Typeface.create((String) null, Typeface.NORMAL));
        }

        infoView.setVisibility(popupMode ? View.GONE : View.VISIBLE);
        toolbar.setVisibility(popupMode ? View.VISIBLE : View.GONE);
        // The text is drawn last so it reflects the new card, and updateZoomIcon then reapplies
        // the zoom state.
        showCurrentCard();
        updateZoomIcon();
    }

    /**
     * Cancels every pending callback on the handler, which in this class only posts this timer.
     * With once set, it posts a new one-shot check after zoom_seconds plus 100 ms, so the default
     * of 10 gives 10100 ms. Every click and touch calls this, so the check fires only after that
     * much inactivity. An auto_zoom setting of "in" expands a collapsed card, "out" collapses an
     * open one, and "none" does nothing. hide passes false only to cancel.
     */
    public void scheduleAutoZoom(boolean once) {
        lastInteraction = System.currentTimeMillis();
        long timeout = 100 + prefs.getInt("zoom_seconds", 10) * 1000;

        handler.removeCallbacksAndMessages(null);

        if (once) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (zoomed && "in".equals(prefs.getString("auto_zoom", "none"))
                            || !zoomed && "out".equals(prefs.getString("auto_zoom", "none"))) {
                        setZoomed(!zoomed);
                    }
                }
            }, timeout);
        }
    }

    /**
     * Toggles the head card's side and redraws only the text and the play button, not the styling.
     */
    public void flipCard() {
        if (cards.size() > 0) {
            Card card = cards.get(0);
            card.flip();
            showCurrentCard();
        }
    }

    /**
     * The play button appears only when the shown side has audio and auto play is off. With auto
     * play on, playback starts only when MainApplication.isDoubleClick() is true.
     */
    public void showCurrentCard() {
        if (cards.size() <= 0) {
            return;
        }

        Card card = cards.get(0);
        boolean autoPlay = prefs.getBoolean("auto_play", false);
        rootView.findViewById(R.id.card_play).setVisibility(card.hasAudio()
                && !autoPlay ? View.VISIBLE : View.GONE);
        textView.setText(card.getCurrentHtml());

        if (autoPlay && MainApplication.isDoubleClick()) {
            ReviewController.getInstance().play(card, false);
        }
    }

    /**
     * Does nothing on an empty queue. Collapsing hides the card box, shows the icon and resets the
     * player. zoom_size is used directly as pixels (default 20), and zoom_alpha as a percent, so
     * 80 gives 0.8.
     */
    public void updateZoomIcon() {
        if (cards.size() <= 0) {
            return;
        }

        mainBox.setVisibility(zoomed ? View.GONE : View.VISIBLE);
        zoomIcon.setVisibility(zoomed ? View.VISIBLE : View.GONE);

        if (zoomed) {
            ReviewController.getInstance().resetPlayer();
            String iconName = prefs.getString("zoom_icon", "");
            int iconSize = prefs.getInt("zoom_size", 20);
            zoomIcon.getLayoutParams().height = iconSize;
            zoomIcon.getLayoutParams().width = iconSize;
            zoomIcon.setAlpha(prefs.getInt("zoom_alpha", 80) / 100.0f);
            zoomIcon.requestLayout();

            File iconFile = new File(MainApplication.getContext().getFilesDir(), "zoom_icon");

            // A custom icon needs both a saved zoom_icon name and the file in app storage. The URI
            // is cleared first to force ImageView to reload, since setting the same URI again
            // would be ignored.
            if (!TextUtils.isEmpty(iconName) && iconFile.isFile()) {
                zoomIcon.setImageURI(null);
                zoomIcon.setImageURI(Uri.fromFile(iconFile));
            } else {
                zoomIcon.setImageResource(R.drawable.icon);
            }
        }
    }

    public boolean isShowing() {
        return overlayShown;
    }

    public boolean isQueueEmpty() {
        return cards.isEmpty();
    }

    /**
     * Detaches the view only when it is attached, resetting the player and cancelling the
     * auto-zoom timer. Notification 1 is cancelled on every call, even when the window is already
     * hidden.
     */
    public void hide() {
        if (overlayShown) {
            overlayShown = false;
            ReviewController.getInstance().resetPlayer();
            windowManager.removeViewImmediate(rootView);
            scheduleAutoZoom(false);
        }

        MainApplication.getNotificationManager().cancel(1);
    }

    /**
     * Does nothing if the window is already shown, the queue is empty, or the device is in
     * landscape with no_popup_when_landscape set. Without overlay permission, only a tip is shown.
     * overlayShown is set before addView, and refreshViews runs after the view is attached so it
     * draws the head card.
     */
    public void show() {
        boolean noPopupInLandscape = prefs.getBoolean("no_popup_when_landscape", false);

        if (overlayShown || isQueueEmpty() || noPopupInLandscape
                && !ActivityUtils.isPortrait(MainApplication.getContext())) {
            return;
        }

        if (!MainApplication.canDrawOverlays()) {
            Toast.makeText(MainApplication.getContext(), R.string.overlay_tip, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        overlayShown = true;
        windowManager.addView(rootView, layoutParams);
        refreshViews();
        scheduleAutoZoom(true);

        // The study notification is posted unless isDoubleClick() is true.
        if (!MainApplication.isDoubleClick()) {
            MainApplication.showNotification(MainApplication
                    .getFormattedString(R.string.notif_overlay_cards), "study");
        }
    }

    /**
     * Empties the queue and hides; the notification is cancelled even when nothing was shown.
     */
    public void clear() {
        cards.clear();
        hide();
    }

    /**
     * Every click is recorded with markClick, and on an empty queue nothing else happens.
     * Otherwise the click restarts the auto-zoom timer. The close button collapses the window to
     * the icon rather than hiding it. Forget, remember and easy send ratings 0, 1 and 2, the
     * indexes into Card.intervals; finish sends 3, which Card.answer maps to dueTime -1.
     */
    @Override
    public void onClick(View view) {
        MainApplication.markClick();

        if (cards.size() <= 0) {
            return;
        }

        scheduleAutoZoom(true);
        Card card = cards.get(0);

        if (view.getId() == R.id.card_close) {
            setZoomed(true);
        } else if (view.getId() == R.id.card_play) {
            ReviewController.getInstance().play(card, true);
        } else if (view.getId() == R.id.card_text) {
            flipCard();
        } else if (view.getId() == R.id.card_forget) {
            answerCard(card, 0);
        } else if (view.getId() == R.id.card_remember) {
            answerCard(card, 1);
        } else if (view.getId() == R.id.card_easy) {
            answerCard(card, 2);
        } else if (view.getId() == R.id.card_finish) {
            answerCard(card, 3);
            Toast.makeText(MainApplication.getContext(), R.string.card_finish_tip, Toast.LENGTH_SHORT)
                    .show();
        } else if (view.getId() == R.id.card_popup) {
            popupMode = !popupMode;
            refreshViews();
        } else if (view.getId() == R.id.card_autoplay) {
            Toast.makeText(MainApplication.getContext(), MainApplication.toggleAutoPlay()
                    ? R.string.auto_play_enable : R.string.auto_play_disable, Toast.LENGTH_SHORT)
                    .show();
            refreshViews();
        } else if (view.getId() == R.id.card_copy) {
            // Copies the plain text of the side currently shown.
            ClipData clip = ClipData.newPlainText("anki", card.getCurrentHtml());
            MainApplication.getClipboard().setPrimaryClip(clip);
            Toast.makeText(MainApplication.getContext(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).
                    show();
        } else if (view.getId() == R.id.card_more) {
            Intent intent = new Intent(MainApplication.getContext(), MainActivity.class);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getContext().startActivity(intent);
        }
    }

    /**
     * Handles drags on both the window and the resize handle, and always returns true, so the
     * event is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        long now = System.currentTimeMillis();
        MainApplication.markClick();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartRawX = (int) event.getRawX();
                touchStartRawY = (int) event.getRawY();
                touchLastX = touchStartRawX;
                touchLastY = touchStartRawY;
                touchDownTime = now;
                dragged = false;

                if (view.getId() == R.id.card_resize) {
                    Toast.makeText(MainApplication.getContext(), R.string.float_win_resize_tip,
                            Toast.LENGTH_SHORT).show();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // The 8-pixel threshold is measured from the down point, because touchLast* is
                // only set on ACTION_DOWN.
                if (Math.abs(event.getRawX() - touchLastX) > 8 ||
                        Math.abs(event.getRawY() - touchLastY) > 8) {
                    dragged = true;
                }

                if (overlayShown) {
                    // The resize handle grows the card box by the finger's movement since the last
                    // event, limited to at least 160 x 100 dp and at most the screen size. For
                    // example, a 400 px wide box dragged 30 px right becomes 430 px wide.
                    if (view.getId() == R.id.card_resize) {
                        int minW = ActivityUtils.dpToPx(160, metrics.densityDpi);
                        int minH = ActivityUtils.dpToPx(100, metrics.densityDpi);
                        int w = Math.max(minW, mainBox.getWidth() + (int) event.getRawX() - touchStartRawX);
                        w = Math.min(w, metrics.widthPixels);
                        int h = Math.max(minH, mainBox.getHeight() + (int) event.getRawY() - touchStartRawY);
                        h = Math.min(h, metrics.heightPixels);
                        mainBox.setLayoutParams(new FrameLayout.LayoutParams(w, h));
                    } else {
                        // Anywhere else, the whole window moves by the same incremental delta.
                        layoutParams.x += (int) event.getRawX() - touchStartRawX;
                        layoutParams.y += (int) event.getRawY() - touchStartRawY;
                        windowManager.updateViewLayout(rootView, layoutParams);
                    }

                    touchStartRawX = (int) event.getRawX();
                    touchStartRawY = (int) event.getRawY();
                }

                scheduleAutoZoom(true);
                break;
            case MotionEvent.ACTION_UP:
                // A release within 200 ms without dragging is a tap: it expands a collapsed window
                // or flips the card. Any other release saves the position and size synchronously
                // with commit, including a long press that never moved.
                if ((now - touchDownTime) < 200 && !dragged) {
                    if (zoomed) {
                        setZoomed(false);
                    } else {
                        flipCard();
                    }

                    scheduleAutoZoom(true);
                } else {
                    prefs.edit().putInt("float_x", layoutParams.x).putInt("float_y",
                            layoutParams.y).putInt("float_w", mainBox.getWidth()).putInt("float_h",
                            mainBox.getHeight()).commit();
                }

                break;
        }

        return true;
    }
}
