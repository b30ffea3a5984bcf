package com.solreren.medical;

/**
 * One calendar event of the shown week, as the load task hands it to the grid: day of the week
 * ("1".."7"), event id, button text, top and height in pixels and colour (a decimal ARGB string).
 */
public class WeekEvent {

    public String dayOfWeek;
    public long eventId;
    public String text;
    public int top;
    public int height;
    public String color;

}
