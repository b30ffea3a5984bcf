/*
 * Shows one week of calendar-provider event instances as colored buttons over seven columns of
 * half hour squares, and lets the user open, add, search and delete events. onCreate fills the
 * shared projection list, checks permissions and calls init(), which builds a location filter from
 * the operatory preference, labels the days and starts LoadWeekEventsTask. That task's
 * onPostExecute draws each instance through computeTop, computeHeight and createEventButton.
 * weekStart anchors the shown week for navigation, squareClicked and every task, and eventEntries
 * records each drawn button by view id for clicks and clearing. Buttons open EditAppointmentDialog
 * and squares open NewAppointmentDialog, while SearchEventsTask and DeleteEventsTask serve the
 * patient popup and range deletes.
 */
package com.solreren.medical;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.firestore.FirebaseFirestore;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Patient;

/**
 * The weekly Appointments 30 screen.
 * The week displays the events of the calendar provider as buttons in half hour squares.
 * Events can be opened, added or deleted from this screen.
 * The layout is defined in activity_appointments_30.xml.
 */
public class Appointments30Activity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Column names for every Instances query in this activity, appended in onCreate. All cursor
     * reads here use fixed indexes that follow that add order: 0 event_id, 1 begin, 2 title, 3
     * description, 4 end, 5 eventLocation, 6 hasAlarm, 7 calendar_id, 8 the color column, 9
     * eventColor_index. Reordering or inserting an add shifts what every getLong and getString
     * below returns.
     */
    public static final ArrayList<String> projectionColumns = new ArrayList<>();

    /**
     * Holds one AppointmentSlot per event button on screen; createEventButton adds to it and
     * clearEventButtons empties it. The click listener maps a button's view id to its event id
     * through it, and createEventButton compares each new button's column tag, top and height
     * against it to find overlaps. Being static, the list is shared by every instance of this
     * activity.
     */
    public static ArrayList<AppointmentSlot> eventEntries = new ArrayList<>();

    /**
     * Holds the column of each button placed by LoadWeekEventsTask.onPostExecute, one entry per
     * button in placing order. clearEventButtons empties it together with eventEntries, so it only
     * ever describes the week currently drawn.
     */
    public static ArrayList<AppointmentSlot> layoutEntries = new ArrayList<>();
    int eventTop;
    int eventHeight;
    /**
     * Set to this activity in onCreate before anything else reads it; listeners and tasks use it
     * for toasts, dialogs and the progress dialog.
     */
    Context context;

    /**
     * Instance query bounds in epoch millis. The event click listener overwrites them with its
     * wide range starting 1 January 2013, and each LoadWeekEventsTask sets them to the week it
     * loads, so they hold whichever of the two ran last.
     */
    long rangeStart = 0L;
    long rangeEnd = 0L;
    /**
     * Start in epoch millis of the half hour square last tapped, set by squareClicked and passed
     * to NewAppointmentDialog as selectedDateMillis. showWeek resets it to 0, and 0 is also what
     * the dialog receives when the add button is used before any square has been tapped.
     */
    long selectedDateMillis = 0L;

    /**
     * Value of the operatory preference as read by init(). Empty means every operatory; otherwise
     * it is appended to each casing of the location name, so "3" selects only the three spellings
     * that end in 3.
     */
    String operatoryFilter = "";
    /**
     * Location values bound in order to the ? placeholders of selection. The two are built
     * together in init() and must hold the same count, 15 for all operatories and 3 for one.
     * LoadWeekEventsTask and DeleteEventsTask set both to null while showAllCalendars is 1, and
     * only init() builds them again.
     */
    String[] selectionArgs;
    String selection = "";

    /**
     * 0 restricts the week load and the range delete to the location filter, 1 lifts it. The
     * options menu flips it and then calls init(), which rebuilds the filter before the next load
     * decides whether to clear it.
     */
    int showAllCalendars = 0;
    Toolbar toolbar;
    /**
     * Source for the patient query in queryPatientsClick. DEFAULT lets Firestore use the server
     * and its cache; onCreate switches it to CACHE for one stored account, which then sees only
     * locally cached patients.
     */
    com.google.firebase.firestore.Source firestoreSource = com.google.firebase.firestore.Source.DEFAULT;
    //
    // Week layout controls
    //
    private TextView sundayView;
    /**
     * The label fields hold screen columns in order, not fixed weekdays: updateDayLabels writes
     * the week's first day into sundayView and each following day into the next field, whatever
     * weekday the locale starts on.
     */
    private TextView mondayView;
    private TextView tuesdayView;
    private TextView wednesdayView;
    private TextView thursdayView;
    private TextView fridayView;
    private TextView saturdayView;
    /**
     * Shows the week's first and last day with their short month names and, on a second line, the
     * year of the last day.
     */
    private TextView dateLabel;
    /**
     * Row label for 8:00; init() scrolls the week view so this row's top edge is at the top of the
     * visible area.
     */
    private TextView eightAmView;
    private ScrollView weekScrollView;
    /**
     * Columns that receive the event buttons. Like the labels they are screen positions, so in a
     * Monday-first week sundayLayout takes Monday's events and saturdayLayout takes Sunday's;
     * onPostExecute does that mapping for each supported first day.
     */
    private RelativeLayout sundayLayout;
    private RelativeLayout mondayLayout;
    private RelativeLayout tuesdayLayout;
    private RelativeLayout wednesdayLayout;
    private RelativeLayout thursdayLayout;
    private RelativeLayout fridayLayout;
    private RelativeLayout saturdayLayout;

    /**
     * First day of the shown week at 0:00:00.000. The Next and Previous listeners move it in
     * place, init() and showWeek() replace it, each task copies it when constructed, and
     * squareClicked and the click listener read it, so every week computation starts here.
     */
    Calendar weekStart;

    /**
     * Events of the last load whose week still matched weekStart when it finished; entry i is
     * drawn as the button with view id 1000 + i.
     */
    public ArrayList<WeekEvent> weekEvents;

    /**
     * Opens the event details dialog when an event button is clicked.
     */
    public View.OnClickListener eventClickListener = new View.OnClickListener() {
        /**
         * Event handler for user's click on event button
         * @param button view representing a button
         */
        @Override
        public void onClick(final View button) {
            // The cast holds because this listener is attached only to the buttons built by
            // createEventButton.
            Button largerButton = (Button) button;

            // Defaults for when no row comes back: begin and end stay 0, the three strings become
            // empty below, and the color values keep these initial settings unless the query loop
            // replaces them.
            long retrievedBegin = 0L;
            long retrievedEnd = 0L;
            String retrievedTitle = null;
            String retrievedDescription = null;
            String colorKey = "1";
            // Initial color that survives only when the query loop never runs; a returned row
            // overwrites both color values with its own columns, null included.
            String retrievedColor = String.valueOf(Color.parseColor("#ACACAA"));
            String retrievedHasAlarm = null;

            // Trigger animation on image view
            largerButton.startAnimation(
                    AnimationUtils.loadAnimation(context, R.anim.image_click));

            // With no records the clicked button cannot be tied to an event, so instead of opening
            // a dialog the screen reloads through init(), which returns to the current week and
            // redraws the buttons with fresh records.
            if (eventEntries == null) {
                Toast.makeText(context, getString(R.string.not_found)
                        + " (arrayListEntity=null)", Toast.LENGTH_LONG).show();
                init();
                return;
            }

            // An empty list gets the same reload; the suffix of each toast tells the two cases
            // apart.
            if (eventEntries.size() <= 0) {
                Toast.makeText(context, getString(R.string.not_found)
                        + " (arrayListEntity size = 0)", Toast.LENGTH_LONG).show();
                init();
                return;
            }

            // The first entry is used when no entry matches the button
            int entryIndex = 0;
            // Linear search for the record whose buttonId equals the clicked view's id. Ids are
            // 1000 plus the button's position in the load, so with buttons 1000 to 1004 a click on
            // 1003 stops at the record holding 1003; without a match entry 0 is used.
            for (int i = 0; i < eventEntries.size(); i++) {
                AppointmentSlot buttonEntity = eventEntries.get(i);
                if (largerButton.getId() == buttonEntity.buttonId) {
                    entryIndex = i;
                    break;
                }
            }

            // The event id, not the instance, identifies the appointment: it is the single query
            // argument below and is sent to the dialog as the eventID string.
            String searchLocation = String.valueOf(eventEntries.get(entryIndex).eventId);

            //
            // Event details query
            //
            ContentResolver cr = getContentResolver();
            // Bound to the single placeholder of the event_id selection, so every instance of this
            // one event inside the URI range is returned.
            String[] eventSelectionArgs = new String[]{searchLocation};

            // Specify the date range you want to search for recurring
            // event instances
            Calendar beginTime = Calendar.getInstance();
            // The current year is read before the calendar is moved, so the upper bound is ten
            // years past today rather than past 2013.
            int year = beginTime.get(Calendar.YEAR);

            // set(year, month, day) keeps the current time of day, so the lower bound is 1 January
            // 2013 at the clock time of the click; Calendar months are zero based, hence 0 for
            // January.
            beginTime.set(2013, 0, 1);
            rangeStart = beginTime.getTimeInMillis();

            // With a current year Y the upper bound becomes 1 January of Y + 10 at the same clock
            // time; instances outside this range are not returned.
            beginTime.set(year + 10, 0, 1);
            rangeEnd = beginTime.getTimeInMillis();

            // Construct the query with the desired date range.
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the range as two appended path segments, begin then end,
            // both in epoch millis, and lists instances overlapping it; a recurring event expands
            // into one row per occurrence.
            ContentUris.appendId(builder, rangeStart);
            ContentUris.appendId(builder, rangeEnd);

            // event_id is an Instances column, so the selection narrows the rows to one event
            // while the URI range bounds which of its occurrences appear.
            String selection = "event_id = ?";

            // toArray fills the pre-sized array, keeping the projection in the order the fixed
            // column indexes below depend on.
            String[] columnArray = new String[projectionColumns.size()];
            String[] projection = projectionColumns.toArray(columnArray);

            // Sorting by begin lets the loop stop at the earliest instance that ends after the
            // shown week starts. Example: a weekly event with instances on the 1st, 8th and 15th
            // and a week starting on the 8th stops at the 8th, so the dialog gets the occurrence
            // that was clicked rather than the first one.
            Cursor cursor = cr.query(builder.build(), projection, selection, eventSelectionArgs, "begin");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Every instance of a recurring event matches the event id. The loop stops at
                    // the first instance that runs into the shown week.
                    do {
                    /*long*/
                        retrievedBegin = cursor.getLong(1);
                    /*long*/
                        retrievedEnd = cursor.getLong(4);
                    /*String*/
                        retrievedDescription = cursor.getString(3);
                    /*String*/
                        retrievedTitle = cursor.getString(2);
                    /*String*/
                        retrievedHasAlarm = cursor.getString(6);
                    /*String*/
                        colorKey = cursor.getString(9);
                    /*String*/
                        retrievedColor = cursor.getString(8);
                    } while (retrievedEnd <= weekStart.getTimeInMillis() && cursor.moveToNext());
                }
                // The cursor is closed whether or not a row was found; without rows the defaults
                // above go to the dialog.
                cursor.close();
            }

            // Null columns become empty strings so the dialog always receives non-null text for
            // description, title and alarm.
            if (retrievedDescription == null) {
                retrievedDescription = "";
            }

            if (retrievedTitle == null) {
                retrievedTitle = "";
            }

            if (retrievedHasAlarm == null) {
                retrievedHasAlarm = "";
            }

            //
            // Call the event details dialog with the data retrieved
            //
            FragmentManager fm = getSupportFragmentManager();
            // A new dialog is made for each click; everything it shows comes from the Bundle built
            // below.
            EditAppointmentDialog eventDetailsDialog = new EditAppointmentDialog();
            Bundle eventArgs = new Bundle();
            // Keys read by EditAppointmentDialog: eventID and the text fields as strings, begin
            // and end as longs in epoch millis.
            eventArgs.putString("eventID", searchLocation);
            eventArgs.putString("description", retrievedDescription);
            eventArgs.putString("title", retrievedTitle);
            eventArgs.putLong("begin", retrievedBegin);
            eventArgs.putLong("end", retrievedEnd);
            eventArgs.putString("has_alarm", retrievedHasAlarm);

            // Identify the parent activity so the dialog may switch between activities on "Delete"
            eventArgs.putString("parentActivity", "Appointments30Activity");
            // A null color key is replaced with "1", the same key the local default started with,
            // so the dialog always receives a key.
            if (colorKey != null) {
                eventArgs.putString("colorKey", colorKey);
            } else {
                eventArgs.putString("colorKey", "1");
            }

            // displayColor arrives as a decimal int string. A null becomes a fixed color encoded
            // the same way through String.valueOf of Color.parseColor, which keeps every color
            // value readable with Integer.parseInt.
            if (retrievedColor != null) {
                eventArgs.putString("color", retrievedColor);
            } else {
                eventArgs.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
            }

            // Arguments are attached before show so the dialog has them when it is created; the
            // tag "dialog" is shared by every dialog this screen shows.
            eventDetailsDialog.setArguments(eventArgs);
            eventDetailsDialog.show(fm,
                    "dialog");

        }
    };

    /** Create a layout entry for the given day. */
    public static AppointmentSlot newLayoutEntry(int day_, int viewId_) {
        // Only the day is stored on the new entry; onPostExecute appends it to layoutEntries right
        // after the matching button has been added to its column.
        AppointmentSlot entity = new AppointmentSlot();
        entity.day = day_;

        return entity;
    }

    /** Create an entry for an event button. */
    public static AppointmentSlot newEventEntry(long eventID, int viewId, int height, int top,
                                                        int dayIndex) {
        // Links a button's view id to its event id and keeps its top and height in px plus its
        // column tag; createEventButton compares later buttons against these values and the click
        // listener searches by buttonId.
        AppointmentSlot entity = new AppointmentSlot();
        entity.eventId = eventID;
        entity.buttonId = viewId;
        entity.height = height;
        entity.top = top;
        entity.day = dayIndex;

        return entity;
    }

    /** Create a week event holding the data of an event button. */
    public static WeekEvent newWeekEvent(String dayIndex, long eventId, String description,
                                         int top, int height, String color) {
        // dayOfWeek holds Calendar.DAY_OF_WEEK as a string, 1 for Sunday to 7 for Saturday, which
        // onPostExecute parses back to pick a column. text is the full button label, top and
        // height are px, and color is a decimal int string.
        WeekEvent entity = new WeekEvent();
        entity.dayOfWeek = dayIndex;
        entity.eventId = eventId;
        entity.text = description;
        entity.top = top;
        entity.height = height;
        entity.color = color;

        return entity;
    }

    /**
     * Delete all square buttons that represent events displayed on the weekly calendar.
     * This method is called when a new week is displayed.
     */
    public void clearEventButtons() {
        // Each recorded id is looked up in the view tree and its button is removed from its parent
        // column; ids whose view is no longer found are skipped.
        int count = eventEntries.size();
        View button;
        for (int i = 0; i < count; i++) {
            button = findViewById(eventEntries.get(i).buttonId);
            if (button != null) {
                ((ViewGroup) button.getParent()).removeView(button);
            }
        }
        // Both lists are emptied only after the loop has read every record; afterwards the next
        // buttons get fresh records and overlap checks start from none.
        eventEntries.clear();
        layoutEntries.clear();
    }

    /**
     * Reset the weekStart Calendar object to the beginning of the first day of the week at 12:00 am.
     * weekStart is referenced by other methods to write appointment data.
     */
    public void resetWeekStart() {
        // A fresh instance starts from now, and setting DAY_OF_WEEK to the locale's first day
        // moves it within the current week: on a Wednesday with a Sunday first day it lands on the
        // Sunday three days earlier. The time fields are then zeroed.
        weekStart = Calendar.getInstance();
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Write the day labels of the week starting on the given day of the month
     * and the date range of the week.
     */
    public void updateDayLabels(int day) {
        // day_ is rebuilt from weekStart's year and month plus the given day of month, so callers
        // pass weekStart's own day of month. Working on a separate instance leaves weekStart
        // untouched while the labels walk forward one day at a time.
        Calendar day_ = Calendar.getInstance();
        day_.set(Calendar.YEAR, weekStart.get(Calendar.YEAR));
        day_.set(Calendar.MONTH, weekStart.get(Calendar.MONTH));
        day_.set(Calendar.DATE, day);
        day_.set(Calendar.HOUR_OF_DAY, 0);
        day_.set(Calendar.MINUTE, 0);
        day_.set(Calendar.SECOND, 0);
        day_.set(Calendar.MILLISECOND, 0);
        // Now, compared with each label's day so today's column can be highlighted.
        Calendar today = Calendar.getInstance();
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK, 1 to 7, with an empty slot 0, and
        // getShortMonths by Calendar.MONTH, 0 to 11, so the calendar fields index these arrays
        // directly. Both follow the device locale.
        String[] dayNames = symbols.getShortWeekdays();
        String[] monthNames = symbols.getShortMonths();
        int startDayOfMonth;
        int endDayOfMonth;
        String startMonthName;
        String endMonthName;
        // Start values are read before day_ moves on, since the range label needs the first day as
        // well as the last.
        startDayOfMonth = day_.get(Calendar.DAY_OF_MONTH);
        startMonthName = monthNames[day_.get(Calendar.MONTH)];

        // Each label is the day of month over the short weekday name, e.g. 8 over Mon in an
        // English locale.
        sundayView.setText(day_.get(Calendar.DAY_OF_MONTH) + "\n" +
                dayNames[day_.get(Calendar.DAY_OF_WEEK)]);
        // Today's label is bold on gray; every other label is set back to normal on transparent,
        // which clears a highlight left from the week shown before.
        if (DateFormatter.isSameDay(day_, today)) {
            sundayView.setTypeface(Typeface.DEFAULT_BOLD);
            sundayView.setBackgroundColor(Color.GRAY);
        } else {
            sundayView.setTypeface(Typeface.DEFAULT);
            sundayView.setBackgroundColor(Color.TRANSPARENT);
        }

        // add with DAY_OF_WEEK moves one day and rolls into the next month when needed, so a week
        // starting on the 30th of a 30-day month labels its second column 1.
        day_.add(Calendar.DAY_OF_WEEK, 1);
        mondayView.setText(day_.get(Calendar.DAY_OF_MONTH) + "\n" +
                dayNames[day_.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(day_, today)) {
            mondayView.setTypeface(Typeface.DEFAULT_BOLD);
            mondayView.setBackgroundColor(Color.GRAY);
        } else {
            mondayView.setTypeface(Typeface.DEFAULT);
            mondayView.setBackgroundColor(Color.TRANSPARENT);
        }

        day_.add(Calendar.DAY_OF_WEEK, 1);
        tuesdayView.setText(day_.get(Calendar.DAY_OF_MONTH) + "\n" +
                dayNames[day_.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(day_, today)) {
            tuesdayView.setTypeface(Typeface.DEFAULT_BOLD);
            tuesdayView.setBackgroundColor(Color.GRAY);
        } else {
            tuesdayView.setTypeface(Typeface.DEFAULT);
            tuesdayView.setBackgroundColor(Color.TRANSPARENT);
        }

        day_.add(Calendar.DAY_OF_WEEK, 1);
        wednesdayView.setText(day_.get(Calendar.DAY_OF_MONTH) + "\n" +
                dayNames[day_.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(day_, today)) {
            wednesdayView.setTypeface(Typeface.DEFAULT_BOLD);
            wednesdayView.setBackgroundColor(Color.GRAY);
        } else {
            wednesdayView.setTypeface(Typeface.DEFAULT);
            wednesdayView.setBackgroundColor(Color.TRANSPARENT);
        }

        day_.add(Calendar.DAY_OF_WEEK, 1);
        thursdayView.setText(day_.get(Calendar.DAY_OF_MONTH) + "\n" +
                dayNames[day_.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(day_, today)) {
            thursdayView.setTypeface(Typeface.DEFAULT_BOLD);
            thursdayView.setBackgroundColor(Color.GRAY);
        } else {
            thursdayView.setTypeface(Typeface.DEFAULT);
            thursdayView.setBackgroundColor(Color.TRANSPARENT);
        }

        day_.add(Calendar.DAY_OF_WEEK, 1);
        fridayView.setText(day_.get(Calendar.DAY_OF_MONTH) + "\n" +
                dayNames[day_.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(day_, today)) {
            fridayView.setTypeface(Typeface.DEFAULT_BOLD);
            fridayView.setBackgroundColor(Color.GRAY);
        } else {
            fridayView.setTypeface(Typeface.DEFAULT);
            fridayView.setBackgroundColor(Color.TRANSPARENT);
        }

        day_.add(Calendar.DAY_OF_WEEK, 1);
        saturdayView.setText(day_.get(Calendar.DAY_OF_MONTH) + "\n" +
                dayNames[day_.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(day_, today)) {
            saturdayView.setTypeface(Typeface.DEFAULT_BOLD);
            saturdayView.setBackgroundColor(Color.GRAY);
        } else {
            saturdayView.setTypeface(Typeface.DEFAULT);
            saturdayView.setBackgroundColor(Color.TRANSPARENT);
        }
        // After six one-day steps day_ is the seventh day, so the end values come from the last
        // column.
        endDayOfMonth = day_.get(Calendar.DAY_OF_MONTH);
        endMonthName = monthNames[day_.get(Calendar.MONTH)];
        // Format: first day and month, a dash, last day and month, then the year of the last day
        // on a new line; a week running from late December into January therefore shows January's
        // year.
        dateLabel.setText(startDayOfMonth + " " + startMonthName + " - " + endDayOfMonth + " " + endMonthName + "\n" + day_.get(Calendar.YEAR));
    }

    /**
     * Display the Add Appointment dialog.
     * This method is called from a button added to the XML layout.
     */
    public void addAppointmentClick(View view) {
        // Opens NewAppointmentDialog with an empty title and notes. selectedDateMillis is the
        // tapped square's start when squareClicked called this method, and otherwise whatever
        // value it last had, 0 after showWeek.
        FragmentManager fm = getSupportFragmentManager();
        NewAppointmentDialog addEventFragmentOkCancel = new NewAppointmentDialog();
        Bundle map = new Bundle();
        map.putString("title", "");
        map.putString("notes", "");
        // Identify the parent activity so the dialog may switch between activities on "Delete"
        map.putString("parentActivity","Appointments30Activity");
        map.putLong("selectedDateMillis", selectedDateMillis);
        addEventFragmentOkCancel.setArguments(map);
        addEventFragmentOkCancel.show(fm,
                "dialog");

    }

    /**
     * Initialize the Week screen.
     * The operatory preference determines the event locations retrieved for the weekly display.
     * This method is called to reload the current week.
     */
    public void init() {
        weekStart = Calendar.getInstance();
        clearEventButtons();
        // Whatever week was shown before, init returns to the current week: resetWeekStart
        // replaces weekStart with this week's first day at midnight.
        resetWeekStart();

        // Load the operatory preference
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // getString throws when a non-string value is stored under the key; the catch then treats
        // it as no operatory.
        try {
            operatoryFilter = sharedPreferences.getString("operatory", "");
        } catch (Exception exc) {
            operatoryFilter = "";
        }
        // With no operatory the filter accepts the base location and the numbered locations 1 to
        // 4, each in three casings, because the selection compares with = and so matches only
        // exact spellings.
        if (operatoryFilter.equals("")){
            selectionArgs = new String[]{"FOLDA", "folda", "Folda",
                    "FOLDA1", "folda1", "Folda1",
                    "FOLDA2", "folda2", "Folda2",
                    "FOLDA3", "folda3", "Folda3",
                    "FOLDA4", "folda4", "Folda4"};
            // Fifteen placeholders, one per argument above; the counts must stay equal or the
            // provider rejects the query.
            selection = "eventLocation = ?" + " OR eventLocation = ?" + " OR eventLocation = ?"
                    + " OR eventLocation = ?" + " OR eventLocation = ?" + " OR eventLocation = ?"
                    + " OR eventLocation = ?" + " OR eventLocation = ?" + " OR eventLocation = ?"
                    + " OR eventLocation = ?" + " OR eventLocation = ?" + " OR eventLocation = ?"
                    + " OR eventLocation = ?" + " OR eventLocation = ?" + " OR eventLocation = ?";
        } else {
            // Example: operatory "2" gives the three casings of the base name, each followed by 2,
            // bound to the three placeholders below.
            selectionArgs = new String[]{"FOLDA" + operatoryFilter, "folda" + operatoryFilter,
                    "Folda" + operatoryFilter};
            selection = "eventLocation = ?" + " OR eventLocation = ?" + " OR eventLocation = ?" ;
        }

        //
        // Toolbar setup
        //
        toolbar = findViewById(R.id.appointments_30_toolbar);
        // The toolbar is installed again on each init so the title reflects the operatory last
        // chosen from the menu; the Up arrow enabled in onCreate is not touched here.
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            // An empty filter shows the general appointments title; otherwise the operatory label
            // is followed by the chosen number.
            if (operatoryFilter.equals("")) {
                getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            } else {
                getSupportActionBar().setTitle(getString(R.string.operatory) + " " + operatoryFilter);
            }
        }

        // The labels follow weekStart, which is now the current week's first day.
        updateDayLabels(weekStart.get(Calendar.DAY_OF_MONTH));

        // Position the weekly calendar view to 8:00
        weekScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers the scroll until the views are laid out, so getTop returns the
                // real position of the 8:00 row instead of 0.
                weekScrollView.smoothScrollTo(0, eightAmView.getTop());
            }
        });

        try {
            // The task copies weekStart in its constructor, so the week it loads stays fixed even
            // if the user moves on before it finishes; an exception while starting it is shown as
            // a toast.
            new LoadWeekEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } catch (Exception exc) {
            Toast.makeText(context, exc.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    //
    // Android Activity lifecycle & procedure overrides
    //

    /**
     * Tell the user that events synchronized from the calendar may appear with a delay.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Shown after every activity result, whatever the request code or outcome.
        Toast.makeText(this, getString(R.string.sync_from_calendar_delay), Toast.LENGTH_LONG).show();
    } //onActivityResult

    /**
     * Initialize the Appointments 30 Activity screen.
     * @param savedInstanceState    Data stored from a recent termination of this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments_30);

        //
        // Projection columns of the instance queries
        projectionColumns.add("event_id");        //Zero (0)
        projectionColumns.add("begin");     //One (1)
        projectionColumns.add("title");         //Two (2)
        projectionColumns.add("description");   //Three (3)
        projectionColumns.add("end");        //Four (4)
        projectionColumns.add("eventLocation"); //Five (5)
        projectionColumns.add("hasAlarm");  //Six (6)
        projectionColumns.add("calendar_id"); //Seven (7)
        // displayColor exists from API 16; earlier versions use calendar_color, added at the same
        // index 8, so index 9 is eventColor_index on every version.
        if (Build.VERSION.SDK_INT >= 16)
        {
            projectionColumns.add("displayColor");  //Eighth (8)
        }
        else if (Build.VERSION.SDK_INT < 16)
        {   projectionColumns.add("calendar_color"); }
        projectionColumns.add("eventColor_index");  //Ninth (9)

        // Set before the permission dialog and init(), both of which use it.
        context = this;

        // The demo account reads from the local cache only
        if (getStoredUserEmail().equals("demo@clinic.example")) {
            // With the cache source the patient query in queryPatientsClick returns only documents
            // already cached on the device.
            firestoreSource = com.google.firebase.firestore.Source.CACHE;
        }

        //
        // Toolbar setup
        //
        toolbar = findViewById(R.id.appointments_30_toolbar);
        // onCreate also enables the Up arrow here; init later overwrites the title according to
        // the stored operatory.
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            // The title set here is replaced in init() by the operatory title whenever an
            // operatory is stored.
            getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //
        // Button setup
        //
        ImageButton previousDate = findViewById(R.id.buttonPrevDate);
        ImageButton nextDate = findViewById(R.id.buttonNextDate);
        dateLabel = findViewById(R.id.textViewDate);
        sundayView = findViewById(R.id.textViewSun);
        mondayView = findViewById(R.id.textViewMon);
        tuesdayView = findViewById(R.id.textViewTue);
        wednesdayView = findViewById(R.id.textViewWed);
        thursdayView = findViewById(R.id.textViewThu);
        fridayView = findViewById(R.id.textViewFri);
        saturdayView = findViewById(R.id.textViewSat);
        eightAmView = findViewById(R.id.textView8am);
        sundayLayout = findViewById(R.id.relativeLayoutSunday);
        mondayLayout = findViewById(R.id.relativeLayoutMonDay);
        tuesdayLayout = findViewById(R.id.relativeLayoutTueDay);
        wednesdayLayout = findViewById(R.id.relativeLayoutWedDay);
        thursdayLayout = findViewById(R.id.relativeLayoutThuDay);
        fridayLayout = findViewById(R.id.relativeLayoutFriDay);
        saturdayLayout = findViewById(R.id.relativeLayoutSatDay);
        // All view references are looked up before init(), which reads the labels, the 8:00 row
        // and the scroll view.
        weekScrollView = findViewById(R.id.scrollViewWeekView);

        // Runtime permissions exist from API 23; on earlier versions the manifest grants them at
        // install and this check is skipped.
        if (Build.VERSION.SDK_INT >= 23) {
            // Perform a permissions check if the Android version is Marshmallow or greater

            if ((checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                    || (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                //
                // One or more permissions were not granted
                //
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                // Any missing permission, or a pending rationale for one, stops the setup: the
                // dialog offers only Return.
                builder.setMessage(getString(R.string.permissions) + "\n" +
                                getString(R.string.permissions_denied))
                        .setPositiveButton("Return", new DialogInterface.OnClickListener() {
                            //
                            // Finish the activity
                            //
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // finish() closes the screen; the setup was already abandoned by
                                // the return below.
                                finish();
                            }
                        });
                builder.show();
                // Returning here skips init() and the Next and Previous listeners, so no week is
                // loaded while the dialog is up.
                return;
            }

        } //Build sdk >= 23

        // init runs before the navigation listeners are attached and gives them a weekStart to
        // move.
        init();


        //
        // Handle Next Date button click
        //
        nextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Snapping to the first day keeps the step aligned; adding one WEEK_OF_MONTH then
                // moves exactly seven days across month and year ends, e.g. a week starting on the
                // 28th of a 31-day month moves to the 4th.
                weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
                weekStart.add(Calendar.WEEK_OF_MONTH, 1);
                weekStart.set(Calendar.HOUR_OF_DAY, 0);
                weekStart.set(Calendar.MINUTE, 0);
                weekStart.set(Calendar.SECOND, 0);
                weekStart.set(Calendar.MILLISECOND, 0);
                // The new first day's day of month drives the labels.
                int day = weekStart.get(Calendar.DAY_OF_MONTH);
                updateDayLabels(day);

                // The old buttons go before the new load starts, and onPostExecute clears again
                // just before drawing.
                clearEventButtons();

                try {
                    // Each tap starts its own task on the thread pool, so several loads can
                    // overlap; a task whose week is no longer shown leaves the screen untouched in
                    // onPostExecute.
                    new LoadWeekEventsTask(Appointments30Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } catch (Exception exc) {
                    // Starting the task can throw, for example when the executor rejects it; the
                    // message is shown as a toast and the labels stay on the new week.
                    Toast.makeText(context, exc.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


        //
        // Handle Previous Date button click
        //
        previousDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
                // Seven days back, crossing into the previous month when the first day is the 7th
                // or earlier.
                weekStart.add(Calendar.WEEK_OF_MONTH, -1);
                weekStart.set(Calendar.HOUR_OF_DAY, 0);
                weekStart.set(Calendar.MINUTE, 0);
                weekStart.set(Calendar.SECOND, 0);
                weekStart.set(Calendar.MILLISECOND, 0);
                int day = weekStart.get(Calendar.DAY_OF_MONTH);
                // The labels move with weekStart before the load starts, so they change at once
                // while the events follow when the task finishes.
                updateDayLabels(day);

                clearEventButtons();

                try {
                    new LoadWeekEventsTask(Appointments30Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } catch (Exception exc) {
                    Toast.makeText(context, exc.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    //
    // Query Events for a week
    //

    /**
     * Loads the events of the current week in a background task and shows them on the week view.
     */
    public class LoadWeekEventsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Copy of weekStart taken at construction. It sets the queried range and, in
         * onPostExecute, must still equal weekStart for the results to be drawn.
         */
        private final Calendar shownWeek;
        /**
         * Filled only on the background thread and handed to the activity in onPostExecute, so the
         * activity's list is never changed mid-load.
         */
        private ArrayList<WeekEvent> loadedEvents;
        final Appointments30Activity outer;  //For Toast functionality
        /**
         * Checked in onPostExecute, which builds the error dialog only while the referenced
         * activity is still set and not finishing.
         */
        private final WeakReference<Appointments30Activity> activityRef;
        private ProgressDialog progressDialog;
        private Context context;
        /**
         * Set by doInBackground when an exception is caught and read in onPostExecute, which
         * AsyncTask runs after the background step, so the value written there is visible.
         */
        private Exception error;

        /**
         * Constructor method
         * @param activity  The activity that instantiated this inner class
         */
        public LoadWeekEventsTask(Appointments30Activity activity) {
            super();
            // Cloned here, on the calling thread at creation time, because the navigation
            // listeners change weekStart in place afterwards.
            shownWeek = (Calendar) weekStart.clone();
            // outer and context both point to the enclosing activity; outer reaches its fields and
            // methods, context builds dialogs and toasts.
            outer = Appointments30Activity.this;  //For Toast functionality
            this.activityRef = new WeakReference<>(activity);
            this.context = Appointments30Activity.this;
            // Built here and shown in onPreExecute before the background work starts;
            // onPostExecute dismisses it on every path.
            this.progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage(outer.getString(R.string.please_wait));
            progressDialog.show();
        }

        /**
         * Query the calendar on a background thread and collect the events of the week.
         *
         * @param searchTerms     Unused.
         * @return Boolean  Success or failure
         */
        @Override
        protected Boolean doInBackground(String ... searchTerms) {
            // Stays true unless an exception is caught; false keeps onPostExecute from drawing.
            boolean result = true;  //Successful completion indicator

            try {
                // Each load fills its own new list, so nothing carries over between loads.
                loadedEvents = new ArrayList<>();
                Calendar firstWeekStart = Calendar.getInstance();
                // The shown week's date parts, read from the copy so the activity's weekStart may
                // change meanwhile.
                int year = shownWeek.get(Calendar.YEAR);
                int month = shownWeek.get(Calendar.MONTH);
                int day = shownWeek.get(Calendar.DAY_OF_MONTH);
                // Stepping one day forward and then back to the first day of that week lands on
                // shownWeek's own date, since shownWeek is already a first day. Example: a
                // Sunday-first week starting on the 7th gives day 8, a Monday, whose week begins
                // on the 7th.
                day++;
                int firstDay = shownWeek.getFirstDayOfWeek();
                firstWeekStart.set(Calendar.YEAR, year);
                firstWeekStart.set(Calendar.MONTH, month);
                firstWeekStart.set(Calendar.DATE, day);
                // Reading a field makes the calendar recompute before the day of week is set
                day = firstWeekStart.get(Calendar.DAY_OF_MONTH);
                // DAY_OF_WEEK selects that weekday within the week of the recomputed date, here
                // the first day.
                firstWeekStart.set(Calendar.DAY_OF_WEEK, firstDay);
                firstWeekStart.set(Calendar.HOUR_OF_DAY, 0);
                firstWeekStart.set(Calendar.MINUTE, 0);
                firstWeekStart.set(Calendar.SECOND, 0);
                firstWeekStart.set(Calendar.MILLISECOND, 0);
                // Also written to the activity, so rangeStart and rangeEnd describe the last week
                // loaded.
                long weekRangeStart = firstWeekStart.getTimeInMillis();
                outer.rangeStart = weekRangeStart;
                // One WEEK_OF_YEAR later is seven days on; the query lists the instances
                // overlapping the shown week.
                firstWeekStart.add(Calendar.WEEK_OF_YEAR, 1);
                long weekRangeEnd = firstWeekStart.getTimeInMillis();
                outer.rangeEnd = weekRangeEnd;
                // Reused for each row to split begin and end into hour, minute and weekday in the
                // default time zone.
                Calendar calendar = Calendar.getInstance();
                // Queries go through the activity's resolver and need the calendar read permission
                // that onCreate checks.
                ContentResolver cr = outer.getContentResolver();

                // Show-all mode clears the shared filter fields before the query, so this and
                // later queries run unfiltered until init() rebuilds them.
                if (outer.showAllCalendars == 1) {
                    outer.selectionArgs = null;
                    outer.selection = null;
                }

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, weekRangeStart);
                ContentUris.appendId(builder, weekRangeEnd);

                // Projection from the shared list, in the order the fixed indexes below expect.
                String[] columnArray = new String[projectionColumns.size()];
                String[] projection = projectionColumns.toArray(columnArray);

                // Sorted by begin, so events are placed in start order and any buttons a new one
                // may overlap are already recorded when createEventButton checks them.
                Cursor cursor = cr.query(builder.build(), projection, outer.selection, outer.selectionArgs, "begin");
                if (cursor != null) {
                    // An empty result skips the loop and leaves loadedEvents empty, which
                    // onPostExecute draws as no buttons and a count of 0.
                    if (cursor.moveToFirst()) {
                        do {
                            Long eventID;
                            Long begin;
                            Long end;
                            String description;
                            String title;
                            String color;

                /* Retrieve data from the columns specified in "projectionColumns" */

                            eventID = cursor.getLong(0);

                            // Index 1 is begin and 4 is end, both epoch millis; 3 is description,
                            // 2 title and 8 the display color, following the order set in
                            // onCreate.
                            begin = cursor.getLong(1);

                            end = cursor.getLong(4);
                            description = cursor.getString(3);
                            title = cursor.getString(2);
                            color = cursor.getString(8);

                            if (begin != null) {

                                // Clamping to the week start puts an instance that began the week
                                // before at 0:00 of the first column: a Saturday 22:00 to Sunday
                                // 2:00 event in a Sunday-first week is drawn from 0:00 to 2:00 on
                                // Sunday.
                                calendar.setTimeInMillis(Math.max(begin, weekRangeStart));
                                int startHour = calendar.get(Calendar.HOUR_OF_DAY);
                                int startMin = calendar.get(Calendar.MINUTE);
                                // startDay is Calendar.DAY_OF_WEEK of the clamped start, 1 for
                                // Sunday to 7 for Saturday; onPostExecute turns it into a column.
                                int startDay = calendar.get(Calendar.DAY_OF_WEEK);

                                // computeTop converts the start into a px offset from the top of
                                // the column.
                                int eventTop = computeTop(startHour, startMin);
                                // end is not clamped; only its time of day and weekday are used
                                // below.
                                calendar.setTimeInMillis(end);
                                int endHour = calendar.get(Calendar.HOUR_OF_DAY);
                                int endMin = calendar.get(Calendar.MINUTE);
                                int endDay = calendar.get(Calendar.DAY_OF_WEEK);
                                // diff is nonzero whenever the end falls on another weekday,
                                // including an end at exactly midnight and a Saturday to Sunday
                                // wrap where it is negative: a 23:00 to 0:00 event is cut to 23:59
                                // and drawn 137 dp tall.
                                int diff = endDay - startDay;
                                // Events ending on another day are cut at the end of their first day
                                if (diff != 0) {
                                    // Example: 22:00 Monday to 1:00 Tuesday is drawn from 22:00 to
                                    // 23:59, which computeHeight turns into 140 + 137 = 277 dp;
                                    // the part after midnight gets no button of its own.
                                    endHour = 23;
                                    endMin = 59;
                                }

                                // Height in px at 140 dp per hour, scaled by the screen density.
                                int eventHeight = computeHeight(startHour, startMin, endHour, endMin);

                                // Null title and description become empty so the length check and
                                // concatenation below work on strings.
                                if (title == null) {
                                    title = "";
                                }

                                if (description == null) {
                                    description = "";
                                }

                                // Titles longer than 16 characters keep their first 16; the
                                // description is not shortened.
                                if (title.length() > 16) {
                                    title = title.substring(0, 16);
                                }

                                String buttonText;

                                // Label lines: title, then start and end as HH:mm, then the
                                // description when there is one. The times use the unclamped begin
                                // and end, so a clamped or cut event still shows its real times.
                                if (description.equals("")) {
                                    buttonText = title + "\n" + formatTime(begin, "HH:mm") + " - " + formatTime(end, "HH:mm");
                                } else {
                                    buttonText = title + "\n" + formatTime(begin, "HH:mm") + " - " + formatTime(end, "HH:mm") + "\n" + description;
                                }

                                // A null color gets a fixed default encoded as a decimal int
                                // string like the provider's values, because createEventButton
                                // reads it back with Integer.parseInt.
                                if (color == null) {
                                    color = String.valueOf(Color.parseColor("#A4BDfC"));
                                }
                                // Only layout data is kept here; the buttons are created on the UI
                                // thread in onPostExecute.
                                loadedEvents.add(newWeekEvent(Integer.toString(startDay), eventID, buttonText, eventTop, eventHeight, color));
                            }
                        } while (cursor.moveToNext());
                    }
                    // Closed after the last row has been read.
                    cursor.close();
                }

            }  //Try

            catch (Exception exc) {
                // The exception is kept for onPostExecute, which shows it on the UI thread; the
                // partial list is not drawn because result turns false.
                this.error = exc;
                result = false;
            }

            // true when the whole query ran without an exception.
            return result;
        }

        /**
         * Code to be invoked on the UI thread when the background task completes.
         * @param results     Whether the background work succeeded.
         */
        protected void onPostExecute(Boolean results) {

            // The dialog needs a live activity window, so it is skipped when the activity is gone
            // or finishing; the toast is shown either way.
            if (error != null) {
                if ((activityRef.get() != null) && !activityRef.get().isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder
                            builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    // The error dialog has a single OK button that only closes it.
                    builder.setTitle("Error");
                    builder.setMessage(error.toString());
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        /**Handle the user's response.
                         * @param  dialog The dialog.
                         * @param  id The button clicked.
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //Nothing to do for this dialog
                        }
                    });
                    // Create the dialog and show it
                    builder.create().show();
                }

                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }

            // Results are drawn only when the load succeeded and its week is still the shown week.
            // After two quick Next taps the first task finds its shownWeek one week behind
            // weekStart and leaves the screen to the second.
            if (results && shownWeek.getTimeInMillis() == outer.weekStart.getTimeInMillis()) {
                try {
                    // The activity adopts this task's list, so list position i matches view id
                    // 1000 + i for the click lookup.
                    outer.weekEvents = loadedEvents;
                    // Clearing here also removes buttons another load drew for the same week, so
                    // each load redraws the whole week from its own list.
                    outer.clearEventButtons();
                    int totalRecords = outer.weekEvents.size();
                    // With no events nothing is drawn; the subtitle below still shows 0.
                    if (totalRecords != 0) {
                        // Columns are screen positions, so the mapping from DAY_OF_WEEK to a
                        // column depends on the locale's first day. Only Sunday, Monday and
                        // Saturday are handled; with another first day no buttons are added,
                        // though the subtitle still shows the count.
                        if (outer.weekStart.getFirstDayOfWeek() == Calendar.SUNDAY) {
                            for (int i = 0; i < outer.weekEvents.size(); i++) {
                                WeekEvent eventEntity = outer.weekEvents.get(i);
                                // Sunday first: DAY_OF_WEEK 1 to 7 fill the first to seventh
                                // column, and the same number is the column tag passed to
                                // createEventButton.
                                switch (Integer.parseInt(eventEntity.dayOfWeek)) {
                                    case 1: {
                                        AppointmentSlot newLayoutEntry;
                                        // 1000 + i gives each button an id unique within this
                                        // load; tag 1 groups it with the other first-column
                                        // buttons for the overlap check.
                                        outer.sundayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 1));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(1, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 2: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.mondayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 2));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(2, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 3: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.tuesdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 3));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(3, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 4: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.wednesdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 4));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(4, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 5: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.thursdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 5));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(5, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 6: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.fridayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 6));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(6, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 7: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.saturdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 7));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(7, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }
                                }
                            }
                        }

                        // Monday first: Monday (2) fills the first column and Sunday (1) the last.
                        // The tags are 0 to 6 here instead of 1 to 7, which suffices because
                        // createEventButton only compares tags for equality.
                        if (outer.weekStart.getFirstDayOfWeek() == Calendar.MONDAY) {
                            for (int i = 0; i < outer.weekEvents.size(); i++) {
                                WeekEvent eventEntity = outer.weekEvents.get(i);
                                switch (Integer.parseInt(eventEntity.dayOfWeek)) {
                                    case 1: {
                                        AppointmentSlot newLayoutEntry;
                                        // Sunday is the seventh column of a Monday-first week, tag
                                        // 6.
                                        outer.saturdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 6));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(6, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 2: {
                                        AppointmentSlot newLayoutEntry;
                                        // Monday opens the week in the first column, tag 0.
                                        outer.sundayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 0));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(0, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 3: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.mondayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 1));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(1, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 4: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.tuesdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 2));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(2, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 5: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.wednesdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 3));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(3, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 6: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.thursdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 4));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(4, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 7: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.fridayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 5));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(5, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }
                                }
                            }
                        }

                        // Saturday first: Saturday (7) fills the first column, Sunday (1) the
                        // second and so on to Friday (6) in the last. The tags are rotated, 2 for
                        // the first column through 1 for the last, but each column still has one
                        // distinct tag.
                        if (outer.weekStart.getFirstDayOfWeek() == Calendar.SATURDAY) {
                            for (int i = 0; i < outer.weekEvents.size(); i++) {
                                WeekEvent eventEntity = outer.weekEvents.get(i);
                                switch (Integer.parseInt(eventEntity.dayOfWeek)) {
                                    case 1: {
                                        AppointmentSlot newLayoutEntry;
                                        // Sunday is the second column of a Saturday-first week,
                                        // tag 3.
                                        outer.mondayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 3));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(3, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 2: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.tuesdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 4));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(4, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 3: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.wednesdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 5));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(5, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 4: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.thursdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 6));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(6, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 5: {
                                        AppointmentSlot newLayoutEntry;
                                        outer.fridayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 7));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(7, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 6: {
                                        AppointmentSlot newLayoutEntry;
                                        // Friday, DAY_OF_WEEK 6, is the last column, tag 1.
                                        outer.saturdayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 1));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(1, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }

                                    case 7: {
                                        AppointmentSlot newLayoutEntry;
                                        // Saturday, DAY_OF_WEEK 7, opens the week in the first
                                        // column, tag 2.
                                        outer.sundayLayout.addView(outer.createEventButton(eventEntity.height,
                                                eventEntity.top, eventEntity.text, eventEntity.eventId,
                                                1000 + i, eventEntity.color, 2));
                                        newLayoutEntry = Appointments30Activity.newLayoutEntry(2, 1000 + i);
                                        layoutEntries.add(newLayoutEntry);
                                        break;
                                    }
                                }
                            }
                        }  //if

                    }

                    //
                    // Show the record count as the subtitle
                    //
                    try {

                        // The subtitle shows totalRecords, every loaded instance including any
                        // left out by the first-day mapping; a null action bar throws, which the
                        // empty catch ignores.
                        outer.getSupportActionBar().setSubtitle(String.valueOf(totalRecords) + " " + outer.getString(R.string.records));

                    } catch (Exception ignore) {}

                }  //try

                catch (Exception exc) {
                    // A failure while drawing, such as a color string Integer.parseInt cannot
                    // read, becomes a toast; buttons added before it stay on screen.
                    Toast.makeText(context, exc.toString(), Toast.LENGTH_LONG).show();
                }
            }

            // Dismiss the progress dialog
            if (progressDialog.isShowing())
            {
                // Dismissed on every path, stale and failed loads included.
                progressDialog.dismiss();
            }

        }  //Post Execute method
    }

    /**
     * Searches the calendar for events whose title matches the selected patient
     * and lists them in a dialog.
     */
    public class SearchEventsTask extends AsyncTask<String, Void, Boolean> {
        final Appointments30Activity outer;  //For Toast functionality
        private final WeakReference<Appointments30Activity> activityRef;   //Handle Modal Dialog
        private ProgressDialog progressDialog;
        /**
         * eventIds and eventBegins run parallel to the adapter rows: row n of the result dialog is
         * the instance with eventIds.get(n) and eventBegins.get(n).
         */
        private ArrayList<Long> eventIds = new ArrayList<Long>();
        private ArrayList<Long> eventBegins = new ArrayList<Long>();
        private Context context;
        private Exception error;
        /**
         * Rows of the result dialog, one formatted line per instance, or a single notice row when
         * nothing matched.
         */
        private ArrayAdapter<String> adapter;
        /**
         * The term as received, repeated in each row and in the notice.
         */
        private String mSearchTerm = "";
        /**
         * Text of all rows joined by newlines; it is only checked for being empty.
         */
        private String mSearchResults = "";
        /**
         * Number of matching instances; the notice shows it, and it is 0 whenever the notice
         * appears.
         */
        private int recordCount = 0;

        /**
         * Constructor method
         *
         * @param activity  The activity that instantiated this inner class
         */
        public SearchEventsTask(Appointments30Activity activity) {
            super();
            outer = Appointments30Activity.this;  //For Toast functionality

            // Save references to the parent activity
            this.activityRef = new WeakReference<>(activity);
            this.context = Appointments30Activity.this;
            this.progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
            // Each row uses the platform one-line list item layout.
            this.adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);

        }

        //Initialization
        protected void onPreExecute()
        {
            // Runs on the UI thread before the search; onPostExecute dismisses the dialog.
            progressDialog.setMessage(outer.getString(R.string.please_wait));
            progressDialog.show();
        }

        /**
         * Query the calendar on a background thread for events whose title matches the search term.
         *
         * @param searchTerms     The search term, the first argument only.
         * @return Boolean  Success or failure
         */
        @Override
        protected Boolean doInBackground(String... searchTerms) {

            boolean result = true;  //Successful completion indicator

            long begin = 0l;
            long next_year = 0;

            try {

                //
                // Search from about one year ago to about one year ahead
                //
                Calendar dateCalendar = Calendar.getInstance();
                // 366 days back and then 732 forward from there gives a window from about a year
                // before today to about a year after, at the current clock time.
                dateCalendar.add(Calendar.DAY_OF_YEAR, -366);
                begin = dateCalendar.getTimeInMillis();

                dateCalendar.add(Calendar.DAY_OF_YEAR, 732);
                next_year = dateCalendar.getTimeInMillis();

                ContentResolver cr = outer.getContentResolver();

                // Only the first argument is read; queryPatientsClick passes the chosen patient's
                // name.
                mSearchTerm = searchTerms[0]; // Search term argument

                // LIKE with the term unchanged: no % is added, so a title matches only as a whole
                // rather than as a substring, and any % or _ inside the name act as wildcards.
                String selection  = "title LIKE ?";

                String[] selectionArgs = new String[] {mSearchTerm};

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, begin);
                ContentUris.appendId(builder, next_year);

                String[] columnArray = new String[projectionColumns.size()];
                String[] projection = projectionColumns.toArray(columnArray);

                // Sorted by begin, so the rows run from the oldest instance to the newest.
                Cursor calendarEventsCursor = cr.query(builder.build(), projection, selection, selectionArgs, "begin");

                try {
                    // A null cursor leaves the lists empty, and onPostExecute then shows the
                    // notice row.
                    if (calendarEventsCursor != null) {
                        if (calendarEventsCursor.moveToFirst()) {
                            do {
                                Long eventID = 0l;
                                Long startDate = 0l;

                                eventID = calendarEventsCursor.getLong(0);

                                startDate = calendarEventsCursor.getLong(1);

                                if (startDate != null) {
                                    // Row text: the term, the weekday name, the date as MMM dd,
                                    // yyyy and the time as HH:mm, separated by spaces; the
                                    // patterns use the default locale.
                                    String history = mSearchTerm + " " + formatTime(startDate, "EEEE") + " " + formatTime(startDate, "MMM dd, yyyy") + " " + formatTime(startDate, "HH:mm");
                                    recordCount += 1;
                                    mSearchResults += history + "\n";
                                    // Id and begin are added at the same point as the row, keeping
                                    // the three lists aligned by index.
                                    eventIds.add(eventID);
                                    eventBegins.add(startDate);
                                    adapter.add(history);
                                }
                            } while (calendarEventsCursor.moveToNext());
                        }

                        calendarEventsCursor.close();
                    }

                    // Replaced only when no row was found.
                    if (mSearchResults.equals("")) {
                        mSearchResults = outer.getString(R.string.empty);
                    }

                }  //try

                catch (Exception exc) {
                    // Errors while reading rows are caught here; the outer catch covers setting up
                    // the range and the query.
                    this.error = exc;
                    result = false;
                }


            }  //try

            catch (Exception exc) {
                this.error = exc;
                result = false;
            }

            return result;

        } //doInBackground method

        protected void onPostExecute(Boolean results) {

            if (error != null) {
                if ((activityRef.get() != null) && !activityRef.get().isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder
                            builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage(error.toString());
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        /**Handle the user's response.
                         * @param  dialog The dialog.
                         * @param  id The button clicked.
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //Nothing to do for this dialog
                        }
                    });
                    // Create the dialog and show it
                    builder.create().show();
                }

                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }

            // Results are shown only for a successful search with a live activity; a failure
            // leaves just the error dialog and toast.
            if (results && activityRef.get() != null && !activityRef.get().isFinishing()) {

                //
                // Complete the adapter
                //
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                // Cancelable, so Back or a tap outside closes the list without opening an event.
                builder.setCancelable(true);

                //
                // Range shown when nothing was found
                //
                Calendar dateCalendar = Calendar.getInstance();
                // The same offsets as the query, computed again for the text of the no-result
                // notice.
                dateCalendar.add(Calendar.DAY_OF_YEAR, -366);
                long begin = dateCalendar.getTimeInMillis();

                dateCalendar.add(Calendar.DAY_OF_YEAR, 732);
                long next_year = dateCalendar.getTimeInMillis();

                // With no matches a single notice row is added with the term, the searched range
                // and a count of 0; eventIds stays empty, so tapping it only closes the dialog.
                if (adapter != null && adapter.getCount() == 0) {
                    // No records found
                    adapter.add(mSearchTerm + "\n" + outer.getString(R.string.empty) + "\n" +
                            formatTime(begin, "MMM dd, yyyy") + " - " + formatTime(next_year, "MMM dd, yyyy") + ":\n" +
                            String.valueOf(recordCount) + " " + outer.getString(R.string.records));
                }

                // which is the tapped row's position and indexes eventIds and eventBegins
                // directly.
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Skips the lookup for the notice row, which has no event behind it.
                        if (eventIds != null && eventIds.size() > 0) {

                            Long retrievedBegin = 0L;
                            Long retrievedEnd = 0L;
                            String retrievedTitle = null;
                            String retrievedDescription = null;
                            String colorKey = "1"; // Default color
                            String retrievedColor = String.valueOf(Color.parseColor("#ACACAA"));
                            String retrievedHasAlarm = null;

                            // The id is sent as a string, the form the edit dialog reads for
                            // eventID.
                            String searchLocation = String.valueOf(eventIds.get(which));
                            // The chosen instance's start picks the right occurrence below when
                            // the event recurs.
                            long chosenBegin = eventBegins.get(which);

                            //
                            // Event details query
                            //
                            ContentResolver cr = getContentResolver();

                            // Search the event calendar for that event using a date range
                            String selection = "event_id = ?";
                            String[] selectionArgs = new String[]{searchLocation};

                            // Specify the date range you want to search for recurring
                            // event instances
                            Calendar beginTime = Calendar.getInstance();
                            int year = beginTime.get(Calendar.YEAR);

                            // Same wide range as the week click listener: from 1 January 2013 to 1
                            // January ten years after the current year, at the current clock time.
                            beginTime.set(2013, 0, 1);
                            long rangeStart = beginTime.getTimeInMillis();

                            beginTime.set(year + 10, 0, 1);
                            long rangeEnd = beginTime.getTimeInMillis();

                            // Construct the query with the desired date range.
                            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                            ContentUris.appendId(builder, rangeStart);
                            ContentUris.appendId(builder, rangeEnd);

                            String[] columnArray = new String[projectionColumns.size()];
                            String[] projection = projectionColumns.toArray(columnArray);

                            // No sort order here, because the loop looks for an exact start rather
                            // than the first instance after a point.
                            Cursor cursor = cr.query(builder.build(), projection, selection,
                                    selectionArgs, null);

                            // Rows are read until one starts at chosenBegin; if none does, the
                            // last row's values are used.
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                /*long*/
                                        retrievedBegin = cursor.getLong(1);
                                /*long*/
                                        retrievedEnd = cursor.getLong(4);
                                /*String*/
                                        retrievedDescription = cursor.getString(3);
                                /*String*/
                                        retrievedTitle = cursor.getString(2);
                                /*String*/
                                        retrievedHasAlarm = cursor.getString(6);
                                /*String*/
                                        colorKey = cursor.getString(9);
                                /*String*/
                                        retrievedColor = cursor.getString(8);
                                    } while (retrievedBegin != chosenBegin && cursor.moveToNext());
                                }
                                cursor.close();
                            }

                            // Same null handling as the week click listener, so both routes fill
                            // the dialog alike.
                            if (retrievedDescription == null) {
                                retrievedDescription = "";
                            }

                            if (retrievedTitle == null) {
                                retrievedTitle = "";
                            }

                            if (retrievedHasAlarm == null) {
                                retrievedHasAlarm = "";
                            }

                            //
                            // Call the event details dialog with the data retrieved
                            //
                            FragmentManager fm =
                                    outer.getSupportFragmentManager();
                            // Shown through the activity's fragment manager; the list dialog is
                            // dismissed right after.
                            EditAppointmentDialog eventDetailsDialog = new EditAppointmentDialog();
                            Bundle eventArgs = new Bundle();
                            // The Bundle matches the one built by eventClickListener key for key,
                            // so the edit dialog receives the same data from either route.
                            eventArgs.putString("eventID", searchLocation);
                            eventArgs.putString("description", retrievedDescription);
                            eventArgs.putString("title", retrievedTitle);
                            eventArgs.putLong("begin", retrievedBegin);
                            eventArgs.putLong("end", retrievedEnd);
                            eventArgs.putString("has_alarm", retrievedHasAlarm);

                            // Identify the parent activity so the dialog may switch between activities on "Delete"
                            eventArgs.putString("parentActivity","Appointments30Activity");
                            if (colorKey != null) {
                                eventArgs.putString("colorKey", colorKey);
                            } else {
                                eventArgs.putString("colorKey", "1");
                            }

                            if (retrievedColor != null) {
                                eventArgs.putString("color", retrievedColor);
                            } else {
                                eventArgs.putString("color",
                                        String.valueOf(Color.parseColor("#A4BDfC")));
                            }

                            eventDetailsDialog.setArguments(eventArgs);
                            eventDetailsDialog.show(fm,
                                    "dialog");

                        }  //if eventIds not empty

                        // The list dialog closes after every tap, the notice row included.
                        dialog.dismiss();

                    }
                });

                // show() builds and displays the list dialog in one call.
                builder.show();

            }  //if results

            // Dismiss the progress dialog
            if (progressDialog.isShowing())
            {
                // Dismissed on every path.
                progressDialog.dismiss();
            }

        }  //Post Execute
    } //SearchTask


    /**
     * Deletes the events of the given date range from the system calendar(s) in a background task.
     */
    public class DeleteEventsTask extends AsyncTask<Long, Void, Boolean> {
        final Appointments30Activity outer;  //For Toast functionality
        /**
         * Sum of the counts deleteOccurrence returns per instance, shown after a successful run.
         */
        int deletedCount = 0;
        private final WeakReference<Appointments30Activity> activityRef;
        private ProgressDialog progressDialog;
        private Context context;
        private Exception error;

        /**
         * Constructor method
         * @param activity  The activity that instantiated this inner class
         */
        public DeleteEventsTask(Appointments30Activity activity) {
            super();
            outer = Appointments30Activity.this;  //For Toast functionality
            this.activityRef = new WeakReference<>(activity);
            this.context = Appointments30Activity.this;
            this.progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage(outer.getString(R.string.please_wait));
            progressDialog.show();
        } //onPreExecute Method

        /**
         * Delete the events of the range from the calendar on a background thread.
         *
         * @param searchTerms   The begin and end dates for the search range.
         * @return Boolean      Success or failure
         */
        @Override
        protected Boolean doInBackground(Long ... searchTerms) {
            boolean result = true;  //Successful completion indicator

            // Index 0 is the range start and 1 the end, in epoch millis, in the order deleteEvents
            // packs them; an array with fewer than two values throws here, outside the try.
            long begin = searchTerms[0];
            long end = searchTerms[1];

            try {

                ContentResolver cr = outer.getContentResolver();

                // As in the week load, show-all mode clears the shared filter, so every calendar's
                // instances in the range are deleted and later queries stay unfiltered until
                // init().
                if (outer.showAllCalendars == 1) {
                    outer.selectionArgs = null;
                    outer.selection = null;
                }

                // Instances overlapping the range are listed first; each row supplies an event id
                // and that instance's start.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, begin);
                ContentUris.appendId(builder, end);

                //
                // Delete the event details results
                //
                String[] columnArray = new String[projectionColumns.size()];
                String[] projection = projectionColumns.toArray(columnArray);
                // Sort before deleting
                Cursor calendarEventsCursor;
                // Uses the shared location filter, the same one the week load applies, so the rows
                // match what the week view lists for the range.
                calendarEventsCursor = cr.query(builder.build(), projection, outer.selection, outer.selectionArgs,
                        "begin");

                try {

                    // A null or empty cursor deletes nothing and reports a count of 0.
                    if (calendarEventsCursor != null) {
                        if (calendarEventsCursor.moveToFirst()) {
                            do {
                                /*Long*/
                                long eventID = calendarEventsCursor.getLong(0);
                                // A recurring event appears once per instance. Each of its
                                // instances in the range is cancelled, so the rest of the series
                                // stays. deletedCount is the sum of what the provider reports.
                                deletedCount += DateRangeDialogFragment.deleteOccurrence(cr, eventID, calendarEventsCursor.getLong(1));

                            } while (calendarEventsCursor.moveToNext());
                        }

                        calendarEventsCursor.close();
                    }

                }  //try

                catch (Exception exc) {
                    // Also closed here when an exception interrupts the loop.
                    if (calendarEventsCursor != null) calendarEventsCursor.close();
                    this.error = exc;
                    result = false;
                }

            }  //try

            catch (Exception exc) {
                this.error = exc;
                result = false;
            }

            // false when either catch ran; onPostExecute then skips the count and the reload.
            return result;

        }

        /**
         * Code to be invoked on the UI thread when the background task completes.
         * @param results     Whether the background work succeeded.
         */
        protected void onPostExecute(Boolean results) {

            if (error != null) {
                if ((activityRef.get() != null) && !activityRef.get().isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder
                            builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage(error.toString());
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        /**Handle the user's response.
                         * @param  dialog The dialog.
                         * @param  id The button clicked.
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //Nothing to do for this dialog
                        }
                    });
                    // Create the dialog and show it
                    builder.create().show();
                }

                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }

            if (results) {
                // The count is shown only when no exception occurred; then the week is reloaded.
                Toast.makeText(context,
                        context.getString(R.string.deleted_appointments) + ": " +
                                Integer.toString(deletedCount),
                        Toast.LENGTH_LONG).show();
                // showWeek with the current weekStart reloads the shown week, clearing
                // selectedDateMillis and redrawing without the cancelled instances.
                showWeek(weekStart);
            }


            // Dismiss the progress dialog
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

        }  //Post Execute method
    }  //DeleteEventsTask

    //
    // Standard overrides
    //
    /**
     * Create the options menu on the toolbar; see res/menu/activity_new_appointments.xml
     *
     * @param menu The options menu to fill.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu for this screen; returning true shows it.
        getMenuInflater().inflate(R.menu.activity_new_appointments, menu);
        return true;
    }

    /**
     * Handle menu options selection from the toolbar.
     *
     * @param item The selected menu item pointing to the user's current options choice.
     * @return Boolean  Success or failure
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True for every item handled here; only the default branch returns the superclass's
        // answer.
        boolean result = true;

        // Handle item selection
        switch (item.getItemId()) {

            //
            // activity_new_appointments options menu
            //
            case R.id.appointments_action_help: {
                //
                // Display instructions
                //
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                // The help text appears in a plain message dialog with no buttons; Back or a tap
                // outside closes it.
                builder.setMessage(R.string.help_appointments);
                builder.show();
                break;
            }

            case R.id.appointments_action_sync_instructions: {
                // Opens the sync instructions video link with ACTION_VIEW in whichever app handles
                // it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/7toxNfrIvHk")));
                break;
            }

            case R.id.action_show_this_week: {
                // null makes showWeek return to the current week.
                showWeek(null);
                break;
            }

            case R.id.action_show_all_events: {
                String Message;

                // Flips between filtered and unfiltered; init() then rebuilds the location filter,
                // and the load clears it again when the flag is 1.
                if (showAllCalendars == 0) {

                    showAllCalendars = 1;
                    Message = "All calendar events.";

                } else {

                    showAllCalendars = 0;
                    Message = "Only Folda events.";

                }  //if

                // Announces the new mode before the reload.
                Toast.makeText(this, Message, Toast.LENGTH_LONG).show();
                init();
                break;
            }

            case R.id.action_operatory_1:
                // Writes the preference init() reads; apply updates the in-memory value at once,
                // so the init() right after sees the new operatory.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "1")
                        .apply();

                init();
                break;

            case R.id.action_operatory_2:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "2")
                        .apply();

                init();
                break;

            case R.id.action_operatory_3:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "3")
                        .apply();

                init();
                break;

            case R.id.action_operatory_4:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "4")
                        .apply();

                init();
                break;

            case R.id.action_operatory_all:
                // An empty operatory makes init() fall back to all operatories.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "")
                        .apply();

                init();
                break;

            case R.id.action_show_list:
                //
                // Store the preference to repeat in the appropriate activity
                //
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("appointmentsActivity", "AppointmentsListActivity")
                        .apply();

                //
                // Switch to list style appointments screen
                //
                startActivity(new Intent(this, AppointmentsListActivity.class));
                // Finishing after starting the list screen keeps this screen from staying below
                // it.
                this.finish();
                break;

            case R.id.action_20: {
                //
                // Store the preference to repeat in the appropriate activity
                //
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("appointmentsActivity", "Appointments20Activity")
                        .apply();

                //
                // Switch to the 20 minute appointments screen
                //
                startActivity(new Intent(this, Appointments20Activity.class));
                // Same as the list switch: the choice is stored and this screen is closed after
                // the 20 minute screen is started.
                this.finish();
                break;
            }

            case R.id.action_30: {
                //
                // Store the preference to repeat in the appropriate activity
                //
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("appointmentsActivity", "Appointments30Activity")
                        .apply();

                // Already on this screen, so only the preference is stored and no activity is
                // started.
                break;
            }

            case R.id.action_60: {
                //
                // Store the preference to repeat in the appropriate activity
                //
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("appointmentsActivity", "Appointments60Activity")
                        .apply();

                //
                // Switch to the 60 minute appointments screen
                //
                startActivity(new Intent(this, Appointments60Activity.class));
                // Same pattern for the 60 minute screen.
                this.finish();
                break;
            }

            case R.id.action_delete_multiple_events: {
                //
                // Call the delete multiple events dialog
                //
                FragmentManager fm = getSupportFragmentManager();
                DateRangeDialogFragment deleteDates = new DateRangeDialogFragment();
                // Shown with the shared tag "dialog".
                deleteDates.show(fm,
                        "dialog");
                break;
            }

            default:
                // Any other item is left to the superclass and its answer returned.
                result = super.onOptionsItemSelected(item);

        }

        return result;

    }  //onOptionsItemSelected

    /**
     * Return the user's e-mail address stored in the shared preferences.
     *
     * @return String   The stored e-mail address
     */
    private String getStoredUserEmail() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Empty when no email is stored; onCreate compares it to choose the Firestore source.
        return sharedPreferences.getString("useremail", "");
    }

    /**
     * Return the user id stored in the shared preferences.
     *
     * @return String   The stored user id
     */
    private String getStoredUserId() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Empty when no id is stored; queryPatientsClick builds the Firestore collection path from
        // it.
        return sharedPreferences.getString("userid", "");
    }

    /**
     * If the phone's systems back button was pressed, close the Activity.
     *
     * @param keyCode   The code (integer) that identifies the back button
     * @param event     An keyDown object to be returned to the superclass
     * @return Boolean  Passes the event up to the superclass, the Android system
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // finish() is called on Back and the event still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {    //Back button pressed
            this.finish();
        }

        return super.onKeyDown(keyCode, event);

    }  //Procedure override

    /**
     * Format the timestamp parameter with the given pattern.
     * @param timeInMilliseconds Time in milliseconds
     * @param dateFormat    The format for the data (string)
     * @return String   The formatted timestamp
     */
    public String formatTime(long timeInMilliseconds, String dateFormat) {
        // A new formatter per call in the default locale and time zone; e.g. HH:mm formats a
        // quarter past nine in the evening as 21:15.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMilliseconds);

        // getTime turns the calendar into a Date for the formatter.
        return formatter.format(calendar.getTime());
    }

    /**
     * Compute the height of button in px based on its start and end times.
     * @param startHour The opening time for an event
     * @param startMin  The opening minute for an event
     * @param endHour   The closing time for an event
     * @param endMin    The closing minute for an event
     * @return Int   Height for button
     */
    public int computeHeight(int startHour, int startMin, int endHour, int endMin) {
        // Screen density converts the dp sizes below to px.
        float scale = getResources().getDisplayMetrics().density;
        int minHeight = 70;
        int hDif = endHour - startHour;
        // An hour is 140 dp, twice minHeight, so a half hour square is 70 dp. The minute terms use
        // integer division: 9:15 to 10:00 gives 140 - 15*140/60 + 0 = 140 - 35 = 105 dp, or 210 px
        // at density 2.
        float dHeight = (float) (hDif * minHeight * 2 - startMin * minHeight * 2 / 60  + endMin * minHeight * 2 / 60);

        return Math.round(dHeight * scale);
    }

    /**
     * Compute the top position of the button in px based on its start.
     * @param hour The opening time for an event
     * @param min  The opening minute for an event
     * @return Int   Top position for the event button
     */
    public int computeTop(int hour, int min) {
        float scale = getResources().getDisplayMetrics().density;
        int minHeight = 70;
        // Hours lie 140 dp apart with a 1 px offset, and minutes add 70 dp per 30. Example at
        // density 2: 8:30 gives 8*2*140 + 1 + 2*30*70/30 = 2241 + 140 = 2381 px.
        float dTop = (float) (hour * scale * minHeight * 2 + 1) + (scale * min * minHeight / 30);

        // Rounded to whole px for the layout margin.
        return Math.round(dTop);
    }

    //
    // Create event button
    //
    public Button createEventButton(int height, int top, String title, long eventID, int viewId, String color, int tmpDay) {
        // Builds the button for one event and records it. overLapIndex counts earlier buttons in
        // the same column that share its top or bottom, contain it or sit inside it, and decides
        // how far right the button moves; find is also set by a partial overlap and only changes
        // the color.
        int overLapIndex = 0;
        boolean find = false;

        // Look for events of the same day that overlap the new one
        for (int e = 0; e < eventEntries.size(); e++) {
            AppointmentSlot entity = eventEntries.get(e);
            int buttonHeight = entity.height;
            int buttonTop = entity.top;
            // Only records with the same column tag are compared; the tags come from
            // onPostExecute.
            if (tmpDay == entity.day) {
                // Equal tops go to the else branch, which always shifts and shades.
                if (top != buttonTop) {
                    // Example: an existing button at top 100 with height 200 and a new one at top
                    // 150 with height 50 ends at 200 < 300, so it sits inside and is shifted.
                    if (top + height == buttonTop + buttonHeight ||
                            (top > buttonTop && top + height < buttonTop + buttonHeight) ||
                            (top < buttonTop && top + height > buttonTop + buttonHeight)) {
                        overLapIndex += 1;
                        find = true;
                    } else if ((top < buttonTop && top + height > buttonTop &&
                            top + height < buttonTop + buttonHeight) ||
                            (top > buttonTop && top + height > buttonTop + buttonHeight && top < buttonTop + buttonHeight)) {
                        // Partial overlap, e.g. existing 100 to 300 and new 250 to 400: shaded but
                        // not shifted.
                        find = true;
                    }
                } else {
                    // Equal tops always shift the new button and shade it.
                    overLapIndex += 1;
                    find = true;
                }
            }
        }

        // Full column width and the computed height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        // 1 px left and top offsets separate a button from the grid; the right margin is 2 px.
        layoutParams.setMargins(1, top + 1, 2, 0);

        // Every column uses saturdayLayout's width for the shift; getWidth is 0 until that view
        // has been laid out, and the shift is then 0.
        int wdth = saturdayLayout.getWidth();

        if (overLapIndex > 0) {
            // Left margin is width * k / (k + 1): in a 300 px column one overlap starts the button
            // at 150 and two at 200, leaving it narrower each time.
            layoutParams.setMargins(wdth * overLapIndex / (overLapIndex + 1),
                    top + 1, 2, 0);
        }

        Button btnTag = new Button(this);
        btnTag.setLayoutParams(layoutParams);
        // color is a decimal int string, so Integer.parseInt restores the ARGB value; a
        // non-numeric string throws here.
        btnTag.setBackgroundColor(Integer.parseInt(color));

        // Overlapping events get a shade of their color
        if (find) {
            int parsedColor = Integer.parseInt(color);
            // Each listed color has a paired shade; a color that is not listed keeps the plain
            // background set above.
            if (parsedColor == Color.parseColor("#A4BDfC")) {
                btnTag.setBackgroundColor(Color.parseColor("#B9Cefd"));
            } else if (parsedColor == Color.parseColor("#7AE7BF")) {
                btnTag.setBackgroundColor(Color.parseColor("#6Ad7af"));
            } else if (parsedColor == Color.parseColor("#DBADFF")) {
                btnTag.setBackgroundColor(Color.parseColor("#eBbDff"));
            } else if (parsedColor == Color.parseColor("#FF887C")) {
                btnTag.setBackgroundColor(Color.parseColor("#FF988c"));
            } else if (parsedColor == Color.parseColor("#FBD75B")) {
                btnTag.setBackgroundColor(Color.parseColor("#ebc74b"));
            } else if (parsedColor == Color.parseColor("#FFB878")) {
                btnTag.setBackgroundColor(Color.parseColor("#FFc989"));
            } else if (parsedColor == Color.parseColor("#46D6DB")) {
                btnTag.setBackgroundColor(Color.parseColor("#56e6cf"));
            } else if (parsedColor == Color.parseColor("#E1E1E1")) {
                btnTag.setBackgroundColor(Color.parseColor("#d1d1d1"));
            } else if (parsedColor == Color.parseColor("#5484ED")) {
                btnTag.setBackgroundColor(Color.parseColor("#6594fe"));
            } else if (parsedColor == Color.parseColor("#51B749")) {
                btnTag.setBackgroundColor(Color.parseColor("#62c860"));
            } else if (parsedColor == Color.parseColor("#DC2127")) {
                btnTag.setBackgroundColor(Color.parseColor("#ed4139"));
            }
        }

        btnTag.setText(title);
        btnTag.setTextSize(10f);
        btnTag.setPadding(0, -3, 0, 0);
        btnTag.setTextColor(Color.parseColor("#FFFFFF"));
        // The view id is how the click listener and clearEventButtons find this button's record.
        btnTag.setId(viewId);
        // Recording the button after the overlap scan keeps it from comparing with itself and lets
        // later buttons of the load compare against it.
        eventEntries.add(newEventEntry(eventID, viewId, height, top, tmpDay));
        // All buttons share eventClickListener, which identifies the event from the view id.
        btnTag.setOnClickListener(eventClickListener);
        return btnTag;
    }

    /**
     * Called when the user clicks a half hour square; opens the Add Appointment dialog
     * for the square's day and time.
     */
    public void squareClicked(final View view) {
        // Changes button color while the user taps it
        view.setBackgroundColor(Color.parseColor("#D8D8D8"));
        // Change the color back shortly after
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posted on the main looper with a 1 ms delay, so the reset runs after this handler
        // returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Change the color back to transparent
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }, 1);

        // A working calendar snapped to the first day at midnight, which each square case moves
        // forward by its column and start time.
        Calendar weekCalendar = Calendar.getInstance();
        // Copies weekStart's time, so changing weekCalendar leaves weekStart alone.
        weekCalendar.setTimeInMillis(weekStart.getTimeInMillis());
        weekCalendar.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        weekCalendar.set(Calendar.HOUR_OF_DAY, 0);
        weekCalendar.set(Calendar.MINUTE, 0);
        weekCalendar.set(Calendar.SECOND, 0);
        weekCalendar.set(Calendar.MILLISECOND, 0);
        int hh;
        int mm;

        // Each square id fixes a column offset of 0 to 6 days and a start from 0:00 to 23:30 in 30
        // minute steps, seven columns of 48 squares.
        switch (view.getId()) {
            // First column: no day offset, only the square's hours and minutes.
            case R.id.square_first_day_0_030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 0;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_030_1: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 0;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1_130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 1;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_130_2: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 1;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_2_230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 2;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_230_3: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 2;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_3_330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 3;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_330_4: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 3;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_4_430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 4;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_430_5: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 4;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_5_530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 5;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_530_6: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 5;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_6_630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 6;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_630_7: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 6;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_7_730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 7;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_730_8: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 7;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Example: the 8:00 square of the first column yields the first day of the shown week
            // at 8:00, 480 minutes after its midnight.
            case R.id.square_first_day_8_830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 8;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_830_9: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 8;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_9_930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 9;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_930_10: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 9;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_10_1030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 10;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1030_11: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 10;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_11_1130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 11;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1130_12: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 11;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Example: in a Monday-first week this square is Monday 12:00, 720 minutes after the
            // first day's midnight.
            case R.id.square_first_day_12_1230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 12;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1230_13: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 12;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_13_1330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 13;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1330_14: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 13;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_14_1430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 14;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1430_15: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 14;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_15_1530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 15;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1530_16: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 15;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_16_1630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 16;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1630_17: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 16;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_17_1730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 17;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1730_18: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 17;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_18_1830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 18;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1830_19: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 18;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_19_1930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 19;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_1930_20: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 19;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_20_2030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 20;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_2030_21: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 20;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_21_2130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 21;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_2130_22: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 21;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_22_2230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 22;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_2230_23: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 22;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_first_day_23_2330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 23;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // The last square of a column starts at 23:30; the next column begins again at 0:00
            // one day later.
            case R.id.square_first_day_2330_24: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 0);
                hh = 23;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Second day
            case R.id.square_second_day_0_030: {
                // Second column: one day after the first day. add rolls over month ends, so a week
                // starting on the 31st puts this column on the 1st of the next month.
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 0;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_030_1: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 0;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1_130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 1;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_130_2: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 1;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_2_230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 2;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_230_3: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 2;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_3_330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 3;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_330_4: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 3;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_4_430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 4;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_430_5: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 4;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_5_530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 5;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_530_6: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 5;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_6_630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 6;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_630_7: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 6;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_7_730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 7;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_730_8: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 7;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_8_830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 8;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_830_9: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 8;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Example: with a Sunday first day this square is Monday 9:00.
            case R.id.square_second_day_9_930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 9;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_930_10: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 9;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_10_1030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 10;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1030_11: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 10;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_11_1130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 11;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1130_12: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 11;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_12_1230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 12;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1230_13: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 12;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_13_1330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 13;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1330_14: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 13;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_14_1430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 14;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1430_15: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 14;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_15_1530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 15;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1530_16: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 15;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_16_1630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 16;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1630_17: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 16;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_17_1730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 17;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1730_18: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 17;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_18_1830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 18;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1830_19: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 18;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_19_1930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 19;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_1930_20: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 19;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_20_2030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 20;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_2030_21: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 20;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_21_2130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 21;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_2130_22: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 21;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_22_2230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 22;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_2230_23: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 22;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_23_2330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 23;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_second_day_2330_24: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 1);
                hh = 23;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Third day
            case R.id.square_third_day_0_030: {
                // Third column: two days after the first day.
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 0;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_030_1: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 0;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1_130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 1;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_130_2: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 1;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_2_230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 2;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_230_3: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 2;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_3_330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 3;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_330_4: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 3;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_4_430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 4;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_430_5: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 4;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_5_530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 5;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_530_6: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 5;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_6_630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 6;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_630_7: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 6;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_7_730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 7;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_730_8: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 7;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_8_830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 8;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_830_9: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 8;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_9_930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 9;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Example: the 9:30 square of the third column is Tuesday 9:30 in a Sunday-first week,
            // or Wednesday 9:30 in a Monday-first week.
            case R.id.square_third_day_930_10: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 9;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_10_1030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 10;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1030_11: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 10;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_11_1130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 11;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1130_12: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 11;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_12_1230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 12;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1230_13: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 12;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_13_1330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 13;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1330_14: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 13;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_14_1430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 14;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1430_15: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 14;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_15_1530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 15;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1530_16: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 15;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_16_1630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 16;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1630_17: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 16;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_17_1730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 17;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1730_18: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 17;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_18_1830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 18;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1830_19: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 18;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_19_1930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 19;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_1930_20: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 19;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_20_2030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 20;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_2030_21: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 20;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_21_2130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 21;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_2130_22: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 21;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_22_2230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 22;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_2230_23: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 22;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_23_2330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 23;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_third_day_2330_24: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 2);
                hh = 23;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Fourth day
            case R.id.square_fourth_day_0_030: {
                // Fourth column: three days after the first day.
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 0;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_030_1: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 0;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1_130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 1;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_130_2: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 1;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_2_230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 2;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_230_3: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 2;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_3_330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 3;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_330_4: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 3;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_4_430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 4;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_430_5: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 4;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_5_530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 5;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_530_6: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 5;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_6_630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 6;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_630_7: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 6;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_7_730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 7;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_730_8: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 7;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_8_830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 8;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_830_9: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 8;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_9_930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 9;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_930_10: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 9;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_10_1030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 10;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1030_11: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 10;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_11_1130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 11;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1130_12: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 11;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Example: with the week starting on the 29th of a 30-day month, this noon square is
            // the 2nd of the next month at 12:00.
            case R.id.square_fourth_day_12_1230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 12;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1230_13: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 12;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_13_1330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 13;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1330_14: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 13;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_14_1430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 14;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1430_15: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 14;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_15_1530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 15;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1530_16: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 15;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_16_1630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 16;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1630_17: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 16;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_17_1730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 17;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1730_18: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 17;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_18_1830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 18;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1830_19: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 18;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_19_1930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 19;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_1930_20: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 19;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_20_2030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 20;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_2030_21: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 20;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_21_2130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 21;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_2130_22: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 21;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_22_2230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 22;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_2230_23: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 22;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_23_2330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 23;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fourth_day_2330_24: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 3);
                hh = 23;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Fifth day
            case R.id.square_fifth_day_0_030: {
                // Fifth column: four days after the first day.
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 0;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_030_1: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 0;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1_130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 1;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_130_2: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 1;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_2_230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 2;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_230_3: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 2;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_3_330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 3;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_330_4: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 3;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_4_430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 4;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_430_5: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 4;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_5_530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 5;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_530_6: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 5;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_6_630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 6;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_630_7: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 6;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_7_730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 7;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_730_8: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 7;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_8_830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 8;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_830_9: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 8;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_9_930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 9;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_930_10: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 9;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_10_1030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 10;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1030_11: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 10;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_11_1130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 11;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1130_12: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 11;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_12_1230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 12;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1230_13: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 12;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_13_1330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 13;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // hh 13 and mm 30 place this square 810 minutes after midnight of the fifth day.
            case R.id.square_fifth_day_1330_14: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 13;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_14_1430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 14;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1430_15: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 14;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_15_1530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 15;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1530_16: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 15;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_16_1630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 16;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1630_17: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 16;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_17_1730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 17;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1730_18: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 17;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_18_1830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 18;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1830_19: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 18;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_19_1930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 19;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_1930_20: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 19;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_20_2030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 20;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_2030_21: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 20;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_21_2130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 21;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_2130_22: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 21;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_22_2230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 22;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_2230_23: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 22;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_23_2330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 23;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_fifth_day_2330_24: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 4);
                hh = 23;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Sixth day
            case R.id.square_sixth_day_0_030: {
                // Sixth column: five days after the first day.
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 0;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_030_1: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 0;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1_130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 1;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_130_2: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 1;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_2_230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 2;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_230_3: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 2;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_3_330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 3;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_330_4: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 3;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_4_430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 4;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_430_5: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 4;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_5_530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 5;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_530_6: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 5;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_6_630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 6;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_630_7: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 6;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_7_730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 7;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_730_8: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 7;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Example: in a Monday-first week this square is Saturday 8:00.
            case R.id.square_sixth_day_8_830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 8;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_830_9: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 8;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_9_930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 9;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_930_10: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 9;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_10_1030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 10;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1030_11: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 10;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_11_1130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 11;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1130_12: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 11;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_12_1230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 12;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1230_13: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 12;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_13_1330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 13;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1330_14: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 13;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_14_1430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 14;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1430_15: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 14;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_15_1530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 15;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1530_16: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 15;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_16_1630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 16;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1630_17: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 16;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_17_1730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 17;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1730_18: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 17;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_18_1830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 18;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1830_19: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 18;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_19_1930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 19;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_1930_20: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 19;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_20_2030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 20;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_2030_21: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 20;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_21_2130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 21;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_2130_22: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 21;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_22_2230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 22;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_2230_23: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 22;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_23_2330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 23;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_sixth_day_2330_24: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 5);
                hh = 23;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Seventh day
            case R.id.square_seventh_day_0_030: {
                // Seventh column: six days after the first day, the last day of the shown week.
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 0;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_030_1: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 0;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1_130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 1;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_130_2: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 1;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_2_230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 2;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_230_3: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 2;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_3_330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 3;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_330_4: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 3;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_4_430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 4;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_430_5: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 4;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_5_530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 5;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_530_6: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 5;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_6_630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 6;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_630_7: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 6;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_7_730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 7;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_730_8: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 7;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_8_830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 8;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_830_9: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 8;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Example: in a Sunday-first week this square is Saturday 9:00.
            case R.id.square_seventh_day_9_930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 9;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_930_10: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 9;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_10_1030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 10;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1030_11: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 10;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_11_1130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 11;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1130_12: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 11;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_12_1230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 12;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1230_13: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 12;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_13_1330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 13;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1330_14: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 13;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_14_1430: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 14;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1430_15: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 14;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_15_1530: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 15;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1530_16: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 15;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_16_1630: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 16;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1630_17: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 16;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_17_1730: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 17;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1730_18: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 17;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_18_1830: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 18;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1830_19: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 18;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_19_1930: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 19;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_1930_20: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 19;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_20_2030: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 20;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_2030_21: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 20;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_21_2130: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 21;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_2130_22: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 21;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_22_2230: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 22;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_2230_23: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 22;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            case R.id.square_seventh_day_23_2330: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 23;
                mm = 0;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // The final square starts at 23:30 on the last day, 30 minutes before the next week's
            // first day begins.
            case R.id.square_seventh_day_2330_24: {
                weekCalendar.add(Calendar.DAY_OF_WEEK, 6);
                hh = 23;
                mm = 30;
                weekCalendar.add(Calendar.HOUR_OF_DAY, hh);
                weekCalendar.add(Calendar.MINUTE, mm);
                break;
            }

            // Any other view id ends the handler without opening the dialog or changing
            // selectedDateMillis.
            default:
                return;
        }
        // The slot's start is stored before addAppointmentClick runs, which hands it to the
        // dialog.
        selectedDateMillis = weekCalendar.getTimeInMillis();
        addAppointmentClick(null);
    }

    /**
     * Show a popup menu with the patients of the user; the chosen patient's events are searched.
     */
    public void queryPatientsClick(final View view) {
        // Play the click animation
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));

        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));

        // Filled by the success listener and read back as strings for the menu; it is local to
        // this click, so each tap starts empty.
        final ArrayList patients = new ArrayList();
        try {

            // Reads all documents under users/<stored user id>/patients from the source chosen in
            // onCreate; the listeners below run later, when the read completes.
            com.google.android.gms.tasks.Task<com.google.firebase.firestore.QuerySnapshot> patientsTask = FirebaseFirestore.getInstance()
                    .collection("users/" + getStoredUserId() + "/patients")
                    .get(firestoreSource);

            // Runs on the main thread when the read succeeds, so it can build and show the popup
            // directly.
            patientsTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.firestore.QuerySnapshot>() {
                @Override
                public void onSuccess(com.google.firebase.firestore.QuerySnapshot querySnapshot) {

                    if (querySnapshot == null) {
                        return;
                    }

                    // Collect the names of the patients
                    for (com.google.firebase.firestore.QueryDocumentSnapshot document : querySnapshot) {
                        // Each document is mapped to Patient and only its name is kept.
                        Patient patient = document.toObject(Patient.class);
                        patients.add(patient.name);
                    }

                    // Menu item ids and order start at 1 and follow the order of the documents.
                    if (patients.size() > 0) {
                        // The popup is anchored to the tapped view.
                        final PopupMenu popupMenu = new PopupMenu(Appointments30Activity.this, view);
                        int index = 1;
                        for (String patient : (ArrayList<String>) patients) {
                            popupMenu.getMenu().add(0, index, index, patient);  //adding popup menu item
                            index += 1;
                        }

                        // Pass the chosen patient name to the search task
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The item title is the patient name, which becomes the search
                                // term for event titles.
                                String searchTerm = item.getTitle().toString();

                                Appointments30Activity.SearchEventsTask searchEvents =
                                        Appointments30Activity.this.new SearchEventsTask(
                                                Appointments30Activity.this);
                                // Runs on the thread pool; SearchEventsTask shows its own progress
                                // and result dialogs.
                                searchEvents.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchTerm);

                                return true;
                            }
                        });

                        // The popup stays open until an item is chosen or it is dismissed.
                        popupMenu.show();
                    }
                    else {
                        // No patients: a toast instead of an empty menu.
                        Toast.makeText(context, getString(R.string.empty), Toast.LENGTH_LONG).show();
                    }
                }

            });

            // A failed read surfaces as a toast with the exception text.
            patientsTask.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception exc) {
                    // Perform an operation in the event of an error.
                    Toast.makeText(Appointments30Activity.this, exc.toString(), Toast.LENGTH_LONG).show();
                }
            });

        }

        catch (Exception exc) {
            // Only exceptions thrown while starting the query land here; later failures go to the
            // failure listener.
            Toast.makeText(context, exc.toString(), Toast.LENGTH_SHORT).show();
        }

    }  // On click admin method


    // Delete the calendar events of the given date range
    public void deleteEvents(long begin, long end) {

        Long begin_ = begin;
        Long end_ = end;
        // The longs are boxed into a Long[] because DeleteEventsTask takes Long varargs, read back
        // as index 0 for the start and 1 for the end.
        Long[] time = new Long[]  {begin_, end_};

        DeleteEventsTask deleteEvents = new DeleteEventsTask(this   );
        // Runs on the thread pool; onPostExecute reports the count and reloads the week.
        deleteEvents.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, time);

    } // Delete event method

    /**
     * Show the week of the given date, or the current week when the date is null.
     */
    public void showWeek(Calendar calendar) {
        // A null argument keeps this fresh current time, so the current week is shown.
        weekStart = Calendar.getInstance();
        if (calendar != null) {
            // The given object itself becomes weekStart and is snapped below, so the caller's
            // calendar changes too; DeleteEventsTask passes weekStart itself.
            weekStart = calendar;
        }
        // Snaps to the first day at midnight, as resetWeekStart does for the current week.
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        // Clears the square selection so the add dialog does not reuse a slot from another week.
        selectedDateMillis = 0L;
        // Labels first, then the clear and the load, the same order as the Next and Previous
        // handlers.
        updateDayLabels(weekStart.get(Calendar.DAY_OF_MONTH));
        // Old buttons go before the new load starts.
        clearEventButtons();

        try {
            // As in init, the task copies weekStart at creation, and a later week change makes its
            // result stale.
            new LoadWeekEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } catch (Exception exc) {
            Toast.makeText(context, exc.toString(), Toast.LENGTH_SHORT).show();
        }
    }

} //Main Activity
