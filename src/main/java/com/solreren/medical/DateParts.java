/*
 * Plain holder for a point in time, as epoch milliseconds plus separate minute, hour, day, month
 * and year fields.
 */
package com.solreren.medical;

public class DateParts {

    public long timeMillis;
    public int minute;
    public int hour;
    public int day;
    public int month;
    public int year;

    public DateParts() {

    }

}
