/*
 * Collects the camera clock as six string parts through setters and joins them into one
 * dash-separated text for parsing. getDate turns that text into a Date or null, and
 * formatDateString renders the date with the phone's locale settings, or gives an empty string
 * when parsing fails.
 */
package com.zaltetix.v1.model;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The camera clock, kept as the six zero-padded parts the camera reports.
 */
public class CarDVTimestamp {
    private String year;
    private String month;
    private String day;
    private String hour;
    private String minute;
    private String second;

    public void setYear(String year) {
        this.year = year;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    /**
     * The six parts as a date in the phone's time zone, or null when they do not form one.
     */
    public Date getDate() {
        try {
            // An unset part joins as the text "null", so parsing fails and null is returned.
            // SimpleDateFormat is lenient by default, so a month of "13" rolls over into January
            // of the next year instead of failing.
            return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(
                    year + "-" + month + "-" + day + "-" + hour + "-" + minute + "-" + second);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Date and time in the phone's own date format and 12/24-hour setting; empty when unparsable.
     */
    public String formatDateString(Context context) {
        Date date = getDate();
        if (date == null) {
            return "";
        }
        // Date and time are formatted separately and joined by one space.
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }
}
