/*
 * Shows a week of calendar-provider event occurrences as colored buttons in seven day columns, and
 * lets the user open an event, start a new appointment from a 20-minute grid square, search by
 * patient name and delete occurrences in a range. onCreate fixes the query projection and checks
 * permissions. init then reads the operatory preference into a filter on eventLocation and starts
 * LoadWeekEventsTask, which queries the week off the UI thread and, if it is still the newest
 * load, places one button per occurrence through createEventButton. Every placed button is
 * recorded in the static blocks list, which drives the overlap offsets, maps a tapped button back
 * to its event id and lets clearBlocks remove old buttons before the next load. weekStart, the
 * filter fields and the column order in EVENT_COLUMNS are shared by the load, search, delete and
 * click code, so navigation must update weekStart and clear blocks before a new load starts.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Patient;

public class Appointments20Activity extends AppCompatActivity {
      int eventTop;
      int eventHeight;


    /**
     * Header labels for the seven columns and the week range. The field names follow a
     * Sunday-first layout, but fillWeekHeaders fills them left to right starting at weekStart, so
     * in a Monday-first locale sundayLabel shows the Monday. eightAmLabel serves only as the
     * scroll target in init.
     */
    private TextView dateLabel, sundayLabel, mondayLabel, tuesdayLabel, wednesdayLabel, thursdayLabel, fridayLabel, saturdayLabel, eightAmLabel;
    /**
     * Containers for event buttons, one per column, in the same left-to-right order as the labels.
     * onPostExecute picks the container from an event's weekday and the locale's first day of the
     * week. createEventButton reads saturdayLayout's width to offset overlapping buttons in any
     * column.
     */
    private RelativeLayout sundayLayout, mondayLayout, tuesdayLayout, wednesdayLayout,
            thursdayLayout, fridayLayout, saturdayLayout;
    /**
     * Vertical scroll view around the hour grid; init scrolls it so that eightAmLabel sits at the
     * top.
     */
    private ScrollView weekScroll;
    Toolbar toolbar;
    /**
     * Events of the most recent load that was allowed to draw, in ascending start order as the
     * query returns them. onPostExecute of the current LoadWeekEventsTask swaps in the whole list
     * at once, and each entry's index i gives its button the view id 1000 + i.
     */
    public ArrayList<WeekEvent> weekEvents;
    /**
     * The most recently constructed LoadWeekEventsTask. A task draws its results only if it is
     * still this one, so when two loads overlap, only the newer one's events appear.
     */
    LoadWeekEventsTask currentLoadTask;
    /**
     * Midnight at the start of the shown week, on the locale's first day of the week. The
     * navigation buttons, showWeek and init move it. The load task, squareClicked and the block
     * click listener read it, so it must be set before any of them runs.
     */
    Calendar weekStart;
    /**
     * Bounds of the last Instances query, in epoch milliseconds. The load task sets them to the
     * shown week, and the block click listener overwrites them with its much wider lookup range.
     */
    long queryStartMillis = 0;
    long queryEndMillis = 0;
    /**
     * Start of the 20-minute square the user last tapped, handed to NewAppointmentDialog. A value
     * of 0 means no square is chosen, and showWeek resets it to 0.
     */
    long selectedDateMillis = 0;
    /**
     * Operatory number read from the "operatory" preference in init. An empty string means no
     * single operatory is chosen, and every fixed location value is matched.
     */
    String operatoryFilter = "";
    /**
     * Selection arguments and WHERE clause on the event location, used by the week and delete
     * queries. init rebuilds both together so that the placeholders match the argument count (15
     * and 15, or 3 and 3). While showAllCalendars is 1, the tasks set both to null, which lets
     * every instance in the range through until init rebuilds them.
     */
    String[] calendarFilterArgs;
    String calendarSelection = "";
    /**
     * 0 filters events by location and 1 shows events from every calendar. The options menu
     * toggles it and then calls init to reload.
     */
    int showAllCalendars = 0;
    /**
     * Where Firestore reads for the patient list come from. onCreate switches it to the local
     * cache for one particular stored account email, and queryPatientsClick passes it to get().
     */
    Source firestoreSource = Source.DEFAULT;

    /**
     * Set to this activity in onCreate; used for animations, dialogs and toasts, including inside
     * listeners and tasks.
     */
    Context context;
    /**
     * Opens the edit dialog for a tapped event button. It maps the button's view id back to its
     * AppointmentSlot in blocks to get the event id, re-reads that event's columns from the
     * calendar provider on the UI thread, and passes them to EditAppointmentDialog in a Bundle.
     */
    public View.OnClickListener blockClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Button b = (Button)v;
            // Plays the shared click animation on the tapped button; the lookup below goes ahead
            // at once without waiting for it.
            Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.image_click);
            v.startAnimation(myAnim);

            // Linear search of blocks for the slot whose buttonId equals this view's id. The loop
            // breaks at the first match, and position keeps its starting value 0 when nothing
            // matches.
            int position = 0;
            for (int i = 0; i < blocks.size(); i++) {
                AppointmentSlot block = blocks.get(i);
                if (b.getId() == block.buttonId) {
                    position = i;
                    break;
                }
            }

            // Used as the query argument below and passed on as text. Every occurrence of a
            // recurring event shares this id.
            final Long eventID = blocks.get(position).eventId;
            String title = "";
            String description = "";
            String hasAlarm = "";
            long startTime = 0;
            long endTime = 0;
            // Defaults used only if the cursor is null or empty. Once a row is read, these are
            // overwritten even by null values, which the checks before the Bundle handle.
            String eventColorKey = "1";
            String event_color = String.valueOf(Color.parseColor("#ACACAA"));

            // Column name as in the Instances table; with the argument below, it restricts the
            // rows to this one event id.
            String selection = "event_id" + " = ?";
            String[] selArgs = new String[]{eventID.toString()};

            ContentResolver cr = getContentResolver();

            // Builds a range wide enough for any occurrence the week view can show: from the first
            // of January of the fixed start year to the first of January ten years after the
            // current year. Only year, month and day are set, so both bounds keep the current time
            // of day. The results also overwrite the activity's query bounds.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            cal.set(2013, Calendar.JANUARY, 1);
            queryStartMillis = cal.getTimeInMillis();
            cal.set(year + 10, Calendar.JANUARY, 1);
            queryEndMillis = cal.getTimeInMillis();

            // The Instances URI takes the range as two appended path segments, begin then end, and
            // the provider returns only occurrences that overlap it.
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, queryStartMillis);
            ContentUris.appendId(builder, queryEndMillis);

            // The cursor reads below use fixed positions in this array, so they depend on the
            // order of the adds in onCreate.
            String[] eventColumns = EVENT_COLUMNS.toArray(new String[EVENT_COLUMNS.size()]);

            // Sorted by BEGIN so the loop below meets occurrences in start order.
            Cursor cursor = cr.query(builder.build(),
                    eventColumns,
                    selection,
                    selArgs,
                    CalendarContract.Instances.BEGIN);

            // A recurring event matches once per instance, and the loop stops at the first
            // instance that runs into the shown week.
            if (cursor != null) {
                // If no occurrence ends after weekStart, the loop runs to the last row and keeps
                // that row's values.
                if (cursor.moveToFirst()) {
                    do {
                        // Positions from EVENT_COLUMNS: 1 begin, 4 end, 3 description, 2 title, 6
                        // has-alarm, 9 color key, 8 color. getString on the numeric color column
                        // yields the color's decimal text.
                        startTime = cursor.getLong(1);
                        endTime = cursor.getLong(4);
                        description = cursor.getString(3);
                        title = cursor.getString(2);
                        hasAlarm = cursor.getString(6);
                        eventColorKey = cursor.getString(9);
                        event_color = cursor.getString(8);
                    } while (endTime <= weekStart.getTimeInMillis() && cursor.moveToNext());
                }
                // Closed before the dialog opens; every value the dialog needs has already been
                // copied into locals.
                cursor.close();
            }

            // Null text columns become empty strings, so the dialog receives non-null values for
            // these keys.
            description = description == null ? "" : description;
            title = title == null ? "" : title;
            hasAlarm = hasAlarm == null ? "" : hasAlarm;

            // The edit dialog is shown through the support fragment manager under the tag
            // "dialog", the same tag every dialog in this activity uses.
            FragmentManager fm = getSupportFragmentManager();
            EditAppointmentDialog eventDetailsDialog = new EditAppointmentDialog();

            Bundle args = new Bundle();

            args.putString("eventID", eventID.toString()); // We will need the event id for update and delete.
            args.putString("description", description);
            args.putString("title", title);
            // The chosen occurrence's begin and end in epoch milliseconds, or 0 when no row was
            // found.
            args.putLong("begin",startTime);
            args.putLong("end", endTime);
            args.putString("has_alarm", hasAlarm);
            // Tells the dialog which activity opened it.
            args.putString("parentActivity", "Appointments20Activity");
            // When the row held nulls, the color key falls back to "1" and the color falls back to
            // the default event color's int value as decimal text.
            if (eventColorKey != null){
                args.putString("colorKey", eventColorKey);
            }else{
                args.putString("colorKey", "1");
            }
            if (event_color != null){
                args.putString("color", event_color);
            }else{
                args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
            }
            eventDetailsDialog.setArguments(args);
            eventDetailsDialog.show(fm, "dialog");
        }
    };
    /**
     * Static, so every instance of this activity shares it. blocks holds one AppointmentSlot per
     * event button on screen. createEventButton appends to it and reads it for overlaps, the click
     * listener searches it by view id, and clearBlocks empties it after removing the buttons.
     */
    public static ArrayList<AppointmentSlot> blocks = new ArrayList<>();
    /**
     * One day marker per placed event, appended in onPostExecute alongside each button and emptied
     * by clearBlocks.
     */
    public static ArrayList<AppointmentSlot> dayBlocks = new ArrayList<>();
    /**
     * Account id stored under "userid", or an empty string if none is stored. It forms the middle
     * segment of the Firestore patients path.
     */
    private String getStoredUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("userid", "");
    }

    /**
     * Account email stored under "useremail", or an empty string; onCreate compares it to choose
     * the Firestore source.
     */
    private String getStoredUserEmail() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("useremail", "");
    }

    /**
     * Projection for every Instances query in this class, filled in onCreate. The code reads
     * columns by position, so the order of the adds there is part of every query's contract.
     */
    public static final ArrayList<String> EVENT_COLUMNS = new ArrayList<>();

    /**
     * Builds a slot that carries only a day index. onPostExecute adds one to dayBlocks for each
     * placed event.
     */
    public static AppointmentSlot createDayMarker(int day, int bId) {
        AppointmentSlot slot = new AppointmentSlot();
        slot.day = day;
        return slot;
    }

    /**
     * Record of one placed button. eventId serves the click lookup, buttonId equals the view's id
     * for removal and lookup, and height, top and day feed the overlap test in createEventButton.
     */
    public static AppointmentSlot createBlock(long eventId, int buttonId, int height, int top, int day) {
        AppointmentSlot slot = new AppointmentSlot();
        slot.eventId = eventId;
        slot.buttonId = buttonId;
        slot.height = height;
        slot.top = top;
        slot.day = day;
        return slot;
    }

    /**
     * Bundles one event's layout data. day is Calendar.DAY_OF_WEEK as text (1 = Sunday through 7 =
     * Saturday), and onPostExecute parses it back with Integer.parseInt. color is a decimal color
     * int as text.
     */
    public static WeekEvent createWeekEvent(String day, long id, String text, int top, int height, String color) {
        WeekEvent event = new WeekEvent();
        event.dayOfWeek = day;
        event.eventId = id;
        event.text = text;
        event.top = top;
        event.height = height;
        event.color = color;
        return event;
    }

    /**
     * Removes every recorded button from its column, then forgets all slots. It must run before a
     * new load places buttons; otherwise stale slots would still count in the overlap test and old
     * buttons would stay visible. A slot whose view is no longer found is skipped.
     */
    public void clearBlocks() {
        int blockSize = blocks.size();
        for (int i = 0; i < blockSize; i++) {
            AppointmentSlot b = blocks.get(i);
            // Looks the button up by the id createEventButton gave it.
            View blockView = this.findViewById(b.buttonId);
            if(blockView != null) {
                ViewGroup parent = (ViewGroup)blockView.getParent();
                parent.removeView(blockView);
            }
        }
        // The lists are cleared only after the loop, because the loop reads blocks.
        blocks.clear();
        dayBlocks.clear();
    }

    /**
     * Sets weekStart to midnight of the locale's first day in the current week. Example: in a
     * Sunday-first locale on a Wednesday, it moves back to the preceding Sunday at 00:00:00.000.
     */
    public void resetWeekStart() {
        weekStart = Calendar.getInstance();
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Writes the seven column headers and the range label for the week that begins on the given
     * day of weekStart's month and year; every caller passes weekStart's own day of month. Each
     * header shows the day number over the short weekday name. Today's header is bold on grey and
     * the others are reset, which clears an earlier highlight when the week changes.
     */
    public void fillWeekHeaders(int day) {
        // A fresh calendar at midnight, built field by field so weekStart itself is not changed.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, weekStart.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, weekStart.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Calendar today = Calendar.getInstance();//we will compare todays date to later dates to see if we need to highlight the date when we fill it out

        // Short names from the default locale. getShortWeekdays is indexed by DAY_OF_WEEK (1 to 7)
        // and getShortMonths by MONTH (0 to 11), matching the calendar fields read below.
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        String[] weekdays = dfs.getShortWeekdays();
        String[] months = dfs.getShortMonths();

        // The start day and month are read now, before cal is advanced through the week.
        int startDay = cal.get(Calendar.DAY_OF_MONTH);
        String startMonth = months[cal.get(Calendar.MONTH)];

        sundayLabel.setText(cal.get(Calendar.DAY_OF_MONTH) + "\n" + weekdays[cal.get(Calendar.DAY_OF_WEEK)]);
        // The full date is compared with today.
        if (DateFormatter.isSameDay(cal, today)) {
            sundayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            sundayLabel.setBackgroundColor(Color.GRAY);
        } else {
            sundayLabel.setTypeface(Typeface.DEFAULT);
            sundayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // add rolls across month and year ends, so a week that begins on the 29th shows 30, 31, 1,
        // 2 and so on, each with its correct weekday name.
        cal.add(Calendar.DAY_OF_WEEK, 1);
        mondayLabel.setText(cal.get(Calendar.DAY_OF_MONTH) + "\n" + weekdays[cal.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(cal, today)) {
            mondayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            mondayLabel.setBackgroundColor(Color.GRAY);
        } else {
            mondayLabel.setTypeface(Typeface.DEFAULT);
            mondayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        cal.add(Calendar.DAY_OF_WEEK, 1);
        tuesdayLabel.setText(cal.get(Calendar.DAY_OF_MONTH) + "\n" + weekdays[cal.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(cal, today)) {
            tuesdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            tuesdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            tuesdayLabel.setTypeface(Typeface.DEFAULT);
            tuesdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        cal.add(Calendar.DAY_OF_WEEK, 1);
        wednesdayLabel.setText(cal.get(Calendar.DAY_OF_MONTH) + "\n" + weekdays[cal.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(cal, today)) {
            wednesdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            wednesdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            wednesdayLabel.setTypeface(Typeface.DEFAULT);
            wednesdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        cal.add(Calendar.DAY_OF_WEEK, 1);
        thursdayLabel.setText(cal.get(Calendar.DAY_OF_MONTH) + "\n" + weekdays[cal.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(cal, today)) {
            thursdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            thursdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            thursdayLabel.setTypeface(Typeface.DEFAULT);
            thursdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        cal.add(Calendar.DAY_OF_WEEK, 1);
        fridayLabel.setText(cal.get(Calendar.DAY_OF_MONTH) + "\n" + weekdays[cal.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(cal, today)) {
            fridayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            fridayLabel.setBackgroundColor(Color.GRAY);
        } else {
            fridayLabel.setTypeface(Typeface.DEFAULT);
            fridayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        cal.add(Calendar.DAY_OF_WEEK, 1);
        saturdayLabel.setText(cal.get(Calendar.DAY_OF_MONTH) + "\n" + weekdays[cal.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(cal, today)) {
            saturdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            saturdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            saturdayLabel.setTypeface(Typeface.DEFAULT);
            saturdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // cal now sits on the seventh day, and its day, month and year give the end of the range
        // label.
        int endDay = cal.get(Calendar.DAY_OF_MONTH);
        String endMonth = months[cal.get(Calendar.MONTH)];

        // Example: a week from the 29th of one month to the 4th of the next reads "29 <month> - 4
        // <next month>" over the year of the last day, so a week that crosses New Year shows the
        // new year.
        dateLabel.setText(startDay + " " + startMonth + " - " + endDay + " " + endMonth + "\n" + cal.get(Calendar.YEAR));
    }

    /**
     * Opens the new-appointment dialog with an empty title and notes; squareClicked calls it with
     * a null view. The dialog receives selectedDateMillis, which is 0 when no square was chosen.
     */
    public void addAppointmentClick(View v) {
        FragmentManager fm = getSupportFragmentManager();
        NewAppointmentDialog addAppointmentDialog = new NewAppointmentDialog();

        Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("notes", "");
        args.putString("parentActivity", "Appointments20Activity");
        args.putLong("selectedDateMillis", selectedDateMillis);
        addAppointmentDialog.setArguments(args);

        addAppointmentDialog.show(fm, "dialog");
    }

    /**
     * Rebuilds the view for the current week. It clears the buttons, re-reads the operatory
     * preference, rebuilds the location filter and the title, refills the headers, scrolls to
     * eight o'clock and starts a load. onCreate calls it once permissions pass, and menu items
     * call it after changing the filter or the show-all flag.
     */
    public void init() {
        weekStart = Calendar.getInstance();
        clearBlocks();
        resetWeekStart();


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // getString throws ClassCastException when the key holds a non-string value. Any failure
        // here falls back to the unfiltered setting.
        try {
            // read preferences
            operatoryFilter = prefs.getString("operatory", "");
        }
        catch (Exception ex) {
            operatoryFilter = "";
        }

        // Without an operatory, the 15 arguments are three spellings of the base value and of each
        // numbered value from 1 to 4, matched by 15 OR'd placeholders. With operatory "2", the
        // three arguments become "FOLDA2", "folda2" and "Folda2". Each test is an equality, so
        // other spellings are not matched.
        if (operatoryFilter.equals("")) {
           calendarFilterArgs = new String[] { "FOLDA", "folda", "Folda", "FOLDA1", "folda1", "Folda1", "FOLDA2", "folda2", "Folda2", "FOLDA3", "folda3", "Folda3", "FOLDA4", "folda4", "Folda4" }; //selectionArgs parameter to the ContentResolver.query()
           calendarSelection = "eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ?";
        } else {
           calendarFilterArgs = new String[] { "FOLDA" + operatoryFilter, "folda" + operatoryFilter, "Folda" + operatoryFilter }; //selectionArgs parameter to the ContentResolver.query()
           calendarSelection = "eventLocation = ? OR eventLocation = ? OR eventLocation = ?";
        }

        // The toolbar is looked up and set again so the title reflects the filter just read.
        toolbar = findViewById(R.id.appointments_20_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            if (operatoryFilter.equals("")) {
               getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            }
            else {
               getSupportActionBar().setTitle(getString(R.string.operatory) + " " + operatoryFilter);
            }
        }

        fillWeekHeaders(weekStart.get(Calendar.DAY_OF_MONTH));

        // Posted so it runs after layout, when eightAmLabel's top holds its measured value;
        // scrolling earlier would use 0.
        weekScroll.post(new Runnable() {
            @Override
            public void run() {
                weekScroll.smoothScrollTo(0, eightAmLabel.getTop());
            }
        });

        // Runs on the thread pool so it does not queue behind other AsyncTasks. If scheduling
        // throws, the error text is shown and no load runs.
        try {
            new LoadWeekEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch (Exception ex) {
           Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads one week of event instances off the UI thread and turns them into buttons.
     * onPreExecute shows a progress dialog, and doInBackground queries the provider and builds
     * WeekEvent entries with pixel positions. Back on the UI thread, onPostExecute places them
     * only if this task is still the newest one.
     */
    public class LoadWeekEventsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Always the enclosing activity instance, whatever is passed to the constructor.
         */
        final Appointments20Activity owner;

        /**
         * Checked before showing the error dialog, so no dialog is shown on an activity that is
         * finishing or gone.
         */
        private final WeakReference<Appointments20Activity> activityRef;
        private Context context;
        private ProgressDialog progressDialog;
        private Exception error;
        /**
         * Filled only by this task and handed over whole, so a load that loses the race never
         * touches the activity's list.
         */
        private ArrayList<WeekEvent> loadedEvents = new ArrayList<WeekEvent>();

        public LoadWeekEventsTask(Appointments20Activity a) {
            super();
            this.owner = Appointments20Activity.this;
            // Because the task registers itself in the constructor, the most recently created task
            // wins, even if an older one finishes later.
            owner.currentLoadTask = this;
            activityRef= new WeakReference<>(a);
            this.context = Appointments20Activity.this;
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        }

        /**
         * Computes the week range from weekStart, queries the instances in it through the current
         * filter, and converts each row into a WeekEvent with its column, top, height, caption and
         * color. On any failure it keeps the exception and returns false.
         */
        protected Boolean doInBackground(String... params) {
            try {
                // Each load fills its own list; only the latest load hands it to the activity.
                loadedEvents = new ArrayList<WeekEvent>();

                // Finds the range start by moving to the day after weekStart and then back to the
                // locale's first day at midnight, which lands on weekStart's date. Example: with
                // weekStart on Sunday the 5th, day becomes 6, setting DAY_OF_WEEK to Sunday
                // returns to the 5th, and the range runs to the next Sunday, the 12th, at
                // midnight.
                Calendar cal = Calendar.getInstance();
                int year = owner.weekStart.get(Calendar.YEAR);
                int month = owner.weekStart.get(Calendar.MONTH);
                int day = owner.weekStart.get(Calendar.DAY_OF_MONTH) + 1;
                int dayOfWeek = owner.weekStart.getFirstDayOfWeek();

                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                // Reading the field back normalises an overflowing day: 31 + 1 in a 31-day month
                // becomes the 1st of the next month.
                day = cal.get(Calendar.DAY_OF_MONTH);
                cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                long rangeStart = cal.getTimeInMillis();
                // Stored on the activity as well as used locally.
                owner.queryStartMillis = rangeStart;
                // Exactly one week later; the provider returns the occurrences that overlap this
                // span.
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                long rangeEnd = cal.getTimeInMillis();
                owner.queryEndMillis = rangeEnd;

                ContentResolver cr = owner.getContentResolver();

                // Null selection and arguments mean no WHERE clause. This overwrites the shared
                // filter fields, which stay null until init rebuilds them, so the delete task sees
                // the same setting.
                if (showAllCalendars == 1) {  calendarFilterArgs = null; calendarSelection = null;  }

                // Construct the query with the desired date range.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, rangeStart);
                ContentUris.appendId(builder, rangeEnd);

                String[] eventColumns = EVENT_COLUMNS.toArray(new String[EVENT_COLUMNS.size()]);

                // Rows come in ascending start order, which is the order in which buttons are
                // placed and overlaps are resolved.
                Cursor cursor = cr.query(builder.build(),
                        eventColumns,
                        calendarSelection,
                        calendarFilterArgs,
                        CalendarContract.Instances.BEGIN);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Index 3 is the DESCRIPTION column of EVENT_COLUMNS, so eventLocation
                            // holds the description and the caption's third line shows it. Index 8
                            // is the display or calendar color, read as decimal text.
                            Long eventID = cursor.getLong(0);
                            Long startTime = cursor.getLong(1);
                            Long endTime = cursor.getLong(4);
                            String eventTitle = cursor.getString(2);
                            String eventLocation = cursor.getString(3);
                            String eventColor = cursor.getString(8);

                            if (startTime != null) {
                                // An occurrence that began before the week is drawn from the
                                // week's first midnight, and both its top and its column come from
                                // the clamped start. Example: an event from the previous Saturday
                                // at 20:00 to Monday at 10:00 is placed at 00:00 of the week's
                                // first day.
                                cal.setTimeInMillis(Math.max(startTime, rangeStart));
                                int startHour = cal.get(Calendar.HOUR_OF_DAY);
                                int startMinute = cal.get(Calendar.MINUTE);
                                int startDay = cal.get(Calendar.DAY_OF_WEEK);

                                int eventTop = owner.eventTopPx(startHour, startMinute);

                                // The end is not clamped; only its hour, minute and weekday are
                                // used.
                                cal.setTimeInMillis(endTime);
                                int endHour = cal.get(Calendar.HOUR_OF_DAY);
                                int endMinute = cal.get(Calendar.MINUTE);
                                int endDay = cal.get(Calendar.DAY_OF_WEEK);

                                // If the end falls on a different weekday from the clamped start,
                                // the block is cut at 23:59 of the start day. Example: 22:00 to
                                // 01:00 the next day becomes 22:00 to 23:59, and an event ending
                                // exactly at midnight is also cut to 23:59.
                                endHour = endDay - startDay == 0 ? endHour : 23;
                                endMinute = endDay - startDay == 0 ? endMinute : 59;

                                // Heights and tops share one pixel scale of 210 dp per hour,
                                // scaled by screen density.
                                int eventHeight = owner.eventHeightPx(startHour, startMinute, endHour, endMinute);

                                eventTitle = eventTitle == null ? "" : eventTitle;
                                eventLocation = eventLocation == null ? "" : eventLocation;
                                // Titles longer than 16 characters keep their first 16, so a
                                // 20-character title loses its last four.
                                if (eventTitle.length() > 16) { eventTitle = eventTitle.substring(0,16); }
                                String text = "";
                                // Caption: the title, then start and end as 24-hour HH:mm, then
                                // the description line when it is not empty. The times use the
                                // unclamped start and the real end, so the text can differ from
                                // the span the block covers.
                                if (eventLocation.equals("")) {
                                   text = eventTitle + "\n" + formatMillis(startTime, "HH:mm") + " - " + formatMillis(endTime, "HH:mm");
                                } else {
                                   text = eventTitle + "\n" + formatMillis(startTime, "HH:mm") + " - " + formatMillis(endTime, "HH:mm") + "\n" + eventLocation;
                                }
                                // Color.parseColor returns the ARGB int, which is stored as
                                // decimal text like the provider's color column, so
                                // createEventButton parses both the same way.
                                if(eventColor == null){ eventColor = String.valueOf(Color.parseColor("#A4BDfC"));  } // default event color
                                // The column key is the weekday of the clamped start, as text.
                                loadedEvents.add(createWeekEvent(Integer.toString(startDay), eventID, text, eventTop, eventHeight, eventColor));
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // Any exception, including one from the provider query, ends the load. The error
                // is kept for onPostExecute, and nothing is handed over because the result is
                // false.
                error= e;

                return false;
            }

            return true;
        }

        /**
         * Runs on the UI thread. It shows an error as a dialog (while the activity is alive) and
         * as a toast. Then, if the load succeeded and no newer load has started, it adopts the
         * events and adds one button per event to its column. The progress dialog is dismissed in
         * every case.
         */
        protected void onPostExecute(Boolean result) {
            if (this.error != null ) {
                if (activityRef.get() != null && !activityRef.get().isFinishing()){
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage(error.toString());
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
                Toast.makeText(context,error.toString(), Toast.LENGTH_LONG).show();
            }

            // Example: tapping next twice starts task A and then task B. B is current, so if A
            // finishes last, its results are discarded and only B's week is drawn.
            if (result && owner.currentLoadTask == this) {
                owner.weekEvents = loadedEvents;
                int blocksAdded = 0;
                boolean layoutFailed = false;
                try {
                    blocksAdded = owner.weekEvents.size();
                    if (blocksAdded != 0) {
                        // The column mapping depends on the locale's first day. In the
                        // Sunday-first branch, weekday n goes to the n-th column with day number
                        // n. Within each branch the seven columns get distinct day numbers, and
                        // the overlap test in createEventButton relies only on that.
                        if (owner.weekStart.getFirstDayOfWeek() == Calendar.SUNDAY) {
                            for (int i = 0; i < owner.weekEvents.size(); i++) {
                                WeekEvent e = owner.weekEvents.get(i);

                                // dayOfWeek was written with Integer.toString of a DAY_OF_WEEK
                                // value, so parsing succeeds and one case matches.
                                switch (Integer.parseInt(e.dayOfWeek)) {
                                    case Calendar.SUNDAY:
                                        // Button id 1000 + i, with i the index in weekEvents, is
                                        // unique within one load. The same id goes into the day
                                        // marker and into the slot that createEventButton records.
                                        sundayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,1));
                                        dayBlocks.add(owner.createDayMarker(1, 1000+i));
                                        break;
                                    case Calendar.MONDAY:
                                        mondayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,2));
                                        dayBlocks.add(owner.createDayMarker(2, 1000+i));
                                        break;
                                    case Calendar.TUESDAY:
                                        tuesdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,3));
                                        dayBlocks.add(owner.createDayMarker(3, 1000+i));
                                        break;
                                    case Calendar.WEDNESDAY:
                                        wednesdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,4));
                                        dayBlocks.add(owner.createDayMarker(4, 1000+i));
                                        break;
                                    case Calendar.THURSDAY:
                                        thursdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,5));
                                        dayBlocks.add(owner.createDayMarker(5, 1000+i));
                                        break;
                                    case Calendar.FRIDAY:
                                        fridayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,6));
                                        dayBlocks.add(owner.createDayMarker(6, 1000+i));
                                        break;
                                    case Calendar.SATURDAY:
                                        saturdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,7));
                                        dayBlocks.add(owner.createDayMarker(7, 1000+i));
                                        break;
                                }
                            }
                        }

                        // Monday-first: Monday goes to the first column with day number 0, Tuesday
                        // to the second with 1, and so on, with Sunday in the last column with 6.
                        if (owner.weekStart.getFirstDayOfWeek() == Calendar.MONDAY) {
                            for (int i = 0; i < owner.weekEvents.size(); i++) {
                                WeekEvent e = owner.weekEvents.get(i);

                                switch (Integer.parseInt(e.dayOfWeek)) {
                                    case Calendar.SUNDAY:
                                        saturdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,6));
                                        dayBlocks.add(owner.createDayMarker(6, 1000+i));
                                        break;
                                    case Calendar.MONDAY:
                                        sundayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,0));
                                        dayBlocks.add(owner.createDayMarker(0, 1000+i));
                                        break;
                                    case Calendar.TUESDAY:
                                        mondayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,1));
                                        dayBlocks.add(owner.createDayMarker(1, 1000+i));
                                        break;
                                    case Calendar.WEDNESDAY:
                                        tuesdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,2));
                                        dayBlocks.add(owner.createDayMarker(2, 1000+i));
                                        break;
                                    case Calendar.THURSDAY:
                                        wednesdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,3));
                                        dayBlocks.add(owner.createDayMarker(3, 1000+i));
                                        break;
                                    case Calendar.FRIDAY:
                                        thursdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,4));
                                        dayBlocks.add(owner.createDayMarker(4, 1000+i));
                                        break;
                                    case Calendar.SATURDAY:
                                        fridayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,5));
                                        dayBlocks.add(owner.createDayMarker(5, 1000+i));
                                        break;
                                }
                            }
                        }

                        // Saturday-first: Saturday goes to the first column with day number 2,
                        // Sunday to the second with 3, and so on, with Friday in the last column
                        // with 1.
                        if (owner.weekStart.getFirstDayOfWeek() == Calendar.SATURDAY) {
                            for (int i = 0; i < owner.weekEvents.size(); i++) {
                                WeekEvent e = owner.weekEvents.get(i);

                                switch (Integer.parseInt(e.dayOfWeek)) {
                                    case Calendar.SUNDAY:
                                        mondayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,3));
                                        dayBlocks.add(owner.createDayMarker(3, 1000+i));
                                        break;
                                    case Calendar.MONDAY:
                                        tuesdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,4));
                                        dayBlocks.add(owner.createDayMarker(4, 1000+i));
                                        break;
                                    case Calendar.TUESDAY:
                                        wednesdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,5));
                                        dayBlocks.add(owner.createDayMarker(5, 1000+i));
                                        break;
                                    case Calendar.WEDNESDAY:
                                        thursdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,6));
                                        dayBlocks.add(owner.createDayMarker(6, 1000+i));
                                        break;
                                    case Calendar.THURSDAY:
                                        fridayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,7));
                                        dayBlocks.add(owner.createDayMarker(7, 1000+i));
                                        break;
                                    case Calendar.FRIDAY:
                                        saturdayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,1));
                                        dayBlocks.add(owner.createDayMarker(1, 1000+i));
                                        break;
                                    case Calendar.SATURDAY:
                                        sundayLayout.addView(owner.createEventButton(e.height, e.top, e.text, e.eventId, 1000+i, e.color,2));
                                        dayBlocks.add(owner.createDayMarker(2, 1000+i));
                                        break;
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // A failure while placing buttons, such as color text that Integer.parseInt
                    // rejects, is shown as a toast. Buttons already added stay on screen, and the
                    // subtitle is skipped.
                    Toast.makeText(context,ex.toString(), Toast.LENGTH_LONG).show();
                    layoutFailed = true;
                }

                // The subtitle counts every loaded event, including those clamped into the week
                // from earlier days. A failure to set it is ignored.
                if (!layoutFailed) {
                    try {                                       // number of records as the subtitle
                       blocksAdded = owner.weekEvents.size();
                       owner.getSupportActionBar().setSubtitle(String.valueOf(blocksAdded) + " " + getString(R.string.records));
                    }
                    catch (Exception ex) {
                       /* do nothing */
                    }
                }
            }

            // Dismissed whether the load failed, succeeded or was superseded.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog is showing while the
         * query runs.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(owner.getString(R.string.please_wait));
            progressDialog.show();
        }
    }

    /**
     * Shows a notice about sync delay after any activity returns, whatever the request code,
     * result or data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Toast.makeText(this,getString(R.string.sync_from_calendar_delay), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the screen. It sets the layout, fills the column projection, picks the Firestore
     * source and binds the views, and it stops with a dialog if calendar, contacts or account
     * permissions are missing. Only after that check does init load the week and do the navigation
     * buttons get their listeners.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_appointments_20);

        // This order fixes the cursor positions used throughout the class: 0 event id, 1 begin, 2
        // title, 3 description, 4 end, 5 location, 6 has-alarm, 7 calendar id, 8 color, 9 color
        // key.
        EVENT_COLUMNS.add( CalendarContract.Instances.EVENT_ID);
        EVENT_COLUMNS.add(CalendarContract.Instances.BEGIN);
        EVENT_COLUMNS.add(CalendarContract.Instances.TITLE);
        EVENT_COLUMNS.add(CalendarContract.Instances.DESCRIPTION);
        EVENT_COLUMNS.add(CalendarContract.Instances.END);
        EVENT_COLUMNS.add(CalendarContract.Instances.EVENT_LOCATION);
        EVENT_COLUMNS.add(CalendarContract.Instances.HAS_ALARM);
        EVENT_COLUMNS.add(CalendarContract.Instances.CALENDAR_ID);
        // Whichever color column is chosen lands at index 8, which keeps the color key at 9 on
        // every API level.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            EVENT_COLUMNS.add(CalendarContract.Instances.DISPLAY_COLOR);
        } else {
            EVENT_COLUMNS.add(CalendarContract.Instances.CALENDAR_COLOR);
        }
        EVENT_COLUMNS.add(CalendarContract.Instances.EVENT_COLOR_KEY);

        this.context = this;

        // For one specific stored email, patient reads come only from Firestore's local cache,
        // with no server request.
        if (getStoredUserEmail().equals("demo@clinic.example")) {
          this.firestoreSource = Source.CACHE;
        }

        // The title set here is replaced in init once the operatory filter is known.
        toolbar = findViewById(R.id.appointments_20_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final ImageButton buttonNextDate = findViewById(R.id.buttonNextDate);
        final ImageButton buttonPrevDate = findViewById(R.id.buttonPrevDate);
        dateLabel = findViewById(R.id.textViewDate);
        sundayLabel = findViewById(R.id.textViewSun);
        mondayLabel = findViewById(R.id.textViewMon);
        tuesdayLabel = findViewById(R.id.textViewTue);
        wednesdayLabel = findViewById(R.id.textViewWed);
        thursdayLabel = findViewById(R.id.textViewThu);
        fridayLabel = findViewById(R.id.textViewFri);
        saturdayLabel = findViewById(R.id.textViewSat);
        eightAmLabel = findViewById(R.id.textView8am);
        sundayLayout = findViewById(R.id.relativeLayoutSunday);
        mondayLayout = findViewById(R.id.relativeLayoutMonDay);
        tuesdayLayout = findViewById(R.id.relativeLayoutTueDay);
        wednesdayLayout = findViewById(R.id.relativeLayoutWedDay);
        thursdayLayout = findViewById(R.id.relativeLayoutThuDay);
        fridayLayout = findViewById(R.id.relativeLayoutFriDay);
        saturdayLayout = findViewById(R.id.relativeLayoutSatDay);
        weekScroll = findViewById(R.id.scrollViewWeekView);

        // Runtime permissions apply from API 23, and below that this check is skipped. The dialog
        // appears when any of the four permissions is not granted, or when the platform says a
        // rationale should be shown for any of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {

                      // The dialog's only button finishes the activity, and the return below keeps
                      // init and the listeners from running, so no calendar query runs without
                      // permission.
                      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                      builder.setMessage(getString(R.string.permissions) + "\n" + getString(R.string.permissions_denied))
                        .setPositiveButton("Return", new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                     finish();
                                 }
                      });
                      builder.show();
                    return;
            }
        }

        init();

        // Moves weekStart one week forward from its first day at midnight, refills the headers,
        // removes the current buttons and starts a load. Example: from a week that starts on
        // Sunday the 28th of a 30-day month, add(WEEK_OF_MONTH, 1) gives Sunday the 5th of the
        // next month.
        buttonNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
                weekStart.add(Calendar.WEEK_OF_MONTH, 1);
                weekStart.set(Calendar.HOUR_OF_DAY, 0);
                weekStart.set(Calendar.MINUTE, 0);
                weekStart.set(Calendar.SECOND, 0);
                weekStart.set(Calendar.MILLISECOND, 0);

                int day = weekStart.get(Calendar.DAY_OF_MONTH);
                fillWeekHeaders(day);

                // Cleared before the new task starts, so that blocks then holds only the buttons
                // the new task adds.
                clearBlocks();

                try {
                   new LoadWeekEventsTask(Appointments20Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
                catch (Exception ex) {
                   Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The same steps as the next button, one week back.
        buttonPrevDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
                weekStart.add(Calendar.WEEK_OF_MONTH, -1);
                weekStart.set(Calendar.HOUR_OF_DAY, 0);
                weekStart.set(Calendar.MINUTE, 0);
                weekStart.set(Calendar.SECOND, 0);
                weekStart.set(Calendar.MILLISECOND, 0);

                int day = weekStart.get(Calendar.DAY_OF_MONTH);
                fillWeekHeaders(day);

                clearBlocks();

                try {
                   new LoadWeekEventsTask(Appointments20Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
                catch (Exception ex) {
                   Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Formats in the default time zone and locale; "HH:mm" is 24-hour time and "EEEE" is the full
     * weekday name.
     */
    public String formatMillis(long millis, String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        return df.format(cal.getTime());
    }

    /**
     * Height in pixels for a start and end given as hours and minutes on one day, at 210 dp per
     * hour: (eh - sh) * 210, minus sm * 210 / 60, plus em * 210 / 60, times density. The minute
     * terms use integer division. Example: 09:00 to 10:30 at density 2 gives (210 - 0 + 105) * 2 =
     * 630, and a 7-minute term counts as 24 dp rather than 24.5.
     */
    public int eventHeightPx(int sh, int sm, int eh, int em) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round((((eh-sh)*70.0f*3.0f) - (sm*70*3/60) + (em*70*3/60))*density);
    }

    /**
     * Top offset in pixels within a column, on the same 210 dp per hour scale plus 1 px: sh *
     * density * 210 + 1 + sm * density * 3.5, rounded. Because density is a float, the minute term
     * keeps its fraction. Example: 08:20 at density 2 gives 3360 + 1 + 140 = 3501.
     */
    public int eventTopPx(int sh, int sm) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round((sh*density*70*3) + 1 + (sm*density*70/20));
    }

    /**
     * Makes the button for one event and records its slot. It first compares the new block with
     * each recorded slot that has the same day number. adjust counts the slots that share its top
     * or its bottom, that it lies strictly inside, or that it strictly contains, and the left
     * margin becomes width * adjust / (adjust + 1). A partial overlap only marks the block as
     * overlapping, which changes its color.
     */
    public Button createEventButton(int height, int top, String caption, long eventID, int buttonID, String color, int dayOfWeek) {
        int adjust = 0;
        boolean overlap = false;

        for (AppointmentSlot block : blocks) {
            int compHeight = block.height;
            int compTop = block.top;

            // Only slots in the same column are compared, using the day numbers chosen in
            // onPostExecute.
            if (dayOfWeek == block.day) {

                // The same top counts as nested, whatever the heights.
                if (top == compTop) {
                    adjust++;
                    overlap = true;
                } else if (top+height != compTop+compHeight) {
                    if ((top > compTop && top+height < compTop+compHeight) || (top < compTop && top+height > compTop+compHeight)) {
                        adjust++;
                        overlap = true;
                    } else if ((top < compTop && top+height > compTop && top+height < compTop+compHeight) || (top > compTop && top+height > compTop+compHeight && top < compTop+compHeight)) {
                        overlap = true;
                    }
                } else {
                    // The same bottom with a different top also counts as nested.
                    adjust++;
                    overlap = true;
                }
            }
        }

        // Full column width and exactly the computed height, placed by its top margin.
        RelativeLayout.LayoutParams blockParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        blockParam.setMargins(1, top + 1, 2, 0);

        // saturdayLayout's width is used for every column. Example: with a width of 300 px, adjust
        // 1 gives a left margin of 150 and adjust 2 gives 200, so each nested block sits further
        // right.
        int width = saturdayLayout.getWidth();
        if (adjust > 0) {
            int newLeft = (width * adjust) / (adjust + 1);
            blockParam.setMargins(newLeft, top + 1, 2, 0);
        }

        Button b = new Button(this);
        b.setLayoutParams(blockParam);
        // Integer.parseInt accepts the negative decimal form of an ARGB int, so text from the
        // provider or from the default color parses back to the same int.
        b.setBackgroundColor(Integer.parseInt(color));

        // overlapping events get a shade of their color; unknown colors stay as they are
        if (overlap == true) {
            // Only eleven exact color ints have a replacement, and the comparison uses the full
            // ARGB value.
            String lighterColor = "";
            if (Integer.parseInt(color) == Color.parseColor("#A4BDfC")) {
                lighterColor = "#B9Cefd";
            } else if (Integer.parseInt(color) == Color.parseColor("#7AE7BF")) {
                lighterColor = "#6Ad7af";
            } else if (Integer.parseInt(color) == Color.parseColor("#DBADFF")) {
                lighterColor = "#eBbDff";
            } else if (Integer.parseInt(color) == Color.parseColor("#FF887C")) {
                lighterColor = "#FF988c";
            } else if (Integer.parseInt(color) == Color.parseColor("#FBD75B")) {
                lighterColor = "#ebc74b";
            } else if (Integer.parseInt(color) == Color.parseColor("#FFB878")) {
                lighterColor = "#FFc989";
            } else if (Integer.parseInt(color) == Color.parseColor("#46D6DB")) {
                lighterColor = "#56e6cf";
            } else if (Integer.parseInt(color) == Color.parseColor("#E1E1E1")) {
                lighterColor = "#d1d1d1";
            } else if (Integer.parseInt(color) == Color.parseColor("#5484ED")) {
                lighterColor = "#6594fe";
            } else if (Integer.parseInt(color) == Color.parseColor("#51B749")) {
                lighterColor = "#62c860";
            } else if (Integer.parseInt(color) == Color.parseColor("#DC2127")) {
                lighterColor = "#ed4139";
            }
            // An empty result means the color is not in the list, so the base color set above
            // stays.
            if (!lighterColor.equals("")) {
                b.setBackgroundColor(Color.parseColor(lighterColor));
            }
        }

        // Text size 10 is in scaled pixels, and the small negative top padding raises the caption
        // slightly.
        b.setText(caption);
        b.setTextSize(10);
        b.setPadding(0, -3, 0, 0);
        b.setTextColor(Color.parseColor("#FFFFFF"));
        // The id must equal the slot's buttonId so that clearBlocks and the click listener can
        // find this button.
        b.setId(buttonID);
        b.setOnClickListener(blockClickListener);

        // Recorded after the overlap test, so later events in the same load compare against this
        // block while it never compares against itself.
        blocks.add(createBlock(eventID, buttonID, height, top, dayOfWeek));

        return b;
    }

    /**
     * Deletes occurrences between startTime and endTime, in epoch milliseconds, on the thread
     * pool; the two values arrive as params[0] and params[1].
     */
    public void deleteEvents(long startTime, long endTime) {
        new DeleteEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startTime, endTime);
    }

    /**
     * Shows the week that contains the given calendar, or the current week when it is null. The
     * passed object itself becomes weekStart and is moved to its week's first day at midnight, so
     * the caller's instance changes. It then refills the headers, clears the buttons and starts a
     * load.
     */
    public void showWeek(Calendar week) {
        weekStart = Calendar.getInstance();
        if (week != null) { weekStart = week; }
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        // A square chosen earlier no longer applies to the new week.
        selectedDateMillis = 0;

        int day = weekStart.get(Calendar.DAY_OF_MONTH);
        fillWeekHeaders(day);

        clearBlocks();

        try {
           new LoadWeekEventsTask(Appointments20Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch (Exception ex) {
           Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a tap on a 20-minute grid square. It flashes the square, computes the square's start
     * from weekStart and the view id, stores it in selectedDateMillis and opens the
     * new-appointment dialog.
     */
    public void squareClicked(View v) {
        int color = Color.parseColor("#D8D8D8");
        v.setBackgroundColor(color);
        // The grey flash is undone 1 ms later on the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }, 1);

        // A copy of weekStart, snapped again to the first day at midnight, so the additions below
        // do not change weekStart.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(weekStart.getTimeInMillis());
        cal.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);


        // each square sets the start of its 20 minute slot
        switch (v.getId()) {
          // FIRST DAY OF THE WEEK
          case R.id.square_first_day_0_020         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 0 ); break;
          // Ids read <day>_<start>_<end>, and only the start is applied: the day offset from
          // weekStart, then hours, then 0, 20 or 40 minutes. This square starts at 00:20 on the
          // first column's day.
          case R.id.square_first_day_020_040       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_040_1         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_1_120         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_120_140       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_140_2         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_2_220         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_220_240       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_240_3         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_3_320         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_320_340       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_340_4         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_4_420         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_420_440       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_440_5         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_5_520         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_520_540       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_540_6         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_6_620         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_620_640       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_640_7         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_7_720         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_720_740       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_740_8         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 40); break;
          // 08:00 on the first column's day, the row that eightAmLabel marks.
          case R.id.square_first_day_8_820         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_820_840       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_840_9         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_9_920         : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_920_940       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_940_10        : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_10_1020       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1020_1040     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1040_11       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_11_1120       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1120_1140     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 20); break;
          // The end named in the id is the next hour, but only 11 hours and 40 minutes are added,
          // giving 11:40.
          case R.id.square_first_day_1140_12       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_12_1220       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1220_1240     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1240_13       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_13_1320       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1320_1340     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1340_14       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_14_1420       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1420_1440     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1440_15       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_15_1520       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1520_1540     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1540_16       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_16_1620       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1620_1640     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1640_17       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_17_1720       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1720_1740     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1740_18       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_18_1820       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1820_1840     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1840_19       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_19_1920       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_1920_1940     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_1940_20       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_20_2020       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_2020_2040     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_2040_21       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_21_2120       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_2120_2140     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_2140_22       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_22_2220       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_2220_2240     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_first_day_2240_23       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_first_day_23_2320       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_first_day_2320_2340     : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 20); break;
          // The last square of the day starts at 23:40; the 24 in the id is its end, not an added
          // day.
          case R.id.square_first_day_2340_24       : cal.add(Calendar.DAY_OF_WEEK, 0); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 40); break;
          // SECOND DAY OF THE WEEK
          case R.id.square_second_day_0_020        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 0 ); break;
          // Second column, one day after weekStart. add carries across month ends, so with
          // weekStart on the 31st this square lands on the 1st at 00:20.
          case R.id.square_second_day_020_040      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_040_1        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_1_120        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_120_140      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_140_2        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_2_220        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_220_240      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_240_3        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_3_320        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_320_340      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_340_4        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_4_420        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_420_440      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_440_5        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_5_520        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_520_540      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_540_6        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_6_620        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_620_640      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_640_7        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_7_720        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_720_740      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_740_8        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 40); break;
          // Example: with weekStart on Monday the 10th, this square gives Tuesday the 11th at
          // 08:00.
          case R.id.square_second_day_8_820        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_820_840      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_840_9        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_9_920        : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_920_940      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_940_10       : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_10_1020      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1020_1040    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1040_11      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_11_1120      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1120_1140    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1140_12      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_12_1220      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1220_1240    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1240_13      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_13_1320      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1320_1340    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1340_14      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_14_1420      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1420_1440    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1440_15      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_15_1520      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1520_1540    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1540_16      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_16_1620      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1620_1640    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1640_17      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_17_1720      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1720_1740    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1740_18      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_18_1820      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1820_1840    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1840_19      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_19_1920      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_1920_1940    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_1940_20      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_20_2020      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_2020_2040    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_2040_21      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_21_2120      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_2120_2140    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_2140_22      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_22_2220      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_2220_2240    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_2240_23      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_second_day_23_2320      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_second_day_2320_2340    : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_second_day_2340_24      : cal.add(Calendar.DAY_OF_WEEK, 1); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 40); break;
          // THIRD DAY OF THE WEEK
          case R.id.square_third_day_0_020         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 0 ); break;
          // Third column, two days after weekStart; this square starts at 00:20.
          case R.id.square_third_day_020_040       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_040_1         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_1_120         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_120_140       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_140_2         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_2_220         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_220_240       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_240_3         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_3_320         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_320_340       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_340_4         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_4_420         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_420_440       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_440_5         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_5_520         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_520_540       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_540_6         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_6_620         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_620_640       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_640_7         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_7_720         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_720_740       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_740_8         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_8_820         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_820_840       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_840_9         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_9_920         : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_920_940       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_940_10        : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_10_1020       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1020_1040     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1040_11       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_11_1120       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1120_1140     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1140_12       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 40); break;
          // Noon on the third column's day.
          case R.id.square_third_day_12_1220       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1220_1240     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1240_13       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_13_1320       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1320_1340     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1340_14       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_14_1420       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1420_1440     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1440_15       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_15_1520       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1520_1540     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1540_16       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_16_1620       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1620_1640     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1640_17       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_17_1720       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1720_1740     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1740_18       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_18_1820       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1820_1840     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1840_19       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_19_1920       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_1920_1940     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_1940_20       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_20_2020       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_2020_2040     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_2040_21       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_21_2120       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_2120_2140     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_2140_22       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_22_2220       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_2220_2240     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_2240_23       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_third_day_23_2320       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_third_day_2320_2340     : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_third_day_2340_24       : cal.add(Calendar.DAY_OF_WEEK, 2); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 40); break;
          // FOURTH DAY OF THE WEEK
          case R.id.square_fourth_day_0_020        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 0 ); break;
          // Fourth column, three days after weekStart; this square starts at 00:20.
          case R.id.square_fourth_day_020_040      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_040_1        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_1_120        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_120_140      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_140_2        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_2_220        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_220_240      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_240_3        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_3_320        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_320_340      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_340_4        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_4_420        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_420_440      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_440_5        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_5_520        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_520_540      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_540_6        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_6_620        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_620_640      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_640_7        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_7_720        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_720_740      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_740_8        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_8_820        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_820_840      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_840_9        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_9_920        : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_920_940      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_940_10       : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_10_1020      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1020_1040    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1040_11      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_11_1120      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1120_1140    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1140_12      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_12_1220      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1220_1240    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1240_13      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_13_1320      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1320_1340    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1340_14      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_14_1420      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1420_1440    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1440_15      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_15_1520      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1520_1540    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1540_16      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_16_1620      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1620_1640    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1640_17      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_17_1720      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1720_1740    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1740_18      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_18_1820      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1820_1840    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1840_19      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_19_1920      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_1920_1940    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_1940_20      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_20_2020      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_2020_2040    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_2040_21      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_21_2120      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_2120_2140    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_2140_22      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_22_2220      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_2220_2240    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_2240_23      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fourth_day_23_2320      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fourth_day_2320_2340    : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fourth_day_2340_24      : cal.add(Calendar.DAY_OF_WEEK, 3); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 40); break;
          // FIFTH DAY OF THE WEEK
          case R.id.square_fifth_day_0_020         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 0 ); break;
          // Fifth column, four days after weekStart; this square starts at 00:20.
          case R.id.square_fifth_day_020_040       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_040_1         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_1_120         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_120_140       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_140_2         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_2_220         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_220_240       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_240_3         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_3_320         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_320_340       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_340_4         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_4_420         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_420_440       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_440_5         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_5_520         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_520_540       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_540_6         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_6_620         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_620_640       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_640_7         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_7_720         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_720_740       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_740_8         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_8_820         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_820_840       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_840_9         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_9_920         : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_920_940       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_940_10        : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_10_1020       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1020_1040     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1040_11       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_11_1120       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1120_1140     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1140_12       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_12_1220       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1220_1240     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1240_13       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_13_1320       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1320_1340     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1340_14       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_14_1420       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1420_1440     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1440_15       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_15_1520       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1520_1540     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1540_16       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_16_1620       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1620_1640     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1640_17       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_17_1720       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1720_1740     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1740_18       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_18_1820       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1820_1840     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1840_19       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_19_1920       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_1920_1940     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_1940_20       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_20_2020       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_2020_2040     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_2040_21       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_21_2120       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_2120_2140     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_2140_22       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_22_2220       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_2220_2240     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_2240_23       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_fifth_day_23_2320       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_fifth_day_2320_2340     : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_fifth_day_2340_24       : cal.add(Calendar.DAY_OF_WEEK, 4); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 40); break;
          // SIXTH DAY OF THE WEEK
          case R.id.square_sixth_day_0_020         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 0 ); break;
          // Sixth column, five days after weekStart; this square starts at 00:20.
          case R.id.square_sixth_day_020_040       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_040_1         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_1_120         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_120_140       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_140_2         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_2_220         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_220_240       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_240_3         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_3_320         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_320_340       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_340_4         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_4_420         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_420_440       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_440_5         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_5_520         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_520_540       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_540_6         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_6_620         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_620_640       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_640_7         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_7_720         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_720_740       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_740_8         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_8_820         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_820_840       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_840_9         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_9_920         : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_920_940       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_940_10        : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_10_1020       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1020_1040     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1040_11       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_11_1120       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1120_1140     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1140_12       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_12_1220       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1220_1240     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1240_13       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_13_1320       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1320_1340     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1340_14       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_14_1420       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1420_1440     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1440_15       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_15_1520       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1520_1540     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1540_16       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_16_1620       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1620_1640     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1640_17       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_17_1720       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1720_1740     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1740_18       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_18_1820       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1820_1840     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1840_19       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_19_1920       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_1920_1940     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_1940_20       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_20_2020       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_2020_2040     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_2040_21       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_21_2120       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_2120_2140     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_2140_22       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_22_2220       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_2220_2240     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_2240_23       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_sixth_day_23_2320       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_sixth_day_2320_2340     : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_sixth_day_2340_24       : cal.add(Calendar.DAY_OF_WEEK, 5); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 40); break;
          // SEVENTH DAY OF THE WEEK
          case R.id.square_seventh_day_0_020       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 0 ); break;
          // Seventh column, six days after weekStart; this square starts at 00:20.
          case R.id.square_seventh_day_020_040     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_040_1       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 0 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_1_120       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_120_140     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_140_2       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 1 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_2_220       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_220_240     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_240_3       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 2 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_3_320       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_320_340     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_340_4       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 3 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_4_420       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_420_440     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_440_5       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 4 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_5_520       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_520_540     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_540_6       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 5 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_6_620       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_620_640     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_640_7       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 6 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_7_720       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_720_740     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_740_8       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 7 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_8_820       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_820_840     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_840_9       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 8 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_9_920       : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_920_940     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_940_10      : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 9 ); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_10_1020     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1020_1040   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1040_11     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 10); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_11_1120     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1120_1140   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1140_12     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 11); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_12_1220     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1220_1240   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1240_13     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 12); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_13_1320     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1320_1340   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1340_14     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 13); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_14_1420     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1420_1440   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1440_15     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 14); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_15_1520     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1520_1540   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1540_16     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 15); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_16_1620     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1620_1640   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1640_17     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 16); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_17_1720     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1720_1740   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1740_18     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 17); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_18_1820     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1820_1840   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1840_19     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 18); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_19_1920     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_1920_1940   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_1940_20     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 19); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_20_2020     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_2020_2040   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_2040_21     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 20); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_21_2120     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_2120_2140   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_2140_22     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 21); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_22_2220     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_2220_2240   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 20); break;
          case R.id.square_seventh_day_2240_23     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 22); cal.add(Calendar.MINUTE, 40); break;
          case R.id.square_seventh_day_23_2320     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 0 ); break;
          case R.id.square_seventh_day_2320_2340   : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 20); break;
          // The latest start the grid offers: six days after weekStart, at 23:40.
          case R.id.square_seventh_day_2340_24     : cal.add(Calendar.DAY_OF_WEEK, 6); cal.add(Calendar.HOUR_OF_DAY, 23); cal.add(Calendar.MINUTE, 40); break;
          // An unknown id returns before selectedDateMillis changes, so no dialog opens and the
          // previous selection stays.
          default:
              return;
        }

        // Epoch milliseconds of the square's start, which addAppointmentClick passes to the
        // dialog.
        selectedDateMillis = cal.getTimeInMillis();

        addAppointmentClick(null);
    }

    /**
     * Calls only the superclass; returning to this activity does not reload the week by itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inflates the menu whose items onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_appointments, menu);
        return true;
    }

    /**
     * Handles the options menu. Items that change the filter write it and then call init, which
     * rebuilds the filter, the title and the week. Items that switch views store the chosen
     * activity's name under "appointmentsActivity", start that activity and finish this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returns to the current week without changing the filter.
            case R.id.action_show_this_week:
                showWeek(null);
                return true;
            case R.id.action_show_all_events:
                // Toggles between 0 and 1. init then rebuilds the location filter, and the load
                // task nulls it again while the flag is 1. init also returns to the current week.
                if (showAllCalendars == 0) { showAllCalendars = 1;  Toast.makeText(this, "All calendar events.", Toast.LENGTH_LONG).show(); }
                else                       { showAllCalendars = 0;  Toast.makeText(this, "Only Folda events.", Toast.LENGTH_LONG).show(); }
                init();
                return true;
            case R.id.action_show_list:
                // The choice is stored in preferences before the list activity starts and this one
                // finishes.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "AppointmentsListActivity").apply();

                Intent intent = new Intent(this, AppointmentsListActivity.class);
                startActivity(intent);
                finish();
                return true;
            case R.id.action_delete_multiple_events:
                FragmentManager fm = getSupportFragmentManager();
                // Shows the date-range dialog; no range or arguments are passed to it.
                DateRangeDialogFragment dialog = new DateRangeDialogFragment();
                dialog.show(fm, "dialog");
                return true;
            case R.id.appointments_action_help:
                       AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                       helpBuilder.setMessage(R.string.help_appointments);
                       helpBuilder.show();
                return true;
            case R.id.appointments_action_sync_instructions:
                        // Opens a fixed web address in whatever app handles ACTION_VIEW;
                        // startActivity throws if no app does.
                        String url = "https://youtu.be/7toxNfrIvHk";
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                return true;
            case R.id.action_20:
                // Records this activity as the chosen view and stays on it.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "Appointments20Activity").apply();
                return true;
            case R.id.action_30:
                // Records another appointments activity as the chosen view, opens it and finishes
                // this one.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "Appointments30Activity").apply();

                Intent intent30 = new Intent(this, Appointments30Activity.class);
                startActivity(intent30);
                finish();
                return true;
            case R.id.action_60:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "Appointments60Activity").apply();

                Intent intent60 = new Intent(this, Appointments60Activity.class);
                startActivity(intent60);
                finish();
                return true;
            case R.id.action_operatory_1:
                // Operatory 1 is stored, then init re-reads it and filters on its three spellings;
                // the items for 2 to 4 work the same way.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("operatory", "1").apply();
                init();
                return true;
            case R.id.action_operatory_2:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("operatory", "2").apply();
                init();
                return true;
            case R.id.action_operatory_3:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("operatory", "3").apply();
                init();
                return true;
            case R.id.action_operatory_4:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("operatory", "4").apply();
                init();
                return true;
            case R.id.action_operatory_all:
                // An empty value removes the operatory filter, so init returns to matching every
                // fixed location value.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("operatory", "").apply();
                init();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finds occurrences whose title matches a search term within 366 days either side of now,
     * lists them in a dialog, and opens the edit dialog for the one picked. eventIds, eventBegins
     * and resultAdapter are filled in the same order with one entry per match, so a list index
     * selects the matching id and start.
     */
    public class SearchEventsTask extends AsyncTask<String, Void, Boolean> {
        final Appointments20Activity owner;
        private String searchTerm = "";
        private String resultText = "";
        /**
         * Number of matches, shown in the placeholder entry when the list is empty.
         */
        private int matchCount = 0;
        /**
         * Parallel lists: the n-th id and the n-th start belong to the n-th adapter entry.
         */
        private ArrayList<Long> eventIds = new ArrayList<>();
        private ArrayList<Long> eventBegins = new ArrayList<>();
        private final WeakReference<Appointments20Activity> activityRef;
        private Context context;
        private ProgressDialog progressDialog;
        private Exception error;

        /**
         * Backs the result dialog. doInBackground adds one entry per match, and when there are no
         * matches onPostExecute adds one placeholder.
         */
        private ArrayAdapter<String> resultAdapter;

        /**
         * Unlike LoadWeekEventsTask, it does not register itself on the activity, so several
         * searches can each show their own dialog.
         */
        public SearchEventsTask(Appointments20Activity activity) {
            super();
            this.owner = Appointments20Activity.this;

            this.activityRef = new WeakReference<>(activity);
            this.context = Appointments20Activity.this;
            this.progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
            this.resultAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        }

        /**
         * Queries the provider with TITLE LIKE the term, over the span from 366 days before now to
         * 366 days after, and records each match.
         */
        protected Boolean doInBackground(String... params) {

            try {
                long begin = 0;
                long end = 0;
                Calendar cal = Calendar.getInstance();
                // Moving 366 days back and then 366 * 2 days forward from there ends 366 days
                // after now.
                cal.add(Calendar.DAY_OF_YEAR, -366);
                begin = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_YEAR, 366*2);
                end = cal.getTimeInMillis();

                String selection = "";
                searchTerm = params[0];
                String[] selArgs = new String[]{searchTerm};

                ContentResolver cr = owner.getContentResolver();

                // Construct the query with the desired date range.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, begin);
                ContentUris.appendId(builder, end);

                // The term is bound as the whole LIKE pattern with no wildcards added, so a title
                // must match it as a whole; SQLite's LIKE compares ASCII letters without regard to
                // case.
                selection = CalendarContract.Instances.TITLE + " LIKE ?";

                String[] eventColumns = EVENT_COLUMNS.toArray(new String[EVENT_COLUMNS.size()]);

                // Submit the query
                Cursor cursor = cr.query(builder.build(),
                        eventColumns,
                        selection,
                        selArgs,
                        CalendarContract.Instances.BEGIN);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Long eventID = cursor.getLong(0);
                            Long startTime = cursor.getLong(1);
                            if (startTime != null) {
                                // Entry text: the term, then the full weekday name, the "MMM dd,
                                // yyyy" date and the 24-hour time of the occurrence's start.
                                String showSearchTerm = searchTerm + " " + owner.formatMillis(startTime, "EEEE") + " " + owner.formatMillis(startTime, "MMM dd, yyyy") + " " + owner.formatMillis(startTime, "HH:mm");
                                matchCount = matchCount + 1;
                                resultText = resultText + showSearchTerm + "\n";
                                eventIds.add(eventID);
                                eventBegins.add(startTime);
                                this.resultAdapter.add(showSearchTerm);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                if (resultText.equals("")) { resultText = owner.getString(R.string.empty); }

            } catch (Exception e) {
                // Any failure is kept for onPostExecute. Entries added so far stay in the adapter,
                // but no results dialog is shown because the result is false.
                error= e;

                return false;
            }

            return true;
        }

        /**
         * On the UI thread, reports an error the same way the load task does. Then, if the search
         * succeeded and the activity is alive, it shows the results in a cancelable list dialog.
         */
        protected void onPostExecute(Boolean result) {
            if (this.error != null ) {
                if (activityRef.get() != null && !activityRef.get().isFinishing()){
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage(error.toString());
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
                Toast.makeText(context,error.toString(), Toast.LENGTH_LONG).show();
            }

            if (result && activityRef.get() != null && !activityRef.get().isFinishing()) {
                AlertDialog.Builder builderSearch = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                builderSearch.setCancelable(true);

                // The same range formula as the query, used here only for the placeholder text.
                long begin = 0;
                long end = 0;
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, -366);
                begin = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_YEAR, 366*2);
                end = cal.getTimeInMillis();

                // With no matches, one placeholder entry shows the term, the searched range and a
                // count of 0.
                if (this.resultAdapter != null && this.resultAdapter.getCount() == 0) { this.resultAdapter.add(searchTerm + "\n" + owner.getString(R.string.empty) + "\n" + owner.formatMillis(begin, "MMM dd, yyyy") + " - " + owner.formatMillis(end, "MMM dd, yyyy") + ":" + "\n" + String.valueOf(matchCount) + " " + owner.getString(R.string.records)); }

                builderSearch.setAdapter(this.resultAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {

                               // The placeholder has no id, so tapping it only closes the dialog.
                               if (eventIds != null && eventIds.size() > 0) {
                                   final Long eventID = eventIds.get(index);
                                   String title = "";
                                   String description = "";
                                   String hasAlarm = "";
                                   long startTime = 0;
                                   long endTime = 0;
                                   String eventColorKey = "1";
                                   String event_color = String.valueOf(Color.parseColor("#ACACAA"));

                                   String selection = "event_id" + " = ?";
                                   String[] selArgs = new String[]{eventID.toString()};

                                   ContentResolver cr = owner.getContentResolver();

                                   // This is the same detail lookup as blockClickListener: from
                                   // January 2013 to ten years ahead; the chosen occurrence, or
                                   // else the last matching row, wins.
                                   Calendar cal = Calendar.getInstance();
                                           int year = cal.get(Calendar.YEAR);
                                           cal.set(2013, Calendar.JANUARY, 1);
                                           long rangeStart = cal.getTimeInMillis();
                                           cal.set(year + 10, Calendar.JANUARY, 1);
                                           long rangeEnd = cal.getTimeInMillis();

                                   Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                                   ContentUris.appendId(builder, rangeStart);
                                   ContentUris.appendId(builder, rangeEnd);

                                   String[] eventColumns = EVENT_COLUMNS.toArray(new String[EVENT_COLUMNS.size()]);

                                   // No sort order here; the loop below stops at the row whose
                                   // begin equals the chosen occurrence's start.
                                   Cursor cursor = cr.query(builder.build(),
                                                                        eventColumns,
                                                                        selection,
                                                                        selArgs,
                                                                        null);

                                   if (cursor != null) {
                                       if (cursor.moveToFirst()) {
                                             do {
                                                 startTime = cursor.getLong(1);
                                                 endTime = cursor.getLong(4);
                                                 description = cursor.getString(3);
                                                 title = cursor.getString(2);
                                                 hasAlarm = cursor.getString(6);
                                                 eventColorKey = cursor.getString(9);
                                                 event_color = cursor.getString(8);
                                             } while (startTime != eventBegins.get(index).longValue() && cursor.moveToNext());
                                       }
                                       cursor.close();
                                   }

                                   // Null text columns become empty strings, as in
                                   // blockClickListener.
                                   description = description == null ? "" : description;
                                   title = title == null ? "" : title;
                                   hasAlarm = hasAlarm == null ? "" : hasAlarm;

                                   FragmentManager fm = owner.getSupportFragmentManager();
                                   EditAppointmentDialog eventDetailsDialog = new EditAppointmentDialog();

                                   Bundle args = new Bundle();

                                   args.putString("eventID", eventID.toString()); // We will need the event id for update and delete.
                                   args.putString("description", description);
                                   args.putString("title", title);
                                   args.putLong("begin",startTime);
                                   args.putLong("end", endTime);
                                   args.putString("has_alarm", hasAlarm);
                                   args.putString("parentActivity", "Appointments20Activity");
                                   if (eventColorKey != null){
                                       args.putString("colorKey", eventColorKey);
                                   }else{
                                       args.putString("colorKey", "1");
                                   }
                                   if (event_color != null){
                                       args.putString("color", event_color);
                                   }else{
                                       args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
                                   }
                                   eventDetailsDialog.setArguments(args);
                                   eventDetailsDialog.show(fm, "dialog");
                               }

                                // The list dialog closes after every pick, including the
                                // placeholder.
                                dialog.dismiss();
                            }
                });

                builderSearch.show();
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(owner.getString(R.string.please_wait));
            progressDialog.show();
        }
    }

    /**
     * Loads the account's patients from Firestore and offers their names in a popup anchored to
     * the tapped view. Choosing a name starts SearchEventsTask with that name as the title
     * pattern. The read uses firestoreSource, so for the cache-only account it returns only
     * locally cached documents.
     */
    public void queryPatientsClick(View v) {
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.image_click);
        v.startAnimation(myAnim);

        final ArrayList<String> names = new ArrayList<>();

        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // Collection path "users/<stored id>/patients", one document per patient.
            String path = "users/" + getStoredUserId() + "/patients";
            final Task<QuerySnapshot> task = db.collection(path).get(this.firestoreSource);

            task.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                     @Override public void onSuccess(QuerySnapshot querySnapshot) {
                          if (querySnapshot != null) {

                             for (QueryDocumentSnapshot document : querySnapshot) {
                                // Each document is mapped onto Patient, and only its name field is
                                // used.
                                Patient patient = document.toObject(Patient.class);
                                names.add(patient.name);
                             }

                             if (names.size() > 0) {
                                PopupMenu popupMenu = new PopupMenu(Appointments20Activity.this, v);
                                // Menu item ids and order run 1, 2, 3 and so on in query order;
                                // the click handler uses only the item's title.
                                int item_id = 1;

                                for (String name : names) {
                                   popupMenu.getMenu().add(Menu.NONE, item_id, item_id, name);
                                   item_id = item_id + 1;
                                }

                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        String selectedName = item.getTitle().toString();

                                        new SearchEventsTask(Appointments20Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedName);

                                        return true;
                                    }
                                });

                                popupMenu.show();

                            } else {
                                // A successful read with no documents shows the empty notice
                                // instead of a popup.
                                Toast.makeText(context, getString(R.string.empty), Toast.LENGTH_LONG).show();
                            }
                          }
                     }
            });
            task.addOnFailureListener(new OnFailureListener() {
                     @Override public void onFailure(Exception ex) {
                            Toast.makeText(Appointments20Activity.this, ex.toString(), Toast.LENGTH_LONG).show();
                     }
            });
        }
        catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back finishes the activity, and the key event is still passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

       if (keyCode == KeyEvent.KEYCODE_BACK)  {
           finish(); // Exit current activity
       }

       return super.onKeyDown(keyCode, event);
    }

    /**
     * Deletes the occurrences that the current location filter shows within a given range, one
     * call per occurrence, then reloads the shown week. doInBackground runs the query and the
     * deletions, and onPostExecute reports the count or the error.
     */
    public class DeleteEventsTask extends AsyncTask<Long, Void, Boolean> {
        final Appointments20Activity owner;
        /**
         * Sum of deleteOccurrence's return values over all rows.
         */
        int deletedCount = 0;
        private final WeakReference<Appointments20Activity> activityRef;
        private Context context;
        private ProgressDialog progressDialog;
        private Exception error;

        public DeleteEventsTask(Appointments20Activity activity) {
            super();
            this.owner = Appointments20Activity.this;
            this.activityRef = new WeakReference<>(activity);
            this.context = Appointments20Activity.this;
            this.progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        }

        /**
         * params[0] and params[1] are the range start and end in epoch milliseconds.
         */
        protected Boolean doInBackground(Long... params) {
            long begin = params[0];
            long end = params[1];

            try {
                ContentResolver cr = owner.getContentResolver();

                // Uses the same shared filter as the week view, so it deletes only what the view
                // would list in this range; with show-all on, every instance is taken.
                if (showAllCalendars == 1) {  calendarFilterArgs = null; calendarSelection = null;  }

                // Construct the query with the desired date range.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, begin);
                ContentUris.appendId(builder, end);

                String[] eventColumns = EVENT_COLUMNS.toArray(new String[EVENT_COLUMNS.size()]);

                // Submit the query and get a Cursor object back.
                Cursor cursor = cr.query(builder.build(), eventColumns, calendarSelection, calendarFilterArgs, CalendarContract.Instances.BEGIN);

                if (cursor != null) {
                    // finally closes the cursor even when a deletion throws, and the exception
                    // then reaches the outer catch.
                    try {
                    if (cursor.moveToFirst()) {
                        do {
                            Long eventId = cursor.getLong(0);

                            // A recurring event gets each of its occurrences in the range
                            // cancelled, so the rest of the series stays.
                            deletedCount += DateRangeDialogFragment.deleteOccurrence(cr, eventId, cursor.getLong(1));
                        } while (cursor.moveToNext());
                    }
                    } finally {
                        cursor.close();
                    }
                }

            } catch (Exception e) {
                error= e;

                return false;
            }

            return true;
        }

        /**
         * Shows errors the same way the other tasks do. On success it reports the count and
         * reloads the same week through showWeek, which also clears selectedDateMillis.
         */
        protected void onPostExecute(Boolean result) {
            if (this.error != null ) {
                if (activityRef.get() != null && !activityRef.get().isFinishing()){
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    builder.setTitle("Error");
                    builder.setMessage(error.toString());
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
                Toast.makeText(context,error.toString(), Toast.LENGTH_LONG).show();
            }

            if (result) {
                Toast.makeText(context, context.getString(R.string.deleted_appointments) + ": " + Integer.toString(deletedCount), Toast.LENGTH_LONG).show();
                showWeek(weekStart);
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(owner.getString(R.string.please_wait));
            progressDialog.show();
        }
    }

}
