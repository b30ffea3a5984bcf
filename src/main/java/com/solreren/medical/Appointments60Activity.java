/*
 * Shows one week of device calendar appointments as buttons in seven day columns, normally
 * filtered by event location, and lets the user open, add, search for and bulk-delete them. init
 * builds the location filter from the stored operatory, sets weekStart to the current week and
 * starts LoadWeekTask. That task queries the calendar Instances table in the background, then
 * places buttons on the main thread through addEventButton, recording each in the static
 * eventSlots list that overlap checks and button taps read. Week navigation, showWeekOf and a
 * finished DeleteEventsTask all follow the same order: set weekStart, refresh the header labels,
 * clearEventViews, then start a new load, and a generation counter lets only the newest load add
 * buttons. Tapping a button rereads that event and opens EditAppointmentDialog, tapping an empty
 * hour cell opens NewAppointmentDialog at that time, and a patient list read from Firestore feeds
 * SearchEventsTask, whose results open the same edit dialog.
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

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Patient;

/**
 * This activity displays appointments from the device calendar in a week view.
 * The parties involved this activity are:
 * - Android CalendarContract calendar provider.
 * - Firebase Firestore (list of patients).
 * - EditAppointmentDialog - shows the details of a clicked appointment.
 * - NewAppointmentDialog - add a new appointment.
 * - DateRangeDialogFragment - delete several appointments.
 */
public class Appointments60Activity extends AppCompatActivity {

    long rangeStart = 0;
    long rangeEnd = 0;
    int blockTop;
    int blockHeight;
    /**
     * Midnight of the first day of the displayed week, using the locale's first day of week. init,
     * resetWeekStart and showWeekOf replace it, and the next and previous buttons move it.
     * LoadWeekTask reads it for the query window, the button click listener reads it to pick an
     * occurrence, squareClicked reads it to turn a tapped cell into a time, and DeleteEventsTask
     * hands it back to showWeekOf.
     */
    Calendar weekStart;
    /**
     * Selection arguments for selectionClause, one accepted event location per placeholder. init
     * fills it from the operatory preference. LoadWeekTask and DeleteEventsTask set it to null
     * while all events are shown, and it stays null until init builds it again, which the menu
     * does whenever the toggle changes.
     */
    String[] folderNames;
    /**
     * Stored operatory value. The empty string means none is chosen, which widens the location
     * filter to every variant and keeps the default toolbar title.
     */
    String operatory = "";
    /**
     * Projection shared by every calendar query in this activity. Cursor reads use fixed positions
     * (0 event id, 1 begin, 2 title, 3 description, 4 end, 6 alarm flag, 8 color, 9 color key), so
     * the order in which onCreate adds the columns must match those reads.
     */
    public static final ArrayList<String> EVENT_COLUMNS = new ArrayList<String>();
    /**
     * One slot per event button now on screen, holding its event id, view id, pixel top, pixel
     * height and column value. addEventButton reads it to detect overlaps, the button click
     * listener reads it to map a view id back to an event, and clearEventViews empties it. Being
     * static, it is shared by every instance of this activity.
     */
    public static ArrayList<AppointmentSlot> eventSlots = new ArrayList<>();
    /**
     * Day entries appended next to each placed button and cleared together with eventSlots.
     */
    public static ArrayList<AppointmentSlot> dayEventSlots = new ArrayList<>();
    Context context;
    /**
     * SQL selection over eventLocation with one ? per entry in folderNames. The two must stay the
     * same length, because each argument binds to one placeholder in order.
     */
    String selectionClause = "";
    /**
     * Set from the latest LoadWeekTask's own list in its onPostExecute and read there.
     */
    public ArrayList<WeekEvent> weekAppointments;

    /**
     * Number of the latest LoadWeekTask; only that task places buttons.
     */
    private int loadGeneration = 0;
    /**
     * 1 when every calendar event is listed regardless of location, 0 when only the filtered
     * locations are. The options menu toggles it and then calls init.
     */
    int showAllEvents = 0;
    Toolbar toolbar;

    /**
     * Start time chosen by tapping a grid cell, in milliseconds, or 0 when none is chosen.
     * addAppointmentClick passes it to NewAppointmentDialog, and showWeekOf resets it.
     */
    long selectedDateMillis = 0;

    /**
     * Where Firestore reads of the patient list come from. onCreate switches it to the local cache
     * for one fixed account.
     */
    Source firestoreSource = Source.DEFAULT;

    //WeekView
    private TextView dateLabel, sundayLabel, mondayLabel, tuesdayLabel, wednesdayLabel, thursdayLabel, fridayLabel, saturdayLabel;
    /**
     * Hour label that init scrolls to once the layout has been measured.
     */
    private TextView eightAmLabel;
    private ScrollView weekScrollView;
    /**
     * Day columns that event buttons are added to. They run left to right from the locale's first
     * day of week, so sundayLayout is the first column even when the week starts on Monday or
     * Saturday.
     */
    private RelativeLayout sundayLayout, mondayLayout, tuesdayLayout, wednesdayLayout, thursdayLayout, fridayLayout, saturdayLayout;

    /**
     * Builds the column projection, picks the Firestore source, wires the toolbar and views, then
     * either shows the permission message or calls init and hooks up week navigation. The
     * navigation listeners are set only after init, so when the permission message is shown the
     * buttons do nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments_60);

        // Positions in this list are the column indexes used by every cursor read; the trailing
        // number comments give them.
        EVENT_COLUMNS.add(CalendarContract.Instances.EVENT_ID);      // 0
        EVENT_COLUMNS.add(CalendarContract.Instances.BEGIN);         // 1
        EVENT_COLUMNS.add(CalendarContract.Instances.TITLE);         // 2
        EVENT_COLUMNS.add(CalendarContract.Instances.DESCRIPTION);   // 3
        EVENT_COLUMNS.add(CalendarContract.Instances.END);           // 4
        EVENT_COLUMNS.add(CalendarContract.Instances.EVENT_LOCATION);// 5
        EVENT_COLUMNS.add(CalendarContract.Instances.HAS_ALARM);     // 6
        EVENT_COLUMNS.add(CalendarContract.Instances.CALENDAR_ID);   // 7
        // Position 8 holds the display color on API 16 and later and the calendar color before
        // that, so cursor.getString(8) reads a color either way.
        if (Build.VERSION.SDK_INT >= 16)
            EVENT_COLUMNS.add(CalendarContract.Instances.DISPLAY_COLOR);// 8 >= VERSION_CODES.JELLY_BEAN
        else
            EVENT_COLUMNS.add(CalendarContract.Instances.CALENDAR_COLOR);// 8
        EVENT_COLUMNS.add(CalendarContract.Instances.EVENT_COLOR_KEY);   // 9

        context = this;

        // For this one stored account, patient reads come from the Firestore local cache and do
        // not contact the server.
        if (getStoredUserEmail().equals("demo@demo.example")) {
            firestoreSource = Source.CACHE;
        }

        toolbar = findViewById(R.id.appointments_60_toolbar);
        setSupportActionBar(toolbar);
        // The title and home button are set only when the layout has a toolbar, and
        // getSupportActionBar is then expected to return the bar just installed.
        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ImageButton buttonNext = findViewById(R.id.buttonNextDate);
        ImageButton buttonPrevious = findViewById(R.id.buttonPrevDate);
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
        weekScrollView = findViewById(R.id.scrollViewWeekView);

        // On API 23 and later the four runtime permissions are checked but not requested here. If
        // any is missing, or the system asks for a rationale for any of them, a dialog explains
        // this and its only button closes the activity.
        if (Build.VERSION.SDK_INT >= 23) {
            //without the calendar permissions, show a message and leave
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)
                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)
                    || shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
            ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                builder.setMessage(getString(R.string.permissions) + "\n" + getString(R.string.permissions_denied))
                        .setPositiveButton("Return",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                builder.show();
                // Returning here skips init and the navigation listeners, so nothing is read from
                // the calendar without the permissions.
                return;
            }
        }
        // init must run before the listeners are set, because they read weekStart, which init
        // assigns.
        init();

        // Moves to the next week. weekStart is snapped to the first day of its week, advanced by
        // seven days and set to midnight: Sunday 7 at 00:00 becomes Sunday 14 at 00:00, and across
        // a month end Sunday 28 January becomes Sunday 4 February.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Snapping first keeps the step a whole week even if weekStart was left on another
                // weekday.
                weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
                weekStart.add(Calendar.WEEK_OF_MONTH, 1);
                weekStart.set(Calendar.HOUR_OF_DAY, 0);
                weekStart.set(Calendar.MINUTE, 0);
                weekStart.set(Calendar.SECOND, 0);
                weekStart.set(Calendar.MILLISECOND, 0);

                int weekStartDay = weekStart.get(Calendar.DATE);
                // The labels take the day of month of the new start, plus the month and year of
                // weekStart itself.
                updateWeekLabels(weekStartDay);

                // Old buttons and slots are removed before loading. Otherwise addEventButton would
                // compare new buttons with last week's slots, and the view ids from 1000 upward
                // would repeat.
                clearEventViews();
                try {
                    LoadWeekTask loadWeekTask = new Appointments60Activity.LoadWeekTask(Appointments60Activity.this);
                    // Tasks run on the thread pool, so several loads can overlap when the user
                    // taps quickly; the generation number in LoadWeekTask lets only the newest one
                    // add buttons.
                    loadWeekTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } catch (Exception e1) {
                    // A failure to start the task is shown as a toast and the grid stays empty.
                    Toast.makeText(context, e1.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Same steps as the next-week handler, but seven days back.
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
                weekStart.add(Calendar.WEEK_OF_MONTH, -1);
                weekStart.set(Calendar.HOUR_OF_DAY, 0);
                weekStart.set(Calendar.MINUTE, 0);
                weekStart.set(Calendar.SECOND, 0);
                weekStart.set(Calendar.MILLISECOND, 0);

                int weekStartDay = weekStart.get(Calendar.DATE);
                updateWeekLabels(weekStartDay);

                clearEventViews();
                try {
                    LoadWeekTask loadWeekTask = new Appointments60Activity.LoadWeekTask(Appointments60Activity.this);
                    loadWeekTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } catch (Exception e1) {
                    Toast.makeText(context, e1.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        });

    } // onCreate

    /**
     * Returns the stored user id, or the empty string when none is stored. It forms the middle
     * segment of the Firestore patients path.
     */
    private String getStoredUserId() {
        String storedValueReturn = "";
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        storedValueReturn = mPrefs.getString("userid", storedValueReturn);
        return  storedValueReturn;
    }

    /**
     * Returns the stored user email, or the empty string. onCreate compares it with one fixed
     * account to choose the Firestore source.
     */
    private String getStoredUserEmail() {
        String storedValueReturn = "";
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        storedValueReturn = mPrefs.getString("useremail", storedValueReturn);
        return  storedValueReturn;
    }

    /**
     * Builds the record kept for a placed button. top and height are pixels from computeBlockTop
     * and computeBlockHeight, and day is the column value passed to addEventButton, which is what
     * its overlap test compares.
     */
    public static AppointmentSlot newEventSlot(long id, int buttonId, int height, int top, int day) {
        AppointmentSlot eventSlot = new AppointmentSlot();
        eventSlot.eventId = id;
        eventSlot.buttonId = buttonId;
        eventSlot.height = height;
        eventSlot.top = top;
        eventSlot.day = day;
        return eventSlot;
    }

    /**
     * Builds an entry for dayEventSlots; only day is set on the returned slot.
     */
    public static AppointmentSlot newDayEntry(int day, int buttonId) {
        AppointmentSlot dayEntry = new AppointmentSlot();
        dayEntry.day = day;
        return dayEntry;
    }

    /**
     * A WeekEvent contains information regarding an appointment
     *
     * @param- dayOfWeek, 1-7.
     */
    public static WeekEvent newAppointment(String dayOfWeek, long id, String text, int top, int height, String color) {
        // dayOfWeek is stored as text and parsed back with Integer.parseInt in
        // LoadWeekTask.onPostExecute. color is the decimal text of an ARGB int, which
        // addEventButton parses the same way.
        WeekEvent weekEvent = new WeekEvent();
        weekEvent.dayOfWeek = dayOfWeek;
        weekEvent.eventId = id;
        weekEvent.text = text;
        weekEvent.top = top;
        weekEvent.height = height;
        weekEvent.color = color;
        return weekEvent;
    }

    /**
     * This removes all event buttons.
     */
    public void clearEventViews() {
        // Each button is found by the id it was given in addEventButton and removed from its own
        // column; a null lookup means that view is already gone and is skipped. Both slot lists
        // are cleared after the loop, so the next load starts with no overlaps and reuses ids from
        // 1000.
        int count = eventSlots.size();
        for (int i = 0; i < count; ++i) {
            View view = findViewById(eventSlots.get(i).buttonId);
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }
        }
        eventSlots.clear();
        dayEventSlots.clear();
    }

    /**
     * This sets the date to show all appointments of week.
     * Set to midnight of the first day of week. (Sunday = 1, Monday = 2, etc)
     */
    public void resetWeekStart() {
        // Starts from now and moves back to the locale's first day of the same week at
        // 00:00:00.000. For example, if it is now Thursday 11 at 15:30, the result is Monday 8 at
        // midnight with Monday as first day, or Sunday 7 with Sunday first.
        weekStart = Calendar.getInstance();
        int firstDayOfWeek = weekStart.getFirstDayOfWeek();
        weekStart.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Fills the seven column headers with day of month and short weekday name. It starts at the
     * given day of weekStart's month and steps one day per column, and shows the column that is
     * today in bold on gray. The header named sundayLabel is just the first column, whatever
     * weekday that is.
     */
    public void updateWeekLabels(int selectedDayOfMonth) {
        // A separate Calendar is stepped through the week, so weekStart is not changed.
        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.set(Calendar.YEAR, weekStart.get(Calendar.YEAR));
        startDateCalendar.set(Calendar.MONTH, weekStart.get(Calendar.MONTH));
        startDateCalendar.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth);
        startDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startDateCalendar.set(Calendar.MINUTE, 0);
        startDateCalendar.set(Calendar.SECOND, 0);
        startDateCalendar.set(Calendar.MILLISECOND, 0);

        Calendar today = Calendar.getInstance();

        //Sunday
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK (1 to 7) and getShortMonths by
        // Calendar.MONTH (0 to 11), so both arrays are indexed with the Calendar fields directly.
        String days[] = symbols.getShortWeekdays();
        String months[] = symbols.getShortMonths();
        int startDay = startDateCalendar.get(Calendar.DAY_OF_MONTH);
        String startMonth = months[startDateCalendar.get(Calendar.MONTH)];
        sundayLabel.setText(startDateCalendar.get(Calendar.DAY_OF_MONTH) + "\n" + days[startDateCalendar.get(Calendar.DAY_OF_WEEK)]);
        // Only the column matching today gets bold text on gray; every other column is reset,
        // because labels keep their style from the week shown before.
        if (DateFormatter.isSameDay(startDateCalendar, today)) {
            sundayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            sundayLabel.setBackgroundColor(Color.GRAY);
        } else {
            sundayLabel.setTypeface(Typeface.DEFAULT);
            sundayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        //Monday
        startDateCalendar.add(Calendar.DAY_OF_WEEK, 1);
        // Adding one to DAY_OF_WEEK advances the date by a day and carries across month ends, so a
        // week from 29 January shows 29, 30, 31, 1, 2, 3, 4.
        mondayLabel.setText(startDateCalendar.get(Calendar.DAY_OF_MONTH) + "\n" + days[startDateCalendar.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(startDateCalendar, today)) {
            mondayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            mondayLabel.setBackgroundColor(Color.GRAY);
        } else {
            mondayLabel.setTypeface(Typeface.DEFAULT);
            mondayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        //Tuesday
        startDateCalendar.add(Calendar.DAY_OF_WEEK, 1);
        tuesdayLabel.setText(startDateCalendar.get(Calendar.DAY_OF_MONTH) + "\n" + days[startDateCalendar.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(startDateCalendar, today)) {
            tuesdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            tuesdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            tuesdayLabel.setTypeface(Typeface.DEFAULT);
            tuesdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        //Wednesday
        startDateCalendar.add(Calendar.DAY_OF_WEEK, 1);
        wednesdayLabel.setText(startDateCalendar.get(Calendar.DAY_OF_MONTH) + "\n" + days[startDateCalendar.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(startDateCalendar, today)) {
            wednesdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            wednesdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            wednesdayLabel.setTypeface(Typeface.DEFAULT);
            wednesdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        //Thursday
        startDateCalendar.add(Calendar.DAY_OF_WEEK, 1);
        thursdayLabel.setText(startDateCalendar.get(Calendar.DAY_OF_MONTH) + "\n" + days[startDateCalendar.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(startDateCalendar, today)) {
            thursdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            thursdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            thursdayLabel.setTypeface(Typeface.DEFAULT);
            thursdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        //Friday
        startDateCalendar.add(Calendar.DAY_OF_WEEK, 1);
        fridayLabel.setText(startDateCalendar.get(Calendar.DAY_OF_MONTH) + "\n" + days[startDateCalendar.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(startDateCalendar, today)) {
            fridayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            fridayLabel.setBackgroundColor(Color.GRAY);
        } else {
            fridayLabel.setTypeface(Typeface.DEFAULT);
            fridayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        //Saturday
        startDateCalendar.add(Calendar.DAY_OF_WEEK, 1);
        saturdayLabel.setText(startDateCalendar.get(Calendar.DAY_OF_MONTH) + "\n" + days[startDateCalendar.get(Calendar.DAY_OF_WEEK)]);
        if (DateFormatter.isSameDay(startDateCalendar, today)) {
            saturdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            saturdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            saturdayLabel.setTypeface(Typeface.DEFAULT);
            saturdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }


        // After six steps the calendar is on the last day of the week, which gives the end of the
        // range label.
        int endDay = startDateCalendar.get(Calendar.DAY_OF_MONTH);
        String endMonth = months[startDateCalendar.get(Calendar.MONTH)];

        // The year shown is that of the last day, so a week from 29 December to 4 January shows
        // the new year.
        dateLabel.setText(startDay + " " + startMonth + " - " + endDay + " " + endMonth + "\n" + startDateCalendar.get(Calendar.YEAR));
    }

    /**
     * Opens NewAppointmentDialog with empty title and notes and the chosen start time;
     * selectedDateMillis is 0 unless a grid cell was tapped. The view argument is not read, which
     * lets squareClicked call this with null.
     */
    public void addAppointmentClick(View view) {
        //create new appointment at date of selectedDateMillis.
        FragmentManager fragmentManager = getSupportFragmentManager();
        NewAppointmentDialog addAppointmentFragment = new NewAppointmentDialog();
        Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("notes", "");
        args.putString("parentActivity", "Appointments60Activity");
        args.putLong("selectedDateMillis", selectedDateMillis);
        addAppointmentFragment.setArguments(args);
        addAppointmentFragment.show(fragmentManager, "dialog");
    }

    /**
     * Rebuilds the whole screen state: resets weekStart to the current week, clears buttons,
     * rebuilds the location filter from the operatory preference, sets the title and labels,
     * scrolls to the morning hours and starts a week load. The options menu calls it after each
     * change of operatory or of the show-all toggle, and that is what restores a filter a task has
     * set to null.
     */
    public void init() {

        weekStart = Calendar.getInstance();
        clearEventViews();
        resetWeekStart();

        String folderNameLetters;
        String selectionOr;
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getString throws if the stored value is not a string; in that case no operatory is
            // assumed.
            operatory = mPrefs.getString("operatory", "");
        } catch (Exception e1) {
            operatory = "";
        }
        // With no operatory the filter accepts FOLDA in upper, lower and capitalised spelling,
        // bare and with the suffixes 1 to 4: 15 values, matched by 15 placeholders. Each spelling
        // is listed separately because the test is a plain equality.
        if (operatory.equals("")) {
            folderNameLetters = "FOLDA";
            // folderNameLetters + 1 is string concatenation and gives FOLDA1, and likewise for 2
            // to 4.
            String[] names = {folderNameLetters, "folda", "Folda",
                    folderNameLetters + 1, "folda1", "Folda1",
                    folderNameLetters + 2, "folda2", "Folda2",
                    folderNameLetters + 3, "folda3", "Folda3",
                    folderNameLetters + 4, "folda4", "Folda4"};
            folderNames = names;
            selectionOr = "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ?";
        } else {
            // With an operatory such as 2, only FOLDA2, folda2 and Folda2 are accepted, with three
            // placeholders to match.
            folderNameLetters = "FOLDA" + operatory;
            String[] names = {folderNameLetters, "folda" + operatory, "Folda" + operatory};
            folderNames = names;
            selectionOr = "eventLocation = ? OR " +
                    "eventLocation = ? OR " +
                    "eventLocation = ?";
        }
        // Assigned here so the field is replaced in the same call as folderNames, keeping the pair
        // in step.
        selectionClause = selectionOr;

        // The toolbar title names the operatory when one is set, and the general title otherwise.
        toolbar = findViewById(R.id.appointments_60_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            if (operatory.equals("")) {
                getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            } else {
                getSupportActionBar().setTitle(getString(R.string.operatory) + " " + operatory);
            }
        }

        int weekStartDay = weekStart.get(Calendar.DATE);
        updateWeekLabels(weekStartDay);

        // Posting delays the scroll until after layout; before that eightAmLabel.getTop() would
        // still be 0.
        weekScrollView.post(new Runnable() {
            @Override
            public void run() {
                weekScrollView.smoothScrollTo(0, eightAmLabel.getTop());
            }
        });

        // The load is started last, once weekStart, the filter and the cleared slots are all
        // ready, because the task reads all three.
        try {
            LoadWeekTask loadWeekTask = new Appointments60Activity.LoadWeekTask(Appointments60Activity.this);
            loadWeekTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } catch (Exception e1) {
            Toast.makeText(context, e1.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For any returned result, a long toast tells the user that synced calendar changes may take a
     * while to appear; request and result codes are not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Toast.makeText(this, getString(R.string.sync_from_calendar_delay), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_appointments, menu);
        return true;
    }

    /**
     * Back closes this activity, and the event is still passed to the superclass afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;

        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Operatory choices store the value and call init. View choices store which appointments
     * screen to use and switch to it. The other items open dialogs, toggle the filter or reload
     * the current week.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String toastText;
        Toast mToast;

        int id = item.getItemId();

        switch (id) {
            case R.id.action_operatory_all:
                // The empty string selects all operatories, and init then rebuilds the 15-value
                // filter.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("operatory", "").apply();
                init();
                return true;
            case R.id.action_operatory_1:
                // Operatories 1 to 4 each narrow the filter to their own suffix once init runs.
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
            case R.id.action_show_this_week:
                // null makes showWeekOf use today.
                this.showWeekOf(null);
                return true;
            case R.id.action_delete_multiple_events:
                FragmentManager fragmentManager = getSupportFragmentManager();
                DateRangeDialogFragment deleteMultipleEventsDialog = new DateRangeDialogFragment();
                deleteMultipleEventsDialog.show(fragmentManager, "dialog");
                return true;
            case R.id.action_20:
                // The stored name records which appointments screen was chosen. This activity then
                // finishes, so back does not return to it.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "Appointments20Activity").apply();
                Intent in20 = new Intent(this, Appointments20Activity.class);
                startActivity(in20);
                finish();
                return true;
            case R.id.action_30:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "Appointments30Activity").apply();
                Intent in30 = new Intent(this, Appointments30Activity.class);
                startActivity(in30);
                finish();
                return true;
            case R.id.action_60:
                // This screen is already shown, so only the preference is written.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "Appointments60Activity").apply();
                return true;
            case R.id.action_show_list:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "AppointmentsListActivity").apply();
                Intent inList = new Intent(this, AppointmentsListActivity.class);
                startActivity(inList);
                finish();
                return true;
            case R.id.action_show_all_events:
                // Flips between all events and the filtered locations. init rebuilds the filter,
                // and while the flag is 1 the next load clears it again.
                if (showAllEvents == 0) {
                    showAllEvents = 1;
                    toastText = "All calendar events.";

                } else {
                    showAllEvents = 0;
                    toastText = "Only Folda events.";
                }
                mToast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                mToast.show();
                init();
                return true;
            case R.id.appointments_action_sync_instructions:
                // Opens the sync instructions page in an external viewer through ACTION_VIEW.
                toastText = "https://youtu.be/7toxNfrIvHk";
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(toastText));
                startActivity(webIntent);
                return true;
            case R.id.appointments_action_help:
                // Shows the help text in a plain dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setMessage(R.string.help_appointments);
                builder.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This queries Firestore to obtain the list of patients,
     * then displays them in a popup menu, then asynchronously
     * searches the calendar for the events titled with the patient selected.
     * A SearchEventsTask is created to execute the AsyncTask.
     *
     * @param- view. Standard view.
     */
    public void queryPatientsClick(View view) {
        // The patient list is read from the user's patients collection in Firestore. The listeners
        // run later on the main thread, so this method returns before any menu appears.
        Animation btnClick = AnimationUtils.loadAnimation(this, R.anim.image_click);
        view.startAnimation(btnClick);
        // Filled by the success listener in query order; a popup item's id and order are its
        // position in this list plus one.
        final ArrayList<String> arrayList = new ArrayList<>();

        try {
            // The stored id becomes the middle path segment. Any exception from building or
            // starting the query goes to the catch at the end as a toast.
            String storedUserId = getStoredUserId();
            com.google.android.gms.tasks.Task<QuerySnapshot> task =
                    FirebaseFirestore.getInstance().collection("users/" + storedUserId + "/patients").get(firestoreSource);
            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot documentSnapshots) {
                    if (documentSnapshots != null) {
                        // Each document is mapped to Patient and only its name is kept.
                        for (QueryDocumentSnapshot document : documentSnapshots) {
                            Patient patient = document.toObject(Patient.class);
                            arrayList.add(patient.name);
                        }
                        // With no names, a toast reports the empty list instead of showing an
                        // empty menu.
                        if (arrayList.size() > 0) {
                            PopupMenu popupMenu = new PopupMenu(Appointments60Activity.this, view);
                            // Item ids and orders start at 1 and follow the query order, so the
                            // menu lists names in the order Firestore returned them.
                            int itemId = 1;
                            for (String str : arrayList) {
                                popupMenu.getMenu().add(0, itemId, itemId, str);
                                itemId++;
                            }
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The tapped item's title, the patient name, becomes the
                                    // search text for SearchEventsTask.
                                    final String folderTitle = item.getTitle().toString();
                                    SearchEventsTask searchEventsTask = new Appointments60Activity.SearchEventsTask(Appointments60Activity.this);
                                    searchEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folderTitle);

                                    return true;
                                }
                            });
                            popupMenu.show();
                        } else {
                            Toast.makeText(context, getString(R.string.empty), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // Read failures are shown as a long toast and no menu appears.
            task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    Toast.makeText(Appointments60Activity.this, exception.toString(), Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception e1) {
            Toast.makeText(context, e1.toString(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * This asynchronously loads the events of the displayed week from the calendar provider
     * and adds a button for each of them to the week view.
     */
    public class LoadWeekTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Weak reference to the activity, checked before the error dialog is shown, so a finishing
         * or finished activity gets only the toast.
         */
        private final WeakReference<Appointments60Activity> activityRef;
        private Context context;

        private ProgressDialog progressDialog;
        private Exception error;
        /**
         * Number taken from loadGeneration when the task is created. onPostExecute adds buttons
         * only if no newer task has been created since. For example, two quick taps create tasks 5
         * and 6; if task 5 finishes last, its 5 differs from 6 and its results are dropped.
         */
        private final int generation;
        /**
         * Each task fills its own list, so overlapping tasks never append to each other's results.
         */
        private final ArrayList<WeekEvent> loadedAppointments = new ArrayList<>();

        public LoadWeekTask(Appointments60Activity activity) {
            activityRef = new WeakReference<>(activity);
            // Every constructor call in this activity comes from the main thread, where
            // onPostExecute also reads loadGeneration, so the counter is only used on that thread.
            generation = ++loadGeneration;
            context = Appointments60Activity.this;
            // Created here and shown in onPreExecute; onPostExecute dismisses it whether or not
            // the results are used.
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                ArrayList<WeekEvent> weekAppointments = loadedAppointments;

                // The window start is rebuilt from weekStart's year, month and day rather than its
                // millis. The day after the start is set, the fields are recomputed, then the day
                // of week is set back to the first day. For a week from Sunday 7, that is Monday 8
                // moved back to Sunday 7 at midnight.
                Calendar dateCalendar = Calendar.getInstance();
                int weekYear = weekStart.get(Calendar.YEAR);
                int weekMonth = weekStart.get(Calendar.MONTH);
                int weekStartDay = weekStart.get(Calendar.DATE);
                int firstDayOfWeek = weekStart.getFirstDayOfWeek();
                dateCalendar.set(Calendar.YEAR, weekYear);
                dateCalendar.set(Calendar.MONTH, weekMonth);
                dateCalendar.set(Calendar.DATE, weekStartDay + 1);
                dateCalendar.get(Calendar.DATE); // recomputes the fields before the day of week is set
                dateCalendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
                dateCalendar.set(Calendar.MINUTE, 0);
                dateCalendar.set(Calendar.SECOND, 0);
                dateCalendar.set(Calendar.MILLISECOND, 0);

                // The window covers exactly one week, for example Sunday 7 at 00:00 up to Sunday
                // 14 at 00:00. The Instances table returns every occurrence overlapping that span,
                // with recurring events expanded into separate rows.
                long rangeStart = dateCalendar.getTimeInMillis();
                dateCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                long rangeEnd = dateCalendar.getTimeInMillis();

                ContentResolver cr = getContentResolver();

                // When all events are shown, both filter fields are set to null so the query has
                // no selection. These are activity fields, so they stay null until init builds
                // them again.
                if (showAllEvents == 1) {
                    String[] selectAllArgs = null;
                    folderNames = selectAllArgs;
                    selectionClause = null;
                }

                // The window bounds go into the URI path as begin and end, which the Instances URI
                // needs.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, rangeStart);
                ContentUris.appendId(builder, rangeEnd);
                String[] arrayColumns = new String[EVENT_COLUMNS.size()];
                arrayColumns = EVENT_COLUMNS.toArray(arrayColumns);
                // Rows come sorted by begin time. Within a day, earlier buttons are therefore
                // placed first, and the later overlapping ones are the ones addEventButton shifts.
                Cursor cursor = cr.query(builder.build(),
                        arrayColumns,
                        selectionClause,
                        folderNames,
                        CalendarContract.Instances.BEGIN);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Long id = cursor.getLong(0);
                            Long begin = cursor.getLong(1);
                            Long end = cursor.getLong(4);
                            String title = cursor.getString(2);
                            String description = cursor.getString(3);
                            // The color is read as text, the decimal form of the stored ARGB int,
                            // which addEventButton parses back with Integer.parseInt.
                            String color = cursor.getString(8);

                            if (begin != null) {
                                // An occurrence that began before the week is drawn from the
                                // window start. For example, one running from Saturday 22:00 of
                                // the previous week to Sunday 10:00 gets begin Sunday 00:00 in a
                                // Sunday-first week, so its top is 0 and it lands in the first
                                // column.
                                dateCalendar.setTimeInMillis(Math.max(begin, rangeStart));
                                int beginHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
                                int beginMinute = dateCalendar.get(Calendar.MINUTE);
                                // weekDayBegins is Calendar's weekday, 1 for Sunday up to 7 for
                                // Saturday; onPostExecute maps it to a column according to the
                                // locale's first day.
                                int weekDayBegins = dateCalendar.get(Calendar.DAY_OF_WEEK);
                                int blockTop = computeBlockTop(beginHour, beginMinute);
                                dateCalendar.setTimeInMillis(end);
                                int endHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
                                int endMinute = dateCalendar.get(Calendar.MINUTE);
                                // An occurrence ending on another weekday is cut at 23:59 of its
                                // start day, so it appears only in its first column. For example,
                                // Monday 22:00 to Tuesday 01:00 is drawn as 22:00 to 23:59.
                                if (dateCalendar.get(Calendar.DAY_OF_WEEK) - weekDayBegins != 0) { // not same day
                                    endHour = 23;
                                    endMinute = 59;
                                }
                                // The height uses the clipped start and the possibly cut end,
                                // while the label below still shows the real begin and end times.
                                int blockHeight = computeBlockHeight(beginHour, beginMinute, endHour, endMinute);

                                if (title == null)
                                    title = "";
                                if (description == null)
                                    description = "";
                                // Titles longer than 16 characters are cut to their first 16.
                                if (title.length() > 16)
                                    title = title.substring(0, 16);

                                String buttonText;

                                // The button text is the title, then begin and end as HH:mm, then
                                // the description on a third line when there is one.
                                if (description.equals(""))
                                    buttonText = title + "\n" + formatTime(begin, "HH:mm") + " - " + formatTime(end, "HH:mm");
                                else
                                    buttonText = title + "\n" + formatTime(begin, "HH:mm") + " - " + formatTime(end, "HH:mm") + "\n" + description;


                                // Without a color, the fixed default is used, written as the
                                // decimal text of its int in the same form as provider colors.
                                if (color == null)
                                    color = String.valueOf(Color.parseColor("#A4BDfC"));
                                // The weekday is stored as text. The list follows begin time, and
                                // that order decides both the order of the buttons and their ids.
                                weekAppointments.add(Appointments60Activity.newAppointment(Integer.toString(weekDayBegins), id, buttonText, blockTop, blockHeight, color));
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

            } catch (Exception e1) {
                // An exception ends the whole load. Rows read so far stay in the list but are not
                // shown, because success is false.
                error = e1;
                return false;

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (error != null) {
                // The dialog is shown only while the activity exists and is not finishing; the
                // toast below is shown either way.
                if (null != activityRef.get()) {
                    if (!activityRef.get().isFinishing()) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                        builder.setTitle("Error");
                        builder.setMessage(error.toString());
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
            // success is false whenever error is set, so this block and the error report never
            // both run.
            if (success && generation == loadGeneration) {
                // Publishing the task's own list here means weekAppointments holds the events of
                // the buttons placed last.
                weekAppointments = loadedAppointments;
                try {
                    // With no events nothing is placed, and the subtitle shows 0.
                    int resultCount = weekAppointments.size();
                    if (resultCount != 0) {

                        // Sunday-first weeks put weekdays 1 to 7 into columns one to seven, and
                        // the same 1 to 7 is recorded as the column value for overlap checks.
                        // Button ids are 1000 plus the event's index in the list, so the third
                        // event gets 1002; ids are unique within one load.
                        if (weekStart.getFirstDayOfWeek() == Calendar.SUNDAY) {
                            for (int i = 0; i < weekAppointments.size(); ++i) {
                                WeekEvent weekEvent = weekAppointments.get(i);
                                switch (Integer.parseInt(weekEvent.dayOfWeek)) {
                                    case 1:
                                        sundayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 1));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(1, i + 1000));//sunday=1
                                        break;
                                    case 2:
                                        mondayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 2));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(2, i + 1000));//monday=2
                                        break;
                                    case 3:
                                        tuesdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 3));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(3, i + 1000));//tuesday=3
                                        break;
                                    case 4:
                                        wednesdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 4));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(4, i + 1000));//wednesday=4
                                        break;
                                    case 5:
                                        thursdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 5));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(5, i + 1000));//thursday=5
                                        break;
                                    case 6:
                                        fridayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 6));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(6, i + 1000));//friday=6
                                        break;
                                    case 7:
                                        saturdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 7));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(7, i + 1000));//saturday=7
                                        break;
                                }
                            }

                        }
                        // Monday-first weeks put Monday (2) in the first column and Sunday (1) in
                        // the last. The column value passed runs from 0 for the first column to 6
                        // for the last.
                        if (weekStart.getFirstDayOfWeek() == Calendar.MONDAY) {
                            for (int i = 0; i < weekAppointments.size(); ++i) {
                                WeekEvent weekEvent = weekAppointments.get(i);
                                switch (Integer.parseInt(weekEvent.dayOfWeek)) {
                                    case 1:
                                        saturdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 6));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(6, i + 1000));
                                        break;
                                    case 2:
                                        sundayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 0));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(0, i + 1000));
                                        break;
                                    case 3:
                                        mondayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 1));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(1, i + 1000));
                                        break;
                                    case 4:
                                        tuesdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 2));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(2, i + 1000));
                                        break;
                                    case 5:
                                        wednesdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 3));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(3, i + 1000));
                                        break;
                                    case 6:
                                        thursdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 4));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(4, i + 1000));
                                        break;
                                    case 7:
                                        fridayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 5));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(5, i + 1000));
                                        break;
                                }
                            }

                        }

                        // Saturday-first weeks put Saturday (7) in the first column, Sunday (1) in
                        // the second, and so on up to Friday (6) in the last. The column values
                        // passed, 2, 3, 4, 5, 6, 7, 1 from first to last, differ per column, which
                        // is all the overlap check needs. For a first day other than Sunday,
                        // Monday or Saturday no branch runs and no button is placed, though the
                        // count is still shown.
                        if (weekStart.getFirstDayOfWeek() == Calendar.SATURDAY) {
                            for (int i = 0; i < weekAppointments.size(); ++i) {
                                WeekEvent weekEvent = weekAppointments.get(i);
                                switch (Integer.parseInt(weekEvent.dayOfWeek)) {
                                    case 1:
                                        mondayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 3));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(3, i + 1000));
                                        break;
                                    case 2:
                                        tuesdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 4));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(4, i + 1000));
                                        break;
                                    case 3:
                                        wednesdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 5));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(5, i + 1000));
                                        break;
                                    case 4:
                                        thursdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 6));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(6, i + 1000));
                                        break;
                                    case 5:
                                        fridayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 7));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(7, i + 1000));
                                        break;
                                    case 6:
                                        saturdayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 1));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(1, i + 1000));
                                        break;
                                    case 7:
                                        sundayLayout.addView(Appointments60Activity.this.addEventButton(weekEvent.height, weekEvent.top, weekEvent.text, weekEvent.eventId, i + 1000, weekEvent.color, 2));
                                        dayEventSlots.add(Appointments60Activity.newDayEntry(2, i + 1000));
                                        break;

                                }
                            }
                        }
                    }
                    try {
                        // The subtitle shows the number of events loaded, for example 4 followed
                        // by the records text; a missing action bar is ignored.
                        String titleText = String.valueOf(resultCount) + " " + getString(R.string.records);
                        getSupportActionBar().setSubtitle(titleText);
                    } catch (Exception e1) {
                    }
                } catch (Exception error) {
                    // A failure while placing buttons, such as a color that is not decimal integer
                    // text, stops the remaining buttons and shows a toast.
                    Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                }

            }
            // The progress dialog is dismissed on every path, including for outdated tasks and
            // failed loads.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * This asynchronously searches the calendar for the appointments titled with the selected patient,
     * from about a year before until about a year after today.
     */
    public class SearchEventsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Weak reference used to skip the dialogs once the activity is gone or finishing.
         */
        private final WeakReference<Appointments60Activity> activityRef;
        private Context context;

        private ProgressDialog progressDialog;
        private Exception error;
        /**
         * eventIds and eventBegins run in step with the rows of resultAdapter, so a tapped row's
         * index picks both the event and the chosen occurrence.
         */
        private ArrayList<Long> eventIds = new ArrayList<>();
        private ArrayList<Long> eventBegins = new ArrayList<>();

        /**
         * The searched patient name. doInBackground sets it from params[0], and it is reused in
         * each row and in the empty-result message.
         */
        private String selectedTitle = "";
        private String resultText = "";
        private int resultCount = 0;
        private ArrayAdapter<String> resultAdapter;

        public SearchEventsTask(Appointments60Activity activity) {
            activityRef = new WeakReference<>(activity);
            context = Appointments60Activity.this;
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
            // The adapter is created here and filled in doInBackground; the list dialog in
            // onPostExecute shows it.
            resultAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Calendar dateCalendar = Calendar.getInstance();
                // Going back 366 days and then forward 732 gives now plus 366 days, so the window
                // is centred on the current moment, time of day included.
                dateCalendar.add(Calendar.DAY_OF_YEAR, -366);
                long rangeStart = dateCalendar.getTimeInMillis();
                dateCalendar.add(Calendar.DAY_OF_YEAR, 732);
                long rangeEnd = dateCalendar.getTimeInMillis();

                ContentResolver cr = getContentResolver();
                // The name is used as the LIKE pattern as it is. No % is added, so it matches
                // whole titles, apart from any % or _ inside the name itself.
                String[] selectionArgs = new String[]{selectedTitle = params[0]};
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, rangeStart);
                ContentUris.appendId(builder, rangeEnd);
                String[] arrayColumns = new String[EVENT_COLUMNS.size()];
                arrayColumns = EVENT_COLUMNS.toArray(arrayColumns);
                Cursor cursor = cr.query(builder.build(),
                        arrayColumns,
                        "title LIKE ?",
                        selectionArgs,
                        CalendarContract.Instances.BEGIN);

                // Errors while reading rows are caught here and reported the same way as errors
                // from starting the query.
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                Long id = cursor.getLong(0);
                                Long begin = cursor.getLong(1);
                                if (begin != null) {
                                    // Each row holds the name, the full weekday name, the date as
                                    // MMM dd, yyyy and the time as HH:mm, all in the default
                                    // locale.
                                    String line = selectedTitle + " " + formatTime(begin, "EEEE") + " " + formatTime(begin, "MMM dd, yyyy") + " " + formatTime(begin, "HH:mm");
                                    resultCount++;
                                    resultText += line + "\n";
                                    eventIds.add(id);
                                    eventBegins.add(begin);
                                    resultAdapter.add(line);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    if (resultText.equals(""))
                        resultText = getString(R.string.empty);

                } catch (Exception error) {
                    this.error = error;
                    return false;
                }
            } catch (Exception e1) {
                this.error = e1;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (error != null) {
                if (null != activityRef.get()) {
                    if (!activityRef.get().isFinishing()) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                        builder.setTitle("Error");
                        builder.setMessage(error.toString());
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
            // The list is shown only for a successful search while the activity is still alive and
            // not finishing.
            if (success && activityRef.get() != null && !activityRef.get().isFinishing()) {

                // Being cancelable, the list can be closed with back or an outside tap without
                // opening anything.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                builderSingle.setCancelable(true);

                // This range is used only in the text shown when nothing matched. It spans 366
                // days on either side of now, as the search does.
                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.add(Calendar.DAY_OF_YEAR, -366);
                long rangeStart = dateCalendar.getTimeInMillis();
                dateCalendar.add(Calendar.DAY_OF_YEAR, 732);
                long rangeEnd = dateCalendar.getTimeInMillis();

                // With no matches, a single row reports the name, the empty text, the searched
                // dates and a count of 0.
                if (resultAdapter != null && resultAdapter.getCount() == 0) {
                    String title = selectedTitle + "\n" + getString(R.string.empty) + "\n" + formatTime(rangeStart, "MMM dd, yyyy") + " - " + formatTime(rangeEnd, "MMM dd, yyyy") + ":\n";
                    title += String.valueOf(resultCount) + " " + getString(R.string.records);
                    resultAdapter.add(title);
                }
                // which is the tapped row's position, the same position as in eventIds and
                // eventBegins.
                builderSingle.setAdapter(resultAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only real matches have ids, so tapping the single row shown for an empty
                        // result opens nothing.
                        if (eventIds != null && eventIds.size() > 0) {
                            String id = eventIds.get(which).toString();

                            Long begin = Long.valueOf(0);
                            Long end = Long.valueOf(0);
                            String title = "";
                            String description = "";
                            // Defaults used when the event has no rows in the lookup window: color
                            // key 1 and a fixed gray color.
                            String colorKey = "1";
                            String color = String.valueOf(Color.parseColor("#ACACAA"));

                            ContentResolver cr = getContentResolver();
                            // The event is read again by id across its occurrences from 1 January
                            // 2013 up to 1 January ten years after the current year. The dialog
                            // therefore gets the stored details at tap time rather than what the
                            // search saw.
                            String selectionClause = "event_id = ?";
                            String[] selectionArgs = new String[]{id};
                            Calendar dateCalendar = Calendar.getInstance();
                            int year = dateCalendar.get(Calendar.YEAR);
                            dateCalendar.set(2013, 0, 1);
                            long rangeStart = dateCalendar.getTimeInMillis();
                            dateCalendar.set(year + 10, 0, 1);
                            long rangeEnd = dateCalendar.getTimeInMillis();
                            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                            ContentUris.appendId(builder, rangeStart);
                            ContentUris.appendId(builder, rangeEnd);
                            String[] arrayColumns = new String[EVENT_COLUMNS.size()];
                            arrayColumns = EVENT_COLUMNS.toArray(arrayColumns);
                            // No sort order is given, so the loop below walks occurrences in the
                            // order the provider returns them.
                            Cursor cursor = cr.query(builder.build(),
                                    arrayColumns,
                                    selectionClause,
                                    selectionArgs,
                                    null);
                            // The alarm flag is read as text from position 6 and passed to the
                            // dialog as text.
                            String has_alarm = "";
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    // A recurring event has one row per occurrence. The loop stops
                                    // at the chosen occurrence, or else keeps the values of the
                                    // last row.
                                    do {
                                        begin = cursor.getLong(1);
                                        end = cursor.getLong(4);
                                        description = cursor.getString(3);
                                        title = cursor.getString(2);
                                        has_alarm = cursor.getString(6);
                                        colorKey = cursor.getString(9);
                                        color = cursor.getString(8);
                                    } while (begin != eventBegins.get(which).longValue() && cursor.moveToNext());
                                }
                                cursor.close();
                            }


                            if (title == null)
                                title = "";

                            if (description == null)
                                description = "";

                            if (has_alarm == null)
                                has_alarm = "";

                            // Null title, description and alarm flag have become empty strings,
                            // and null color fields are given defaults below, so the dialog
                            // receives no null strings.
                            FragmentManager fragmentManager = getSupportFragmentManager();

                            EditAppointmentDialog eventDetailsDialog = new EditAppointmentDialog();
                            Bundle args = new Bundle();
                            args.putString("eventID", id);
                            args.putString("description", description);
                            args.putString("title", title);
                            args.putLong("begin", begin);
                            args.putLong("end", end);
                            args.putString("has_alarm", has_alarm);
                            args.putString("parentActivity", "Appointments60Activity");
                            if (colorKey != null)
                                args.putString("colorKey", colorKey);
                            else
                                args.putString("colorKey", "1");
                            if (color != null)
                                args.putString("color", color);
                            else
                                args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));


                            eventDetailsDialog.setArguments(args);
                            eventDetailsDialog.show(fragmentManager, "dialog");

                        }

                        // The list dialog closes after every tap, whether or not an event was
                        // opened.
                        dialog.dismiss();

                    }
                });
                builderSingle.show();
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * This asynchronously deletes all events matching the current selection in the given date range.
     */
    public class DeleteEventsTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * Weak reference checked before the error dialog is shown.
         */
        private final WeakReference<Appointments60Activity> activityRef;
        private Context context;

        private ProgressDialog progressDialog;
        private Exception error;

        /**
         * Sum of the values returned by DateRangeDialogFragment.deleteOccurrence, shown in the
         * toast when the task succeeds.
         */
        int deletedCount = 0;

        public DeleteEventsTask(Appointments60Activity activity) {
            activityRef = new WeakReference<>(activity);
            context = Appointments60Activity.this;
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Long... params) {

            try {
                // params must hold the range start and end in milliseconds, in that order;
                // deleteEvents passes them.
                long rangeStart = params[0];
                long rangeEnd = params[1];
                Long id = null;

                ContentResolver cr = getContentResolver();
                // When all events are shown, the filter fields are set to null as in LoadWeekTask,
                // so every event in the range is affected.
                if (showAllEvents == 1) {
                    String[] selectAllArgs = null;
                    folderNames = selectAllArgs;
                    selectionClause = null;
                }

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, rangeStart);
                ContentUris.appendId(builder, rangeEnd);
                String[] arrayColumns = new String[EVENT_COLUMNS.size()];
                arrayColumns = EVENT_COLUMNS.toArray(arrayColumns);
                // The bounds form the Instances window, so occurrences that overlap it at either
                // end are included as well.
                Cursor cursor = cr.query(builder.build(),
                        arrayColumns,
                        selectionClause,
                        folderNames,
                        CalendarContract.Instances.BEGIN);

                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                id = cursor.getLong(0);
                                // A recurring event gets each of its occurrences in the range
                                // cancelled, so the rest of the series stays.
                                deletedCount += DateRangeDialogFragment.deleteOccurrence(cr, id, cursor.getLong(1));

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                } catch (Exception error) {
                    // The cursor is closed before the error is reported. Deletions already made
                    // stay made, and the count is not shown because success is false.
                    if (cursor != null) cursor.close();
                    this.error = error;
                    return false;
                }

            } catch (Exception e1) {
                this.error = e1;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (error != null) {
                if (null != activityRef.get()) {
                    if (!activityRef.get().isFinishing()) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                        builder.setTitle("Error");
                        builder.setMessage(error.toString());
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
            // On success the count is shown and the current week is reloaded, so the buttons of
            // deleted occurrences disappear.
            if (success) {
                Toast.makeText(context, context.getString(R.string.deleted_appointments) + ": " + Integer.toString(deletedCount), Toast.LENGTH_LONG).show();
                // weekStart itself is passed, so showWeekOf snaps it to the first day again and
                // keeps the same object.
                showWeekOf(weekStart);
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * This button is added to a day layout of the week view.
     * Buttons of the same day that overlap are shifted to the right and get a lighter or darker color.
     *
     * @param blockHeight : The button height.
     * @param blockTop    : The button top position.
     * @param title       : The button text.
     * @param id          : The calendar event id, fetched by the LoadWeekTask.
     * @param buttonId    : A computed value = (1000 + loop index) over the events of the week.
     * @param color       : The background color, as an integer string.
     * @param weekDay     : The day column the button belongs to.
     */
    public Button addEventButton(
            int blockHeight,
            int blockTop,
            String title,
            long id,
            int buttonId,
            String color,
            int weekDay) {

        // Margins in pixels: 1 on the left and 2 on the right, for a button that shares no top,
        // bottom or nesting with an earlier one.
        int buttonLeft = 1;
        int buttonRight = 2;

        Button eventButton;
        RelativeLayout.LayoutParams params;

        // Only buttons already placed are counted. This one is recorded at the end, so each button
        // is compared with those placed before it in the same load.
        int count = eventSlots.size();
        int numberOfOverlaps = 0;
        boolean colorMatch = false;

        for (int i = 0; i < count; ++i) {
            int height = eventSlots.get(i).height;
            int top = eventSlots.get(i).top;
            int day = eventSlots.get(i).day;

            // Among earlier buttons in the same column, counts those with the same top, the same
            // bottom, strictly inside this one or strictly around it, and each of these also sets
            // colorMatch. An overlap at one end only sets colorMatch. In pixels: with an earlier
            // slot at top 100, height 70, a new one at 100, 35 shares the top, so numberOfOverlaps
            // is 1; a new one at 140, 70 crosses only the earlier bottom, so only colorMatch is
            // set.
            if (weekDay == day) {
                if (blockTop == top || blockTop + blockHeight == top + height || (blockTop > top && blockTop + blockHeight < top + height) || (blockTop < top && blockTop + blockHeight > top + height)) {
                    ++numberOfOverlaps;
                    colorMatch = true;
                } else if (blockTop < top && blockTop + blockHeight > top && blockTop + blockHeight < top + height) {
                    colorMatch = true;
                } else if (blockTop > top && blockTop + blockHeight > top + height && blockTop < top + height) {
                    colorMatch = true;
                }
            }

        }

        // Full column width, blockHeight pixels tall, placed blockTop + 1 pixels below the column
        // top.
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blockHeight);
        params.setMargins(buttonLeft, blockTop + 1, buttonRight, 0);
        // The width of one column, read from saturdayLayout for all columns. With n overlaps the
        // left margin is n/(n+1) of it: in a 300 px column, 1 overlap starts the button at 150 px
        // and 2 overlaps at 200 px. Before the first layout pass getWidth returns 0, so there is
        // no shift.
        int daysLayoutWidth = saturdayLayout.getWidth();
        if (numberOfOverlaps > 0)
            params.setMargins(daysLayoutWidth * numberOfOverlaps / (numberOfOverlaps + 1), blockTop + 1, buttonRight, 0);//split blocks that are in the same range

        eventButton = new Button(this);
        eventButton.setLayoutParams(params);
        // color must be the decimal text of an int, or parseInt throws and the caller's catch
        // stops placing buttons.
        eventButton.setBackgroundColor(Integer.parseInt(color));
        // For overlapping buttons, each of the listed palette colors is swapped for a fixed
        // lighter or darker variant so neighbouring buttons look different; any other color stays
        // as it is.
        if (colorMatch) {
            if (Integer.parseInt(color) == Color.parseColor("#A4BDfC"))//lavender
                eventButton.setBackgroundColor(Color.parseColor("#B9Cefd"));
            else if (Integer.parseInt(color) == Color.parseColor("#7AE7BF"))//green
                eventButton.setBackgroundColor(Color.parseColor("#6Ad7af"));
            else if (Integer.parseInt(color) == Color.parseColor("#DBADFF"))//purple
                eventButton.setBackgroundColor(Color.parseColor("#eBbDff"));
            else if (Integer.parseInt(color) == Color.parseColor("#FF887C"))//red
                eventButton.setBackgroundColor(Color.parseColor("#FF988c"));
            else if (Integer.parseInt(color) == Color.parseColor("#FBD75B"))//yellow
                eventButton.setBackgroundColor(Color.parseColor("#ebc74b"));
            else if (Integer.parseInt(color) == Color.parseColor("#FFB878"))//orange
                eventButton.setBackgroundColor(Color.parseColor("#FFc989"));
            else if (Integer.parseInt(color) == Color.parseColor("#46D6DB"))//turquoise
                eventButton.setBackgroundColor(Color.parseColor("#56e6cf"));
            else if (Integer.parseInt(color) == Color.parseColor("#E1E1E1"))//gray
                eventButton.setBackgroundColor(Color.parseColor("#d1d1d1"));
            else if (Integer.parseInt(color) == Color.parseColor("#5484ED"))//bold blue
                eventButton.setBackgroundColor(Color.parseColor("#6594fe"));
            else if (Integer.parseInt(color) == Color.parseColor("#51B749"))//bold green
                eventButton.setBackgroundColor(Color.parseColor("#62c860"));
            else if (Integer.parseInt(color) == Color.parseColor("#DC2127"))//bold red
                eventButton.setBackgroundColor(Color.parseColor("#ed4139"));
        }
        eventButton.setText(title);
        eventButton.setTextSize(10);
        eventButton.setPadding(0, -3, 0, 0);
        eventButton.setTextColor(Color.parseColor("#FFFFFF"));
        // The view id is how clearEventViews finds the button to remove and how the click listener
        // finds its slot.
        eventButton.setId(buttonId);
        // All event buttons share one listener, which tells them apart by view id.
        eventButton.setOnClickListener(eventButtonClickListener);

        // The slot keeps the unshifted top and height, so later overlap checks compare time spans
        // rather than drawn positions.
        eventSlots.add(newEventSlot(id, buttonId, blockHeight, blockTop, weekDay));
        return eventButton;
    }

    /**
     * Finds the event of the tapped button through its id in eventSlots. It then reads the event's
     * current values from the provider and opens EditAppointmentDialog with them.
     */
    public View.OnClickListener eventButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Button button = (Button) v;
            Animation btnClick = AnimationUtils.loadAnimation(context, R.anim.image_click);
            v.startAnimation(btnClick);
            int slotId = 0;
            // Linear search of eventSlots for the slot whose buttonId equals the tapped view's id.
            for (int i = 0; i < eventSlots.size(); ++i) {
                AppointmentSlot eventSlot = eventSlots.get(i);
                if (button.getId() == eventSlot.buttonId) {
                    slotId = i;
                    break;
                }
            }
            // This is the event id, shared by every occurrence of a recurring event, so the
            // occurrence is picked by time below.
            Long eventId = eventSlots.get(slotId).eventId;
            Long beginTime = Long.valueOf(0);
            Long endTime = Long.valueOf(0);
            String description = "";
            String title = "";
            String has_alarm = "";
            String colorKey = "1";
            String color = String.valueOf(Color.parseColor("#ACACAA"));

            String id = eventId.toString();

            ContentResolver cr = getContentResolver();
            // Occurrences of this event from 1 January 2013 up to 1 January ten years after the
            // current year, sorted by begin, supply the event's stored details at tap time.
            String selectionClause = CalendarContract.Instances.EVENT_ID + " = ?";
            String[] selectionArgs = new String[]{id};
            Calendar dateCalendar = Calendar.getInstance();
            int year = dateCalendar.get(Calendar.YEAR);
            dateCalendar.set(2013, 0, 1);
            long rangeStart = dateCalendar.getTimeInMillis();
            dateCalendar.set(year + 10, 0, 1);
            long rangeEnd = dateCalendar.getTimeInMillis();
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, rangeStart);
            ContentUris.appendId(builder, rangeEnd);
            String[] arrayColumns = new String[EVENT_COLUMNS.size()];
            arrayColumns = EVENT_COLUMNS.toArray(arrayColumns);
            Cursor cursor = cr.query(builder.build(),
                    arrayColumns,
                    selectionClause,
                    selectionArgs,
                    CalendarContract.Instances.BEGIN);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // For a recurring event, the loop stops at the first instance that runs into
                    // the shown week.
                    do {
                        beginTime = cursor.getLong(1);
                        endTime = cursor.getLong(4);
                        description = cursor.getString(3);
                        title = cursor.getString(2);
                        has_alarm = cursor.getString(6);
                        colorKey = cursor.getString(9);
                        color = cursor.getString(8);
                    } while (endTime <= weekStart.getTimeInMillis() && cursor.moveToNext());
                }
                cursor.close();
            }

            if (title == null)
                title = "";

            if (description == null)
                description = "";

            if (has_alarm == null)
                has_alarm = "";

            // Null title, description and alarm flag have become empty strings, and null color
            // fields get defaults below, before everything goes to EditAppointmentDialog marked as
            // opened from this activity.
            FragmentManager fragmentManager = getSupportFragmentManager();

            EditAppointmentDialog eventDetailsDialog = new EditAppointmentDialog();
            Bundle args = new Bundle();
            args.putString("eventID", id);
            args.putString("description", description);
            args.putString("title", title);
            args.putLong("begin", beginTime);
            args.putLong("end", endTime);
            args.putString("has_alarm", has_alarm);
            args.putString("parentActivity", "Appointments60Activity");
            if (colorKey != null)
                args.putString("colorKey", colorKey);
            else
                args.putString("colorKey", "1");
            if (color != null)
                args.putString("color", color);
            else
                args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));

            eventDetailsDialog.setArguments(args);
            eventDetailsDialog.show(fragmentManager, "dialog");

        }
    };


    /**
     * This method determines which day, which hour has been clicked inside the week view.
     * @param view- The square that has been clicked.
     *            Note: All times are stored in milliseconds.
     *            The Add Appointment Dialog is displayed.
     */
    public void squareClicked(final View view) {
        // The tapped cell turns light gray and is set back to transparent 1 ms later on the main
        // looper, which gives a brief flash.
        view.setBackgroundColor(Color.parseColor("#D8D8D8"));
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }, 1);

        // The base is a copy of weekStart snapped to the first day of the week at midnight;
        // weekStart itself is not changed.
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTimeInMillis(weekStart.getTimeInMillis());
        dateCalendar.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dateCalendar.set(Calendar.MINUTE, 0);
        dateCalendar.set(Calendar.SECOND, 0);
        dateCalendar.set(Calendar.MILLISECOND, 0);

        // Cell ids name the column (first to seventh) and the hour band h_h+1; each case adds the
        // column's offset in days and h hours. For example, square_third_day_9_10 in a week
        // starting Sunday 7 gives Tuesday 9 at 09:00.
        switch (view.getId()) {
            // The first band, midnight to 1, adds day offsets 0 to 6 and no hours.
            case R.id.square_first_day_0_1:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_second_day_0_1:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_third_day_0_1:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_fourth_day_0_1:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_fifth_day_0_1:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_sixth_day_0_1:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_seventh_day_0_1:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_first_day_1_2:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_second_day_1_2:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_third_day_1_2:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_fourth_day_1_2:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_fifth_day_1_2:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_sixth_day_1_2:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_seventh_day_1_2:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_first_day_2_3:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_second_day_2_3:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_third_day_2_3:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_fourth_day_2_3:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_fifth_day_2_3:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_sixth_day_2_3:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_seventh_day_2_3:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_first_day_3_4:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_second_day_3_4:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_third_day_3_4:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_fourth_day_3_4:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_fifth_day_3_4:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_sixth_day_3_4:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_seventh_day_3_4:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_first_day_4_5:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_second_day_4_5:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_third_day_4_5:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_fourth_day_4_5:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_fifth_day_4_5:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_sixth_day_4_5:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_seventh_day_4_5:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_first_day_5_6:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_second_day_5_6:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_third_day_5_6:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_fourth_day_5_6:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_fifth_day_5_6:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_sixth_day_5_6:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_seventh_day_5_6:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_first_day_6_7:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_second_day_6_7:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_third_day_6_7:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_fourth_day_6_7:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_fifth_day_6_7:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_sixth_day_6_7:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_seventh_day_6_7:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_first_day_7_8:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_second_day_7_8:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_third_day_7_8:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_fourth_day_7_8:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_fifth_day_7_8:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_sixth_day_7_8:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_seventh_day_7_8:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_first_day_8_9:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_second_day_8_9:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_third_day_8_9:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_fourth_day_8_9:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_fifth_day_8_9:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_sixth_day_8_9:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_seventh_day_8_9:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_first_day_9_10:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_second_day_9_10:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_third_day_9_10:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_fourth_day_9_10:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_fifth_day_9_10:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_sixth_day_9_10:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_seventh_day_9_10:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_first_day_10_11:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_second_day_10_11:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_third_day_10_11:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_fourth_day_10_11:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_fifth_day_10_11:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_sixth_day_10_11:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_seventh_day_10_11:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_first_day_11_12:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_second_day_11_12:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_third_day_11_12:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_fourth_day_11_12:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_fifth_day_11_12:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_sixth_day_11_12:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_seventh_day_11_12:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_first_day_12_13:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_second_day_12_13:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_third_day_12_13:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_fourth_day_12_13:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_fifth_day_12_13:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_sixth_day_12_13:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_seventh_day_12_13:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_first_day_13_14:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_second_day_13_14:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_third_day_13_14:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_fourth_day_13_14:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_fifth_day_13_14:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_sixth_day_13_14:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_seventh_day_13_14:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_first_day_14_15:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_second_day_14_15:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_third_day_14_15:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_fourth_day_14_15:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_fifth_day_14_15:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_sixth_day_14_15:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_seventh_day_14_15:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_first_day_15_16:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_second_day_15_16:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_third_day_15_16:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_fourth_day_15_16:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_fifth_day_15_16:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_sixth_day_15_16:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_seventh_day_15_16:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_first_day_16_17:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_second_day_16_17:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_third_day_16_17:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_fourth_day_16_17:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_fifth_day_16_17:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_sixth_day_16_17:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_seventh_day_16_17:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_first_day_17_18:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_second_day_17_18:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_third_day_17_18:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_fourth_day_17_18:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_fifth_day_17_18:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_sixth_day_17_18:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_seventh_day_17_18:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_first_day_18_19:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_second_day_18_19:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_third_day_18_19:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_fourth_day_18_19:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_fifth_day_18_19:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_sixth_day_18_19:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_seventh_day_18_19:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_first_day_19_20:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_second_day_19_20:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_third_day_19_20:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_fourth_day_19_20:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_fifth_day_19_20:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_sixth_day_19_20:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_seventh_day_19_20:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_first_day_20_21:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_second_day_20_21:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_third_day_20_21:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_fourth_day_20_21:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_fifth_day_20_21:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_sixth_day_20_21:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_seventh_day_20_21:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_first_day_21_22:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_second_day_21_22:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_third_day_21_22:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_fourth_day_21_22:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_fifth_day_21_22:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_sixth_day_21_22:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_seventh_day_21_22:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_first_day_22_23:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_second_day_22_23:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_third_day_22_23:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_fourth_day_22_23:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_fifth_day_22_23:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_sixth_day_22_23:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_seventh_day_22_23:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 22);
                break;
            // The last band, 23 to 24, adds 23 hours, so the latest start a cell can give is
            // 23:00.
            case R.id.square_first_day_23_24:
                dateCalendar.add(Calendar.DATE, 0);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 23);
                break;
            case R.id.square_second_day_23_24:
                dateCalendar.add(Calendar.DATE, 1);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 23);
                break;
            case R.id.square_third_day_23_24:
                dateCalendar.add(Calendar.DATE, 2);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 23);
                break;
            case R.id.square_fourth_day_23_24:
                dateCalendar.add(Calendar.DATE, 3);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 23);
                break;
            case R.id.square_fifth_day_23_24:
                dateCalendar.add(Calendar.DATE, 4);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 23);
                break;
            case R.id.square_sixth_day_23_24:
                dateCalendar.add(Calendar.DATE, 5);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 23);
                break;
            case R.id.square_seventh_day_23_24:
                dateCalendar.add(Calendar.DATE, 6);
                dateCalendar.add(Calendar.HOUR_OF_DAY, 23);
                break;
            // Any other view id leaves selectedDateMillis as it was and opens no dialog.
            default:
                return;
        }

        // The chosen start goes to NewAppointmentDialog through addAppointmentClick, which does
        // not use its view argument.
        selectedDateMillis = dateCalendar.getTimeInMillis();
        addAppointmentClick(null);
    }

    /**
     * Formats millis with a pattern in the default locale and time zone; HH:mm gives 09:05 for
     * 9:05 in the morning. A new SimpleDateFormat is made on each call, which lets the background
     * tasks call this too, since SimpleDateFormat instances are not thread-safe.
     */
    public String formatTime(long timeInMilliseconds, String format) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTimeInMillis(timeInMilliseconds);
        return dateFormat.format(timeCalendar.getTime());
    }

    /**
     * This calculates the number of pixels required for the event button height,
     * based on the start and end times.
     *
     * @param startHour:   start hour
     * @param startMinute: start minute
     * @param endHour:     end hour
     * @param endMinute:   end minute
     * @return : The button height in pixels.
     */
    public int computeBlockHeight(int startHour, int startMinute, int endHour, int endMinute) {
        // Each hour is 70 dp tall. The dp value is built in int arithmetic, with minutes converted
        // by integer division, then scaled by the display density and rounded. For 9:15 to 10:45
        // at density 2: 70*1 - 70*15/60 (17) + 70*45/60 (52) = 105 dp, so 210 px. The cut end
        // 23:59 after a 22:00 start gives 70 + 68 = 138 dp.
        float fscale = this.getResources().getDisplayMetrics().density;//scale the dimensions
        int hours = endHour - startHour;
        int minutesInDp = 70; //set the height of square in dp
        float heightInPixels = (minutesInDp * hours - (minutesInDp) * startMinute / 60 + (minutesInDp) * endMinute / 60) * fscale;
        return Math.round(heightInPixels);
    }

    /**
     * Pixels from the top of a day column to the start time, at 70 dp per hour, in float
     * arithmetic so minutes are not truncated before rounding. For 9:15 at density 2: 9*2*70 =
     * 1260 plus 15*2*70/60 = 35, so 1295 px. Block heights use the same 70 dp scale, so a button's
     * bottom sits at its end time.
     */
    public int computeBlockTop(int beginHour, int beginMinute) {
        float fscale = this.getResources().getDisplayMetrics().density;//scale the dimensions
        float minutesInDp = 70; //set the height of square in dp
        float topInPixels = (beginHour * fscale * minutesInDp + (beginMinute * fscale * minutesInDp / 60));
        return Math.round(topInPixels);

    }

    /**
     * This deletes all events of the range specified by the arguments.
     */
    public void deleteEvents(long rangeStart, long rangeEnd) {
        // Runs DeleteEventsTask on the thread pool with the two bounds; after a successful run the
        // task reloads the current week.
        Long[] rangeParams = {rangeStart, rangeEnd};
        Appointments60Activity.DeleteEventsTask deleteEventsTask = new Appointments60Activity.DeleteEventsTask(Appointments60Activity.this);
        deleteEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rangeParams);
    }

    /**
     * Shows the week view for a given date.
     *
     * @param selectedDate  The date to show, or today if null.
     */
    public void showWeekOf(Calendar selectedDate) {

        // A new Calendar for now is made first and kept only when selectedDate is null. Otherwise
        // the caller's Calendar itself becomes weekStart and is changed in place.
        weekStart = Calendar.getInstance();
        weekStart = selectedDate != null ? selectedDate : weekStart;

        //set the week start
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        // Together with setting the day of week just above, this moves weekStart to midnight of
        // the first day of the week containing the date. For example, Wednesday 10 at 14:00 in a
        // Sunday-first week becomes Sunday 7 at 00:00.
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);

        // A start time chosen earlier from a cell is dropped, so a later add starts without one.
        selectedDateMillis = 0;

        int weekStartDay = weekStart.get(Calendar.DATE);
        updateWeekLabels(weekStartDay);

        // As in the navigation handlers, old buttons are cleared before the new load starts.
        clearEventViews();
        try {
            LoadWeekTask loadWeekTask = new Appointments60Activity.LoadWeekTask(Appointments60Activity.this);
            loadWeekTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } catch (Exception e1) {
            Toast.makeText(context, e1.toString(), Toast.LENGTH_SHORT).show();
        }

    }
}
