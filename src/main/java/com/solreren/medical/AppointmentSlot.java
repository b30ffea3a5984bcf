package com.solreren.medical;

/**
 * An event button of the week grids: the calendar event it shows, the button's view id, its
 * height and top in pixels and its column (day of the shown week).
 */
public class AppointmentSlot {

    public long eventId;
    public int buttonId;
    public int height;
    public int top;
    public int day;

}
