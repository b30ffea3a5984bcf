/*
 * Builds display strings for dates from epoch milliseconds, from yyyyMMdd strings, or from
 * separate day, month and year values. All of them use the default time zone and locale. Month
 * names come from the shared symbols field, indexed by the month value as given. Weekday names
 * come from a new "EEEE" SimpleDateFormat made on each call, and several methods then capitalise
 * only the first letter. The methods keep no state between calls, so they can be called in any
 * order.
 */
package com.solreren.medical;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormatter {

    /**
     * Built once at construction with the default locale; getMonths() holds January to December at
     * indices 0 to 11, in Calendar month order.
     */
    DateFormatSymbols symbols = new DateFormatSymbols(); //current or default locale

    /**
     * Subtracts the calendar year of millis from the current calendar year and ignores month and
     * day. A time in December of last year, read in January, therefore gives "1". Null gives "",
     * and any exception in the try also leaves "".
     */
    public String yearsSince(Long millis) {

        String returnValue = "";

        if (millis == null || millis.equals(""))
            return "";

        try {

            // The current year must be read before setTimeInMillis overwrites the time of this
            // same Calendar.
            Calendar cal = Calendar.getInstance();
            int y1 = cal.get(Calendar.YEAR);
            cal.setTimeInMillis(millis);
            int y2 = cal.get(Calendar.YEAR);
            returnValue = Integer.toString(y1 - y2);
        } catch (Exception ignored) {
        }

        return returnValue;
    }

    //Weekday 1 January 2020:
    public String formatFullDate(int d, int m, int y) {

        // A year of 0 becomes 1980, both for the weekday lookup and for the printed year; for
        // example d=5, m=0, y=0 prints "<Weekday> 5 January 1980".
        int tmpYear = y;
        if (tmpYear == 0)
            tmpYear = 1980;

        // m is zero-based here because the same value goes to cal.set below, so 0 picks the first
        // month name.
        String month = symbols.getMonths()[m];

        Calendar cal=Calendar.getInstance();
        // Only the date fields change and the current time of day stays. Calendar is lenient, so a
        // day past the month's end rolls into the next month for the weekday, while the printed
        // text still shows d and m as passed.
        cal.set(tmpYear, m, d);

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        long t = cal.getTimeInMillis();
        String weekday = sdf.format(t);

        // The length check keeps substring from failing on an empty name; the name becomes an
        // upper-case first letter followed by lower case.
        if (weekday.length() > 0) {
            weekday = weekday.substring(0, 1).toUpperCase(Locale.getDefault()) + weekday.substring(1).toLowerCase(Locale.getDefault());
        }

        return weekday + " " + d + " " + month.substring(0, 1).toUpperCase(Locale.getDefault()) + month.substring(1).toLowerCase(Locale.getDefault()) + " " + tmpYear;
    }


    /**
     * Reads dn as yyyyMMdd: characters 0-3 are the year, 4-5 the month and 6-7 the day, so
     * "20200315" gives {2020, 3, 15}. Null or "" returns "". If parsing stops partway, the fields
     * already parsed keep their values and the rest keep the defaults 1980, 1, 1.
     */
    public String formatIsoDateLong(String dn, boolean addWeekDay) {

        int [] date = new int [] {1980, 1, 1};

        if (dn==null || dn.equals(""))
            return "";

        try {

            date[0] = Integer.parseInt(dn.substring(0,4));   //y
            date[1] = Integer.parseInt(dn.substring(4,6));   //m
            date[2] = Integer.parseInt(dn.substring(6,8));   //d
        } catch (Exception ignored) {
        }

        // The parsed month number is used unchanged, both as the index into the month names here
        // and as the month in cal.set below.
        String m = symbols.getMonths()[date[1]];
        String dateFormatted = date[2] + " " + m.substring(0, 1).toUpperCase(Locale.getDefault()) + m.substring(1).toLowerCase(Locale.getDefault()) + " " + date[0];

        // The weekday is prefixed only on request; any exception in this block returns the date
        // without it.
        if (addWeekDay) {
            try {
                Calendar cal=Calendar.getInstance();
                cal.set(date[0], date[1], date[2]);
                long t = cal.getTimeInMillis();

                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
                String wd = sdf.format(t);

                if (wd.length()>0)
                    wd = wd.substring(0,1).toUpperCase(Locale.getDefault()) + wd.substring(1).toLowerCase(Locale.getDefault());

                dateFormatted = wd + " " + dateFormatted;
            } catch (Exception ignored) {
            }
        }

        return dateFormatted;
    }

    /**
     * Splits time into day, zero-based month and year in the default time zone. With addWeekDay it
     * prefixes the capitalised weekday. The trailing space is added inside the length check, so an
     * empty weekday adds nothing.
     */
    public String formatDayMonthYear (long time, boolean addWeekDay) {

        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(time);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int m = cal.get(Calendar.MONTH);
        int y = cal.get(Calendar.YEAR);

        String m1 = symbols.getMonths()[m];
        String wd = "";

        if (addWeekDay) {

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
            wd = sdf.format(time);

            if (wd.length()>0)
                wd = wd.substring(0,1).toUpperCase(Locale.getDefault()) + wd.substring(1).toLowerCase(Locale.getDefault()) + " ";
        }

        return wd + d + " " + m1.substring(0, 1).toUpperCase(Locale.getDefault()) + m1.substring(1).toLowerCase(Locale.getDefault()) + " " + y;
    }

    /**
     * Same layout as formatDayMonthYear, but the weekday is not recapitalised. The 24-hour HH:mm
     * time is computed only when addWeekDay is true, so without it the result ends in one trailing
     * space after the year.
     */
    public String formatDateAndTime (long timeInMillis, boolean addWeekDay) {

        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int m = cal.get(Calendar.MONTH);
        int y = cal.get(Calendar.YEAR);

        String m1 = symbols.getMonths()[m];
        String wd = "";
        String timeFormatted = "";

        if (addWeekDay) {

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
            wd = sdf.format(timeInMillis);
            wd += " ";

            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            timeFormatted = sdf.format(timeInMillis);
        }

        return wd + d + " " + m1.substring(0, 1).toUpperCase(Locale.getDefault()) + m1.substring(1).toLowerCase(Locale.getDefault())
                + " " + y + " " + timeFormatted;
    }

    /**
     * Shortens the month to its first four characters with an upper-case first letter, or
     * upper-cases the whole name when it is shorter than four. In English, m=8 turns "September"
     * into "Sept", so d=3, y=2021 gives "3 Sept 2021" and m=4 gives "MAY". A year of 0 prints as
     * 1980.
     */
    public String formatShortDate(int d, int m, int y) {

        String d1;
        d1 = "" + d;

        if (y==0)
            y=1980;

        String m1 = symbols.getMonths()[m];

        if (m1.length() < 4)
            m1 = m1.toUpperCase(Locale.getDefault());
        else
            m1 = m1.substring(0, 1).toUpperCase(Locale.getDefault()) + m1.substring(1, 4).toLowerCase(Locale.getDefault());

        return d1 + " " + m1 + " " + y;
    }

    public String formatSlashDate(long ts) { //returns e.g. 17/12/2020
        //ts is timeInMillis

        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(ts);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, hence the +1. Day and month are not zero-padded, so the
        // fifth of March prints as 5/3/<year>.
        int m = cal.get(Calendar.MONTH) + 1;
        int y = cal.get(Calendar.YEAR);


        return  d + "/" + m + "/" + y ;
    }

    /**
     * A ts of exactly 0 counts as unset and returns "". With addWeekDay, the weekday is cut to the
     * first three characters of its upper-cased name.
     */
    public String formatUpperDate(long ts, boolean addWeekDay) { //returns e.g. MON 17 DECEMBER 2020

        if (ts == 0)
            return "";

        String wd = "";
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(ts);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int m = cal.get(Calendar.MONTH);
        int y = cal.get(Calendar.YEAR);

        if (addWeekDay) {

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
            wd = sdf.format(ts);
            wd = wd.toUpperCase(Locale.getDefault()).substring(0,3) + " "; //MON for Monday, SUN for Sunday e.g.
        }

        return wd + d + " " + symbols.getMonths()[m].toUpperCase(Locale.getDefault()) + " " + y;
    }



    /**
     * Parses dn like formatIsoDateLong and passes the parsed month number unchanged to
     * formatShortDate. That method maps a year of 0 to 1980, while the weekday Calendar here uses
     * the year as parsed.
     */
    public String formatIsoDateShort(String dn, boolean addWeekDay) {

        int [] date = new int [] {1980, 1, 1};

        if (dn==null || dn.equals(""))
            return "";

        try {

            date[0] = Integer.parseInt(dn.substring(0,4));   //y
            date[1] = Integer.parseInt(dn.substring(4,6));   //m
            date[2] = Integer.parseInt(dn.substring(6,8));   //d
        } catch (Exception ignored) {
        }

        String datef = formatShortDate(date[2], date[1], date[0]);

        if (addWeekDay) {
            try {
                Calendar cal=Calendar.getInstance();
                cal.set(date[0], date[1], date[2]);
                long t = cal.getTimeInMillis();

                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
                String wd = sdf.format(t);

                if (wd.length()>0)
                    wd = wd.substring(0,1).toUpperCase(Locale.getDefault()) + wd.substring(1).toLowerCase(Locale.getDefault());

                datef = wd + " " + datef;
            } catch (Exception ignored) {
            }
        }

        return datef;
    }

    /**
     * Returns the capitalised weekday, a space, and the date and time formatted with the default
     * locale's short pattern.
     */
    public String formatDefaultDate(long ts) { //weekday followed by the date in the default locale pattern
        //ts is timeInMillis

        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(ts);

        // A SimpleDateFormat made with no arguments carries the default locale's short
        // date-and-time pattern; toPattern extracts it so it can be reapplied below.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        String dateFormat = simpleDateFormat.toPattern();
        DateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());

        SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE", Locale.getDefault());
        long t = ts;
        String weekday = sdf2.format(t);

        if (weekday.length()>0)
            weekday = weekday.substring(0, 1).toUpperCase(Locale.getDefault()) + weekday.substring(1).toLowerCase(Locale.getDefault());

        return  weekday + " " + sdf.format(cal.getTime());
    }

    /**
     * Whether the two calendars fall on the same date (year and day of the year), whatever their
     * times.
     */
    static boolean isSameDay(Calendar first, Calendar second) {
        // Each calendar's fields are read in its own time zone, so two calendars set to the same
        // instant can differ here if their zones differ.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
