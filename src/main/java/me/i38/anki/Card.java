/*
 * Holds one review card: its raw field values, its scheduling state and a lazily built plain-text
 * rendering of both sides. The first call that needs content renders both sides once from the
 * deck's model template through BookManager, and moves sound tags into one audio list per side.
 * prepareIntervals fixes startTime and the three button intervals from the deck's memory curve.
 * answer then turns a rating into a new dueTime from those intervals, with a random delay that
 * avoids hours marked 0 in sleepTime.
 */
package me.i38.anki;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.MapUtils;
import me.i38.anki.util.TimeUtils;

/**
 * 表示抽到的测试卡片
 * intervals: 每个级别的间隔，-1表示跳过
 *
 * dueTime:
 * -1:跳过。
 * 0:新卡片。
 * >0:规划的。
 */
public class Card {
    public Long cardId;
    public String deckName;
    public String modelId;
    public int templateOrd;
    public String fieldValues;
    public List<String> frontAudio;
    public List<String> backAudio;
    public int audioIndex;
    /**
     * Rendered plain text of each side; null until renderContent runs.
     */
    private String frontHtml, backHtml;

    public long dueTime;
    public long lastReview;
    public String title;
    /**
     * Toggled by flip; true selects the front text and the front audio.
     */
    public boolean showAnswer;
    /**
     * Indexed by rating 0 to 2 and filled by prepareIntervals.
     */
    public long[] intervals = new long[3];
    /**
     * Stays 0 until prepareIntervals or answer stamps it; it is the base for the due time and for
     * the sleep-hour check.
     */
    public long startTime;

    public Card(String deckName, long cardId, String modelId, int templateOrd, String fieldValues,
                long dueTime, long lastReview, boolean showAnswer) {
        this.deckName = deckName;
        this.cardId = cardId;
        this.modelId = modelId;
        this.templateOrd = templateOrd;
        this.fieldValues = fieldValues;
        frontAudio = new ArrayList<>();
        backAudio = new ArrayList<>();
        frontHtml = null;
        backHtml = null;
        audioIndex = 0;
        this.dueTime = dueTime;
        this.lastReview = lastReview;
        this.showAnswer = showAnswer;
        startTime = 0;
    }

    /**
     * Keeps the interval unless it exceeds 10 minutes and sleepTime is a 24-character hour mask
     * containing a '1'. In that case it adds a random delay under 1440 minutes, retrying until
     * startTime plus the delay lands in an hour not marked '0'. The '1' guarantees such an hour
     * exists, so the loop ends. For example, 1440 plus 300 gives 1740.
     */
    private long fuzzDelay(long intervalMinutes, String sleepTime) {
        Calendar now = Calendar.getInstance();

        if (intervalMinutes > 10 && sleepTime != null && sleepTime.length() == 24
                && sleepTime.indexOf("1") != -1) {
            long delay;

            // 在一天内随机推迟，避开 sleepTime 中标为 0 的小时
            do {
                delay = (int) (intervalMinutes + Math.random() * 24 * 60);
                now.setTimeInMillis(TimeUtils.addMinutes(startTime, (int) delay));
                int hour = now.get(Calendar.HOUR_OF_DAY);

                if (!"0".equals(sleepTime.substring(hour, hour + 1))) {
                    break;
                }
            } while (true);

            intervalMinutes = delay;
        }

        return intervalMinutes;
    }

    /**
     * Works only while a cache is null. fieldValues is split on the 0x1f separator, and each model
     * field map gets a "value" by its ord, or "" when the parts run out. These maps come from the
     * book, so the values are written into shared data. Model type 0 uses the template at
     * templateOrd; other types use template 0. Any exception leaves both sides as "", which also
     * stops later retries.
     */
    private void renderContent() {
        if (frontHtml == null || backHtml == null) {
            try {
                String[] strList = fieldValues.split("\\x1f");
                Map<String, Object> book = BookManager.getInstance().findBook(deckName);
                Map<String, Object> models = MapUtils.toMap(book.get("models"));
                Map<String, Object> model = (Map<String, Object>) models.get(modelId);
                List<Map<String, Object>> templates = (List<Map<String, Object>>) model.get("tmpls");
                Map<String, Object> template = templates.get((MapUtils.getInt(model.get("type")) == 0)
                        ? templateOrd : 0);
                List<Map<String, Object>> flds = (List<Map<String, Object>>) model.get("flds");

                for (Map<String, Object> field : flds) {
                    int ord = MapUtils.getInt(field.get("ord"));
                    field.put("value", (ord >= strList.length) ? ("") : (strList[ord]));
                }

                Map<String, Object> medias = MapUtils.toMap(book.get("medias"));
                String questFmt = (String) template.get("qfmt");
                String answFmt = (String) template.get("afmt");

                frontHtml = renderTemplate(questFmt, templateOrd, flds, deckName, medias);
                // The back passes -1, so no cloze is masked.
                backHtml = renderTemplate(answFmt, -1, flds, deckName, medias);
                frontHtml = extractSounds(frontHtml, frontAudio);
                backHtml = extractSounds(backHtml, backAudio);
            } catch (Exception e) {
                Log.e("ankilog", "render", e);
                frontHtml = "";
                backHtml = "";
            }
        }
    }

    /**
     * Returns the next clip of the side being shown, or null once all clips are used; reset starts
     * over from the first. A name that is an existing file in the deck folder becomes that file's
     * absolute path; otherwise the name itself is parsed as a Uri.
     */
    public Uri nextAudio(boolean reset) {
        List<String> list;

        renderContent();
        list = showAnswer ? frontAudio : backAudio;

        if (reset) {
            audioIndex = 0;
        }

        Uri uri = null;

        if (list.size() > 0 && audioIndex < list.size()) {
            String src = list.get(audioIndex++);
            File file = new File(ActivityUtils.getDeckFile(deckName), src);
            uri = file.isFile() ? Uri.parse(file.getAbsolutePath()) : Uri.parse(src);
        }

        return uri;
    }

    public String getFrontHtml() {
        renderContent();
        return frontHtml;
    }

    /**
     * For each field, an empty value drops {{#name}}...{{/name}} sections and a non-empty one
     * drops {{^name}}...{{/name}} sections. {{name}} and its furigana: and cloze: forms become the
     * raw value. With cardOrd 0, {{c1::Paris}} becomes [####]; other clozes keep their text.
     * Leftover {{...}} tags, style blocks and script blocks are removed.
     */
    public String renderTemplate(String text, int cardOrd, List<Map<String, Object>> fields,
                                 String deckName, Map<String, Object> medias) {
        for (Map<String, Object> field : fields) {
            String value = (String) field.get("value");
            String fieldName = (String) field.get("name");

            text = TextUtils.isEmpty(value) ? text.replaceAll(
                    "\\{\\{#" + Pattern.quote(fieldName) + "\\}\\}[\\s\\S]*?\\{\\{/" +
                    Pattern.quote(fieldName) + "\\}\\}", "")
                    : text.replaceAll("\\{\\{\\^" + Pattern.quote(fieldName) +
                    "\\}\\}[\\s\\S]*?\\{\\{/" + Pattern.quote(fieldName) + "\\}\\}", "");
            text = text.replace("{{" + field.get("name") + "}}", value);
            text = text.replace("{{furigana:" + field.get("name") + "}}", value);
            text = text.replace("{{cloze:" + field.get("name") + "}}", value);
        }

        if (cardOrd >= 0) {
            text = text.replaceAll("\\{\\{c" + (cardOrd + 1) + "::.*?\\}\\}", "[####]");
        }

        text = text.replaceAll("\\{\\{c[0-9]+::(.*?)\\}\\}", "$1");
        text = text.replaceAll("\\{\\{.*?\\}\\}", "");
        text = text.replaceAll("<style[\\s\\S]*?</style>", "");
        text = text.replaceAll("<script[\\s\\S]*?</script>", "");
        text = ActivityUtils.replaceImages(text, deckName, medias);

        // Html.fromHtml strips the markup. Whitespace around line breaks then collapses to one
        // newline, runs of spaces and tabs collapse to one space, and both ends are trimmed.
        Spanned sp = Html.fromHtml(text);

        text = sp.toString().replaceAll("([ \\r\\t]*\\n[ \\r\\t]*)+", "\n").replaceAll("[ \\t]+", " ");
        text = text.replaceAll("^\\s+", "").replaceAll("\\s+$", "");
        return text;
    }

    /**
     * Removes each [sound:name] tag and appends to list the book's "medias" entry for that name,
     * or the name itself when it is unmapped; the list is never cleared.
     */
    public String extractSounds(String text, List<String> list) {
        Map<String, Object> book = BookManager.getInstance().findBook(deckName);
        Map<String, Object> medias = MapUtils.toMap(book.get("medias"));
        StringBuffer sb = new StringBuffer();
        String filename;
        String media;
        Pattern p = Pattern.compile("\\[sound:([^\\]]*)\\]");
        Matcher m = p.matcher(text);

        while (m.find()) {
            filename = m.group(1);
            media = (String) medias.get(filename);

            if (TextUtils.isEmpty(media)) {
                media = filename;
            }

            list.add(media);
            m.appendReplacement(sb, "");
        }

        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Images are dropped and lines are joined. Longer text keeps lengthLimit-3 characters plus
     * "...", so a limit of 20 yields exactly 20 characters.
     */
    public String getPreview(boolean frontSide, int lengthLimit) {
        String source = frontSide ? getFrontHtml() : getBackHtml();
        String text = source.replaceAll("\\[img:[^\\]]+\\]", "").replaceAll("[\\r\\n]+", " ");
        return (text.length() > lengthLimit) ? (text.substring(0, lengthLimit - 3) + "...") : text;
    }

    /**
     * Acts only on the first call, while startTime is still 0, and falls back to a built-in curve
     * when memory_curve does not parse.
     */
    public void prepareIntervals(int totalCardNums) {
        if (startTime == 0) {
            startTime = TimeUtils.currentTimeMillis();

            Map<String, Object> book = BookManager.getInstance().findBook(deckName);
            String data = (String) book.get("memory_curve");
            long[] intervalsMins = ActivityUtils.parseIntervals(data);

            if (intervalsMins == null) {
                intervalsMins = ActivityUtils.parseIntervals("2m,10m,1d,2d,5d,14d,35d");
            }

            Context context = MainApplication.getContext();

            // Button 1 gets the first curve entry longer than the minutes since lastReview, and
            // button 2 gets the entry after it. With 2,10,1440,2880,7200,20160,50400 and a review
            // 4320 minutes ago, the buttons get 2, 7200 and 20160. If no entry is longer, or the
            // match is the last entry, the later buttons stay -1.
            if (dueTime != 0) {
                intervals[0] = intervalsMins[0];
                intervals[1] = -1;
                intervals[2] = -1;

                int i = 0;
                long minutesSinceReview = (lastReview > 0) ? TimeUtils.diffMinutesMillis(lastReview, startTime) : 0;

                while (i < intervalsMins.length) {
                    if (intervalsMins[i] > minutesSinceReview) {
                        intervals[1] = intervalsMins[i];
                        intervals[2] = (i >= intervalsMins.length - 1) ? -1 : intervalsMins[i + 1];
                        break;
                    }
                    i++;
                }

                title = context.getString(R.string.old_card) + "(" + totalCardNums + ")-" + deckName;
            } else {
                intervals[0] = intervalsMins[0];
                intervals[1] = intervalsMins[1];
                intervals[2] = intervalsMins[2];
                title = context.getString(R.string.new_card) + "(" + totalCardNums + ")-" + deckName;
            }
        }
    }

    /**
     * Rating 4 makes the card due now, and rating 3 or a -1 interval skips it; otherwise the card
     * is scheduled at startTime plus the fuzzed interval. lastReview becomes startTime, not the
     * time of the answer.
     */
    public void answer(int rating, String sleepTime) {
        if (startTime == 0) {
            startTime = TimeUtils.currentTimeMillis();
        }

        if (rating == 4) {
            dueTime = 0;
        } else if (rating == 3 || intervals[rating] == -1) {
            dueTime = -1;
        } else {
            dueTime = TimeUtils.addMinutes(startTime, (int) fuzzDelay(intervals[rating], sleepTime));
        }

        lastReview = startTime;
    }

    public String getBackHtml() {
        renderContent();
        return backHtml;
    }

    public String getCurrentHtml() {
        return showAnswer ? getFrontHtml() : getBackHtml();
    }

    /**
     * Resets audioIndex so playback restarts on the newly shown side.
     */
    public void flip() {
        showAnswer = !showAnswer;
        audioIndex = 0;
    }

    public boolean isDueNow() {
        return dueTime == 0;
    }

    public boolean isSkipped() {
        return dueTime == -1;
    }

    /**
     * Renders first so the audio lists are filled, then checks the list for the side being shown,
     * using the same showAnswer rule as nextAudio.
     */
    public boolean hasAudio() {
        boolean hasAudio = true;
        renderContent();

        if (showAnswer) {
            if (frontAudio.size() <= 0) {
                hasAudio = false;
            }
        } else if (backAudio.size() <= 0) {
            hasAudio = false;
        }

        return hasAudio;
    }
}
