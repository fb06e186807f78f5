/*
 * Turns a chart value into a yyyyMMdd label by counting that many days from a fixed base date
 * string.
 */
package me.i38.anki;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class DateAxisFormatter extends com.github.mikephil.charting.e.d {
    private String dateString;

    public DateAxisFormatter(String dateString) {
        this.dateString = dateString;
    }

    @Override
    public String a(float value) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(formatter.parse(dateString));
        } catch (ParseException e) {
            // ignore
        }

        // If the base string does not parse, it is ignored and the calendar stays at the current
        // date; the float offset is truncated, so 2.9 adds 2 days.
        calendar.add(java.util.Calendar.DAY_OF_MONTH, (int) value);
        return formatter.format(calendar.getTime());
    }
}
