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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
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

public class DayViewActivity extends AppCompatActivity {

    /**
     * Tag passed to every dialog as parentActivity. The action_60 menu item stores this same value
     * under appointmentsActivity and then stays on this screen.
     */
    final String activityTag = "l";
    /**
     * Projection shared by every calendar query in this class. Cursor reads go by index, so the
     * order onCreate adds names in fixes their meaning: 0 event id, 1 begin, 2 title, 3
     * description, 4 end, 5 location, 6 has alarm, 7 calendar id, 8 display colour, 9 colour key.
     */
    public static final ArrayList<String> columnNames = new ArrayList<>();
    /**
     * List from the most recent successful LoadEventsTask. onPostExecute replaces it, and the
     * placement loops take each button's id from an entry's index in it.
     */
    public ArrayList<ProcedureRecord> weekEvents;
    /**
     * One entry per placed event button, holding its view id, event ID, column and vertical
     * extent. createSlotButton tests overlaps against it and slotClickListener maps a tapped
     * button back to its event. Because the list is static it is not tied to one activity
     * instance, and only clearBlocks empties it.
     */
    public static ArrayList<DateParts> blocks = new ArrayList<>();
    /**
     * Column and view id of each placed button. It is filled alongside blocks and emptied with it
     * in clearBlocks.
     */
    public static ArrayList<DateParts> cellBlocks = new ArrayList<>();
    /**
     * Midnight on the first day of the displayed week. Loaders, label updates and square clicks
     * all read it, and navigation rewrites it before each reload.
     */
    Calendar selectedWeek;
    /**
     * Selection arguments for eventFilter, bound in order to its ? placeholders. init sets them
     * and the loaders set them to null when all events are shown.
     */
    String[] folderNames;
    /**
     * Operatory suffix read from preferences. When it is empty, init accepts every spelling in its
     * full location list.
     */
    String operatory = "";
    /**
     * Calendar selection that matches an instance's location against any name in folderNames; null
     * means no filter at all.
     */
    String eventFilter = "";
    /**
     * X position of the last ACTION_DOWN. onTouchEvent compares it with the ACTION_UP position to
     * detect a swipe.
     */
    float touchDownX = 0;
    float touchX = 0;
    /**
     * Pixel top of the instance being converted, written by LoadEventsTask for each row before
     * newEntry copies it.
     */
    int blockTop;
    /**
     * Pixel height of the instance being converted, computed in the same pass as blockTop.
     */
    int blockHeight;
    /**
     * 1 while the menu toggle has the location filter switched off, 0 otherwise.
     */
    int showAllEvents = 0;
    private Menu optionsMenu;
    private TextView dateLabel;
    private TextView sunLabel;
    private TextView monLabel;
    private TextView tueLabel;
    private TextView wedLabel;
    private TextView thuLabel;
    private TextView friLabel;
    private TextView satLabel;
    private TextView eightAmLabel;
    Toolbar toolbar;
    Context context;
    /**
     * Instance query window. LoadEventsTask sets it to the displayed week, and slotClickListener
     * overwrites it with a span of many years.
     */
    long rangeStart = 0;
    long rangeEnd = 0;
    /**
     * Start time for a new appointment. squareClicked sets it, showWeek resets it to 0, and
     * addAppointmentClick passes it to the dialog.
     */
    long selectedDate = 0;
    private RelativeLayout sunColumn;
    private RelativeLayout monColumn;
    private RelativeLayout tueColumn;
    private RelativeLayout wedColumn;
    private RelativeLayout thuColumn;
    private RelativeLayout friColumn;
    private RelativeLayout satColumn;
    private ScrollView scrollView;
    /**
     * Source for the patient query; Source.DEFAULT reads from the server when it can be reached
     * and otherwise from Firestore's local cache.
     */
    Source fetchSource = Source.DEFAULT;

    // Get the stored user ID from SharedPreferences
    private String getStoredUserId() {
        // Returns the empty string when no user id is stored. queryPatientsClick builds the
        // collection path from this value.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getString("userid", "");
    }
    /**
     * True when the guest_mode preference is set. It is only used to keep patient query failures
     * from showing a toast.
     */
    private boolean isGuestMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("guest_mode", false);
    }
    /**
     * Identifies a week by its first day: the year times 1000 plus that day's day-of-year. A week
     * whose first day is day 40 of year Y gives Y*1000 + 40, so two calendars in the same week
     * share a key even across a month boundary. The day-of-year never exceeds 366, so keys from
     * different years cannot collide, and working on a clone leaves the caller's calendar
     * unchanged.
     */
    private int weekKey(Calendar c) {
        Calendar w = (Calendar) c.clone();
        w.setTimeInMillis(c.getTimeInMillis());
        w.set(Calendar.DAY_OF_WEEK, w.getFirstDayOfWeek());
        return w.get(Calendar.YEAR) * 1000 + w.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Records which column a button went into, under the button's view id. The results are kept in
     * cellBlocks.
     */
    public static DateParts newCell(int column, int id) {

        DateParts x = new DateParts();
        x.column = column;
        x.cellId = id;

        return x;
    }

    /**
     * The first argument is stored as eventId. createSlotButton passes the calendar event ID
     * there, and slotClickListener queries the provider with it when the button is tapped.
     */
    public static DateParts newBlock(long startMillis, int id, int blockHeight, int blockTop, int column) {

        DateParts x = new DateParts();
        x.eventId = startMillis;
        x.viewId = id;
        x.blockHeight = blockHeight;
        x.blockTop = blockTop;
        x.column = column;

        return x;
    }

    /**
     * Packs one loaded instance: its start weekday as the DAY_OF_WEEK number in text, event ID,
     * label text, pixel geometry and colour string. onPostExecute parses dayOfWeek back to an int
     * to choose the column.
     */
    public static ProcedureRecord newEntry(String dayInt, long eventID, String St7_encounternumber_Field, int blockTop, int blockHeight, String displayColor) {

        ProcedureRecord x = new ProcedureRecord();
        x.dayOfWeek = dayInt;
        x.eventId = eventID;
        x.label = St7_encounternumber_Field;
        x.blockTop = blockTop;
        x.blockHeight = blockHeight;
        x.displayColor = displayColor;

        return x;
    }

    /**
     * Opens NewAppointmentDialog with an empty title and notes. The view argument is never read,
     * so squareClicked calls this with null after it has stored the slot time in selectedDate.
     */
    public void addAppointmentClick(View view) {

        FragmentManager fm = getSupportFragmentManager();
        NewAppointmentDialog newAppointmentDialog = new NewAppointmentDialog();
        Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("notes", "");
        args.putString("parentActivity", "" + activityTag);

        // pass value to the newAppointmentDialog box
        args.putLong("selectedDateMillis", selectedDate);
        newAppointmentDialog.setArguments(args);
        newAppointmentDialog.show(fm, "dialog");

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        // Touches that a view consumes are also passed to onTouchEvent after normal dispatch. A
        // swipe is therefore seen even when it starts on the scroll view or an event button,
        // which would otherwise consume it and keep it from the activity.
        boolean handled = super.dispatchTouchEvent(e);
        // When no view consumes the event, Activity's own dispatch already calls onTouchEvent.
        // Either way, each event reaches onTouchEvent exactly once.
        if (handled) this.onTouchEvent(e);
        return handled;
    }

    /**
     * Resets to the current week, rebuilds the location filter from the operatory preference,
     * retitles the toolbar, refreshes the labels and starts a load. Menu actions call this again,
     * so changing the operatory or the show-all toggle also brings the view back to the current
     * week.
     */
    public void init() {

        selectedWeek = Calendar.getInstance();
        // clearBlocks runs before any load starts, so buttons from the previous week leave the
        // columns. resetWeekStart then replaces the selectedWeek assigned just above with the
        // start of the current week.
        clearBlocks();
        resetWeekStart();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // getString throws when the key holds a value of another type, and that case falls
            // back to the empty operatory.
            operatory = settings.getString("operatory", "");
        } catch (Exception ex) {
            operatory = "";
        }

        // With no operatory, fifteen location spellings are accepted and eventFilter carries
        // fifteen placeholders. The two counts must stay equal, because the provider binds the
        // selection arguments to the ? marks in order.
        if (operatory.equals("")) {

            folderNames = new String[]{
                    "FOLDA",
                    "folda",
                    "Folda",
                    "FOLDA1",
                    "folda1",
                    "Folda1",
                    "FOLDA2",
                    "folda2",
                    "Folda2",
                    "FOLDA3",
                    "folda3",
                    "Folda3",
                    "FOLDA4",
                    "folda4",
                    "Folda4"
            };

            eventFilter = "eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? " +
                    "OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? " +
                    "OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ?";

        } else {

            // With an operatory set, only the three base spellings followed by that suffix are
            // accepted. For operatory 2 these are the three names ending in 2.
            folderNames = new String[]{

                    "FOLDA" + operatory,
                    "folda" + operatory,
                    "Folda" + operatory
            };

            eventFilter = "eventLocation = ? OR eventLocation = ? OR eventLocation = ?";
        }

        // The plain title is written again before addCalendarIcon, so repeated init calls do not
        // stack the icon prefix onto a title that already has it.
        toolbar = (Toolbar) findViewById(R.id.appointments_60_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            if (operatory.equals("")) {
                getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            } else {
                getSupportActionBar().setTitle(getString(R.string.operatory) + " " + operatory);
            }
        }
        addCalendarIcon();
        // Only the day of month is passed; updateDayLabels takes the year and month from
        // selectedWeek itself.
        updateDayLabels(selectedWeek.get(Calendar.DATE));

        // scroll to the 8am hour
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                // The scroll is posted so it runs after layout, when eightAmLabel.getTop() holds
                // the label's real offset. Read during init it would still be 0.
                scrollView.smoothScrollTo(0, eightAmLabel.getTop());

            }
        });

        // read the calendar entries
        try {

            // The task runs on the thread pool so it does not queue behind other AsyncTasks on the
            // default serial executor. doInBackground never reads the string argument.
            LoadEventsTask loadEventsTask = new LoadEventsTask(this);
            loadEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } catch (Exception ex) {

            // context is assigned in onCreate before init is called, so this toast has a valid
            // context.
            Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefixes the title with three spaces and draws the calendar drawable over the middle one,
     * sized 25 by 21 dp; at density 2 that is 50 by 42 pixels. Any failure, such as a null action
     * bar, is swallowed before setTitle runs and leaves the title unchanged.
     */
    public void addCalendarIcon() {

        try {

            float scale;
            scale = getResources().getDisplayMetrics().density;
            Drawable myDrawable = getResources().getDrawable(R.drawable.calendar_icon);
            SpannableStringBuilder name = new SpannableStringBuilder("   ");
            name.append(getSupportActionBar().getTitle().toString());
            myDrawable.setBounds(0, 0,
                    Math.round(25 * scale),
                    Math.round(21 * scale));
            ImageSpan image = new ImageSpan(myDrawable);
            // The span covers index 1 only, leaving one plain space on each side of the icon.
            name.setSpan(image, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(name);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the sync delay notice for every result, whatever the requestCode or resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Toast.makeText(this, getString(R.string.sync_from_calendar_delay), Toast.LENGTH_LONG).show();

    }

    /**
     * Applies the saved language, binds the views, and then calls init and wires the week buttons,
     * but only when all four permissions are already granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String appLanguage = settings.getString("appLanguage", "Auto");

            // Auto keeps the system locale. Any other value is a language code, applied before
            // setContentView so the layout inflates with that language's resources.
            if (!appLanguage.equals("Auto")) {

                Locale newLocale = new Locale(appLanguage);
                Resources resources = getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration conf = resources.getConfiguration();
                conf.locale = newLocale;
                Locale.setDefault(newLocale);
                conf.setLayoutDirection(newLocale);

                resources.updateConfiguration(conf, dm);
            }
        } catch (Exception ex) {

            // A failure here is reported, but setup carries on with whatever configuration is in
            // place.
            Toast.makeText(this, getString(R.string.error_change_language) + ex, Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.f);
        // Order matters here: every cursor read in this class uses fixed column indexes into this
        // projection.
        columnNames.add(CalendarContract.Instances.EVENT_ID);
        columnNames.add(CalendarContract.Instances.BEGIN);
        columnNames.add(CalendarContract.Instances.TITLE);
        columnNames.add(CalendarContract.Instances.DESCRIPTION);
        columnNames.add(CalendarContract.Instances.END);
        columnNames.add(CalendarContract.Instances.EVENT_LOCATION);
        columnNames.add(CalendarContract.Instances.HAS_ALARM);
        columnNames.add(CalendarContract.Instances.CALENDAR_ID);
        columnNames.add(CalendarContract.Instances.DISPLAY_COLOR);
        columnNames.add(CalendarContract.Instances.EVENT_COLOR_KEY);
        // init and the tasks use context for toasts and dialogs, so it has to be set before init
        // runs.
        context = this;

        // set up toolbar
        toolbar = (Toolbar) findViewById(R.id.appointments_60_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {

            getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            addCalendarIcon();
        }

        // set up the buttons and labels
        final ImageButton nextDate = findViewById(R.id.buttonNextDate);
        final ImageButton prevDate = findViewById(R.id.buttonPrevDate);
        dateLabel = (TextView) findViewById(R.id.textViewDate);
        sunLabel = (TextView) findViewById(R.id.textViewSun);
        monLabel = (TextView) findViewById(R.id.textViewMon);
        tueLabel = (TextView) findViewById(R.id.textViewTue);
        wedLabel = (TextView) findViewById(R.id.textViewWed);
        thuLabel = (TextView) findViewById(R.id.textViewThu);
        friLabel = (TextView) findViewById(R.id.textViewFri);
        satLabel = (TextView) findViewById(R.id.textViewSat);
        // eightAmLabel is only used as the scroll target in init.
        eightAmLabel = (TextView) findViewById(R.id.textView8am);

        // columns where our events will be added
        sunColumn = (RelativeLayout) findViewById(R.id.relativeLayoutSunday);
        monColumn = (RelativeLayout) findViewById(R.id.relativeLayoutMonDay);
        tueColumn = (RelativeLayout) findViewById(R.id.relativeLayoutTueDay);
        wedColumn = (RelativeLayout) findViewById(R.id.relativeLayoutWedDay);
        thuColumn = (RelativeLayout) findViewById(R.id.relativeLayoutThuDay);
        friColumn = (RelativeLayout) findViewById(R.id.relativeLayoutFriDay);
        satColumn = (RelativeLayout) findViewById(R.id.relativeLayoutSatDay);

        // scroll view
        scrollView = (ScrollView) findViewById(R.id.scrollViewWeekView);
        // Runtime permission checks exist from API 23; older devices skip straight to init.
        if (Build.VERSION.SDK_INT >= 23) {
            // check read and write calendar permissions and contacts
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)
                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)
                    || shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {

                // Explain to the user why we need to read the contacts and calendar
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                // Any missing permission, or a pending rationale for one, leads here. The dialog's
                // only button closes the activity, and the return below skips init and the week
                // button wiring.
                builder.setMessage(getString(R.string.permissions) + "\n" + getString(R.string.permissions_denied))

                        .setPositiveButton("Return", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int id) {

                                finish();
                            }
                        });
                builder.show();
                return;
            }
        }
        // start-up initialization
        init();

        // Moves to the next week: snaps selectedWeek to its week start, adds seven days and zeroes
        // the time, then relabels, clears and reloads. add carries across month ends, so a week
        // starting on the 29th of a 31-day month moves to the 5th of the next month.
        nextDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // refresh 'selectedWeek' = Calendar for the start of the present week
                selectedWeek.set(Calendar.DAY_OF_WEEK, selectedWeek.getFirstDayOfWeek());

                // advance 'selectedWeek' to the start of next week
                selectedWeek.add(Calendar.WEEK_OF_MONTH, 1);
                selectedWeek.set(Calendar.HOUR_OF_DAY, 0);
                selectedWeek.set(Calendar.MINUTE, 0);
                selectedWeek.set(Calendar.SECOND, 0);
                selectedWeek.set(Calendar.MILLISECOND, 0);

                // Only the day of month goes to updateDayLabels, which takes the month and year
                // from the updated selectedWeek.
                int dayNumber = selectedWeek.get(Calendar.DAY_OF_MONTH);
                updateDayLabels(dayNumber);

                // clear last weeks blocks from view and array
                clearBlocks();

                // add events to the week view
                try {

                    // A new task is created on every tap, because an AsyncTask instance can be
                    // executed only once.
                    LoadEventsTask loadEventsTask = new LoadEventsTask(DayViewActivity.this);
                    loadEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

                } catch (Exception ex) {

                    Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Mirror of the next-week handler that steps back seven days. A swipe to the right reaches
        // it through callOnClick.
        prevDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // refresh 'selectedWeek' = Calendar for the start of the present week
                selectedWeek.set(Calendar.DAY_OF_WEEK, selectedWeek.getFirstDayOfWeek());

                // subtract one week (so 'selectedWeek' is at the start of last week)
                selectedWeek.add(Calendar.WEEK_OF_MONTH, -1);
                selectedWeek.set(Calendar.HOUR_OF_DAY, 0);
                selectedWeek.set(Calendar.MINUTE, 0);
                selectedWeek.set(Calendar.SECOND, 0);
                selectedWeek.set(Calendar.MILLISECOND, 0);

                int dayNumber = selectedWeek.get(Calendar.DAY_OF_MONTH);

                updateDayLabels(dayNumber);

                // clear last weeks blocks from view and array
                clearBlocks();

                // add events to the week view
                try {

                    LoadEventsTask loadEventsTask = new LoadEventsTask(DayViewActivity.this);
                    loadEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

                } catch (Exception ex) {

                    Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Makes icons appear beside overflow menu items, which MenuBuilder hides by default. Menus of
     * any other type skip the cast.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        getMenuInflater().inflate(R.menu.g, menu);
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Back finishes the activity, and the key is still passed on to the default handling
     * afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * View-switch items record a value under appointmentsActivity, start the matching activity and
     * finish this one; action_60 records this screen's own tag and stays. Operatory and show-all
     * items change state and call init, which reloads from the current week.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle item selection
        switch (item.getItemId()) {
            case R.id.action_show_this_week:
                // null makes showWeek use the current week.
                showWeek(null);
                return true;
            case R.id.appointments_action_help:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setMessage(R.string.help_appointments);
                builder.show();
                return true;
            case R.id.appointments_action_sync_instructions:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://help.example/calendar-sync")));
                return true;
            case R.id.action_show_list:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("appointmentsActivity", "m")
                        .apply();
                startActivity(new Intent(this, AppointmentsMonthActivity.class));
                finish();
                return true;
            case R.id.action_20:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("appointmentsActivity", "j")
                        .apply();
                startActivity(new Intent(this, WeekViewActivity.class));
                finish();
                return true;
            case R.id.action_30:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("appointmentsActivity", "k")
                        .apply();
                startActivity(new Intent(this, MonthViewActivity.class));
                finish();
                return true;
            case R.id.action_60:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("appointmentsActivity", "l")
                        .apply();
                // Stores the same value as activityTag, so no other activity is started.
                return true;
            case R.id.action_delete_multiple_events:
                // Only shows the range dialog; nothing is deleted at this point.
                FragmentManager fm = getSupportFragmentManager();
                DateRangeDialogFragment dateRangeDialogFragment = new DateRangeDialogFragment();
                dateRangeDialogFragment.show(fm, "dialog");
                return true;
            // An empty operatory makes init go back to the fifteen-name filter.
            case R.id.action_operatory_all:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "")
                        .apply();
                init();
                return true;
            case R.id.action_show_all_events:
                String eventsListed;

                // Flips between 0 and 1. LoadEventsTask reads it to drop the location filter, and
                // init rebuilds folderNames and eventFilter every time, so switching back brings
                // the filter back.
                if (showAllEvents == 0) {
                    showAllEvents = 1;
                    eventsListed = "All calendar events.";
                } else {
                    showAllEvents = 0;
                    eventsListed = "Only Folda events.";
                }
                Toast.makeText(this, eventsListed, Toast.LENGTH_LONG).show();
                init();
                return true;
            // Each operatory item stores its suffix and reinitialises, which narrows the filter to
            // three spellings of that location.
            case R.id.action_operatory_1:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "1")
                        .apply();
                init();
                return true;
            case R.id.action_operatory_2:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "2")
                        .apply();
                init();
                return true;
            case R.id.action_operatory_3:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "3")
                        .apply();
                init();
                return true;
            case R.id.action_operatory_4:
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("operatory", "4")
                        .apply();
                init();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds nothing to the default behaviour; loading is started by init and by navigation, not on
     * resume.
     */
    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Detects horizontal swipes from the down and up x positions. The threshold is 200 pixels plus
     * 6 dp, so at density 2 the finger must travel at least 212 pixels. Vertical movement is
     * ignored, so a diagonal drag counts if its horizontal part is long enough.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                // get finger starting x position when touched screen
                touchDownX = ev.getX();
                break;

            case MotionEvent.ACTION_UP:
                // a horizontal swipe moves to the previous or next week
                final float scale = getResources().getDisplayMetrics().density;
                touchX = ev.getX();

                // A move to the right goes to the previous week and a move to the left to the
                // next, by clicking the same buttons a tap would use.
                if (touchX - touchDownX >= scale * 6 + 200) {

                    ((ImageButton) findViewById(R.id.buttonPrevDate)).callOnClick();

                } else if (touchX - touchDownX <= -scale * 6 - 200) {

                    ((ImageButton) findViewById(R.id.buttonNextDate)).callOnClick();
                }
        }
        // The event still goes to the default handler whether or not a swipe was recognised.
        return (super.onTouchEvent(ev));

    }

    /**
     * Builds the button for one instance and registers it in blocks. For each block already placed
     * in the same column it counts full overlaps (same top, same bottom, or one inside the other)
     * and notes partial ones. Full overlaps shift the button to the right, and any overlap
     * recolours it.
     */
    public Button createSlotButton(int blockHeight, int blockTop, String St7_encounternumber_Field, long eventID, int id, String displayColor, int column) {

        // Our RelativeLayout is the container that will host the Button
        // How many overlaps there are.
        int overlapCount = 0;
        boolean overlap = false;
        RelativeLayout.LayoutParams rlp;

        for (int i = 0; i < blocks.size(); i++) {

            DateParts p = blocks.get(i);
            // o is the other block's height and n its top, so o + n is its bottom edge.
            int o = p.blockHeight;
            int n = p.blockTop;

            if (column == p.column) {

                // Equal tops count as a full overlap, whatever the two heights are.
                if (blockTop == n) {

                    // same start time as another event in the same column; "push one to the right" to resolve
                    overlapCount++;
                    overlap = true;

                } else {

                    // adjust width if overlap with another cell
                    if ((blockTop + blockHeight == o + n) || (blockTop > n && blockTop + blockHeight < o + n) || (blockTop < n &&
                            blockTop + blockHeight > o + n)) {

                        // Full overlap: the bottoms match, the new block lies strictly inside the
                        // other, or it strictly contains it. With tops 140 and 70 and heights 70
                        // and 140, both blocks end at 210, so this branch counts.
                        overlapCount++;
                        overlap = true;
                    } else if ((blockTop > n && blockTop + blockHeight > o + n && blockTop < o + n) || (blockTop < n && blockTop + blockHeight > n && blockTop + blockHeight < o + n)) {

                        // partial overlap only changes the colour
                        overlap = true;
                    }
                }
            }
        }

        // A partial overlap, such as 100 to 200 against 150 to 250, only recolours. Blocks that
        // merely touch, one ending where the next begins, are no overlap at all. The top margin
        // puts the block at blockTop plus one pixel.
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, blockHeight);
        rlp.setMargins(1, blockTop + 1, 2, 0);

        // adjust margins if needed for required width
        int w = satColumn.getWidth();
        // The left margin is count/(count+1) of the width. With a width of 300 and two full
        // overlaps the margin is 200, leaving the last third of the column for this button.
        if (overlapCount > 0) rlp.setMargins(overlapCount * w / (overlapCount + 1), blockTop + 1, 2, 0);

        Button btnTag = new Button(this);
        btnTag.setLayoutParams(rlp);

        // displayColor is a decimal ARGB integer in string form, which is what both the provider's
        // colour column and String.valueOf(Color.parseColor(...)) produce. A non-numeric string
        // throws here.
        btnTag.setBackgroundColor(Integer.parseInt(displayColor));

        // change the colour of known event colours to show overlapping
        if (overlap) {

            // Eleven known colours are each swapped for a fixed alternative shade. Any other
            // colour maps to null, and the background set above is kept.
            int d = Integer.parseInt(displayColor);
            if (d == Color.parseColor("#A4BDfC")) displayColor = "#B9Cefd"; else
                if (d == Color.parseColor("#7AE7BF")) displayColor = "#6Ad7af"; else
                    if (d == Color.parseColor("#DBADFF")) displayColor = "#eBbDff"; else
                        if (d == Color.parseColor("#FF887C")) displayColor = "#FF988c"; else
                            if (d == Color.parseColor("#FBD75B")) displayColor = "#ebc74b"; else
                                if (d == Color.parseColor("#FFB878")) displayColor = "#FFc989"; else
                                    if (d == Color.parseColor("#46D6DB")) displayColor = "#56e6cf"; else
                                        if (d == Color.parseColor("#E1E1E1")) displayColor = "#d1d1d1"; else
                                            if (d == Color.parseColor("#5484ED")) displayColor = "#6594fe"; else
                                                if (d == Color.parseColor("#51B749")) displayColor = "#62c860"; else
                                                    if (d == Color.parseColor("#DC2127")) displayColor = "#ed4139"; else
                                                        displayColor = null;
            if (displayColor != null) {
                btnTag.setBackgroundColor(Color.parseColor(displayColor));
            }
        }
        btnTag.setText(St7_encounternumber_Field);
        btnTag.setTextSize(10);
        btnTag.setPadding(0, -3, 0, 0);
        btnTag.setTextColor(Color.parseColor("#FFFFFF"));
        // The id is the instance's list index plus 1000, which is unique within one load.
        // clearBlocks and slotClickListener both find the button through it.
        btnTag.setId(id);
        btnTag.setOnClickListener(slotClickListener);

        // Add week events to array for clickListener to search on
        blocks.add(newBlock(eventID, id, blockHeight, blockTop, column));

        return btnTag;
    }

    /**
     * Formats a millisecond instant in the device's time zone and default locale; with HH:mm, five
     * past nine in the morning gives 09:05.
     */
    public String formatTime(long millis, String pattern) {

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return sdf.format(cal.getTime());

    }

    /**
     * Loads the stored user's patients from Firestore and offers their names in a popup under the
     * tapped view; picking one runs SearchEventsTask with that name. Firestore delivers the
     * listeners later on the main thread, so patientNames is only filled inside onSuccess.
     */
    public void queryPatientsClick(final View view) {

        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));

        final ArrayList<String> patientNames = new ArrayList<String>();

        try {
            // Query the patients collection of the stored user
            FirebaseFirestore.getInstance()
                    .collection("users/" + getStoredUserId() + "/patients")
                    .get(fetchSource)
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            if (queryDocumentSnapshots != null) {
                                // Each document is mapped onto Patient and only its name is kept,
                                // in the order the query returns them.
                                for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                    Patient patient = document.toObject(Patient.class);
                                    patientNames.add(patient.name);
                                }

                                if (patientNames.size() > 0) {
                                    PopupMenu popup = new PopupMenu(DayViewActivity.this, view);
                                    // Menu item ids and order values both start at 1 and follow
                                    // the list order. The click handler reads only the item title.
                                    Integer counter = 1;

                                    for (String s : patientNames) {
                                        popup.getMenu().add(Menu.NONE, counter, counter, s);
                                        counter++;
                                    }

                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {

                                            // The title is the patient's name, and it becomes the
                                            // search term matched against event titles.
                                            String glb_String = item.getTitle().toString();

                                            // do a search and show/allow the user to select an item to view
                                            SearchEventsTask searchEventsTask = new SearchEventsTask(DayViewActivity.this);
                                            searchEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, glb_String);

                                            return true;
                                        }
                                    });

                                    popup.show();
                                } else {
                                    // Shown when the collection holds no documents.
                                    Toast.makeText(context, getString(R.string.empty), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Query failures stay silent in guest mode and are shown as a toast
                            // otherwise.
                            if (!isGuestMode()) {
                                Toast.makeText(DayViewActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

        } catch (Exception ex) {
            // Catches exceptions thrown while the query is being built. Failures of the query
            // itself arrive in onFailure instead.
            Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a height in pixels at 70 dp per hour: the whole hours between start and end, minus
     * the start minutes and plus the end minutes, each scaled by 70/60 with integer division. From
     * 9:15 to 10:45 that is 70 - 17 + 52 = 105 dp, or 210 pixels at density 2.
     */
    public int computeBlockHeight(int sh, int sm, int eh, int em) {

        float scale;
        scale = getResources().getDisplayMetrics().density;
        int actual = (eh - sh) * 70 - sm * 70 / 60 + em * 70 / 60;
        return Math.round(actual * scale);
    }

    /**
     * Handles a tap on an hour square of the empty grid. It works out the slot's start time from
     * selectedWeek and the square's id, stores it in selectedDate and opens NewAppointmentDialog.
     */
    public void squareClicked(View view) {

        final View clickedView = view;

        // set color to gray
        view.setBackgroundColor(Color.parseColor("#D8D8D8"));

        Handler handler = new Handler(Looper.getMainLooper());
        // The gray flash is cleared after one millisecond, on a later pass of the main looper.
        handler.postDelayed(new Runnable() {
            public void run() {
                // reset to transparent
                clickedView.setBackgroundColor(Color.TRANSPARENT);
            }
        }, 1);

        // start from the first day of the selected week
        Calendar cal = Calendar.getInstance();

        // check to see if 'selectedWeek' exists - if it does not, return
        try {

            // This throws when selectedWeek is null. The catch then shows the current week instead
            // of opening a dialog.
            cal.setTimeInMillis(selectedWeek.getTimeInMillis());

        } catch (Exception ex) {

            Toast.makeText(this, "Resetting Calendar...", Toast.LENGTH_LONG).show();
            // reset selectedWeek to the beginning of this week
            showWeek(null);
            return;
        }

        // cal is snapped to midnight on the week's first day, so each case only has to add a day
        // offset and an hour.
        cal.set(Calendar.DAY_OF_WEEK, selectedWeek.getFirstDayOfWeek());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Each id names a layout column (first to seventh) and an hour range. The day offset is
        // the column's index counted from 0, and the hour offset is the start hour of the range.
        switch (view.getId()) {

            // First column: the week's first day itself, so square_first_day_0_1 gives midnight on
            // that day.
            case R.id.square_first_day_0_1:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_first_day_1_2:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_first_day_2_3:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_first_day_3_4:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_first_day_4_5:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_first_day_5_6:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_first_day_6_7:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_first_day_7_8:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_first_day_8_9:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_first_day_9_10:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_first_day_10_11:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_first_day_11_12:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_first_day_12_13:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_first_day_13_14:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_first_day_14_15:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_first_day_15_16:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_first_day_16_17:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_first_day_17_18:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_first_day_18_19:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_first_day_19_20:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_first_day_20_21:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_first_day_21_22:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_first_day_22_23:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_first_day_23_24:
                cal.add(Calendar.DATE, 0);
                cal.add(Calendar.HOUR_OF_DAY, 23);
                break;

            // Second column, one day after the week start; square_second_day_9_10 opens at 09:00
            // on that day.
            case R.id.square_second_day_0_1:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_second_day_1_2:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_second_day_2_3:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_second_day_3_4:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_second_day_4_5:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_second_day_5_6:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_second_day_6_7:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_second_day_7_8:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_second_day_8_9:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_second_day_9_10:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_second_day_10_11:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_second_day_11_12:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_second_day_12_13:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_second_day_13_14:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_second_day_14_15:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_second_day_15_16:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_second_day_16_17:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_second_day_17_18:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_second_day_18_19:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_second_day_19_20:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_second_day_20_21:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_second_day_21_22:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_second_day_22_23:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_second_day_23_24:
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.HOUR_OF_DAY, 23);
                break;

            // Third column, two days after the first day; for example, square_third_day_14_15
            // gives 14:00 on that day.
            case R.id.square_third_day_0_1:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_third_day_1_2:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_third_day_2_3:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_third_day_3_4:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_third_day_4_5:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_third_day_5_6:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_third_day_6_7:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_third_day_7_8:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_third_day_8_9:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_third_day_9_10:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_third_day_10_11:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_third_day_11_12:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_third_day_12_13:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_third_day_13_14:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_third_day_14_15:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_third_day_15_16:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_third_day_16_17:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_third_day_17_18:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_third_day_18_19:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_third_day_19_20:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_third_day_20_21:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_third_day_21_22:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_third_day_22_23:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_third_day_23_24:
                cal.add(Calendar.DATE, 2);
                cal.add(Calendar.HOUR_OF_DAY, 23);
                break;

            // Fourth column, three days on; square_fourth_day_23_24 gives 23:00 on that day.
            case R.id.square_fourth_day_0_1:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_fourth_day_1_2:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_fourth_day_2_3:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_fourth_day_3_4:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_fourth_day_4_5:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_fourth_day_5_6:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_fourth_day_6_7:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_fourth_day_7_8:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_fourth_day_8_9:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_fourth_day_9_10:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_fourth_day_10_11:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_fourth_day_11_12:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_fourth_day_12_13:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_fourth_day_13_14:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_fourth_day_14_15:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_fourth_day_15_16:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_fourth_day_16_17:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_fourth_day_17_18:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_fourth_day_18_19:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_fourth_day_19_20:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_fourth_day_20_21:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_fourth_day_21_22:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_fourth_day_22_23:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_fourth_day_23_24:
                cal.add(Calendar.DATE, 3);
                cal.add(Calendar.HOUR_OF_DAY, 23);
                break;

            // Fifth column, four days after the week start.
            case R.id.square_fifth_day_0_1:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_fifth_day_1_2:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_fifth_day_2_3:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_fifth_day_3_4:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_fifth_day_4_5:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_fifth_day_5_6:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_fifth_day_6_7:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_fifth_day_7_8:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_fifth_day_8_9:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_fifth_day_9_10:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_fifth_day_10_11:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_fifth_day_11_12:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_fifth_day_12_13:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_fifth_day_13_14:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_fifth_day_14_15:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_fifth_day_15_16:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_fifth_day_16_17:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_fifth_day_17_18:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_fifth_day_18_19:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_fifth_day_19_20:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_fifth_day_20_21:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_fifth_day_21_22:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_fifth_day_22_23:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_fifth_day_23_24:
                cal.add(Calendar.DATE, 4);
                cal.add(Calendar.HOUR_OF_DAY, 23);
                break;

            // Sixth column, five days after the week start.
            case R.id.square_sixth_day_0_1:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_sixth_day_1_2:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_sixth_day_2_3:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_sixth_day_3_4:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_sixth_day_4_5:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_sixth_day_5_6:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_sixth_day_6_7:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_sixth_day_7_8:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_sixth_day_8_9:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_sixth_day_9_10:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_sixth_day_10_11:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_sixth_day_11_12:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_sixth_day_12_13:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_sixth_day_13_14:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_sixth_day_14_15:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_sixth_day_15_16:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_sixth_day_16_17:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_sixth_day_17_18:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_sixth_day_18_19:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_sixth_day_19_20:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_sixth_day_20_21:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_sixth_day_21_22:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_sixth_day_22_23:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_sixth_day_23_24:
                cal.add(Calendar.DATE, 5);
                cal.add(Calendar.HOUR_OF_DAY, 23);
                break;

            // Seventh column, six days on, which is the last day of the displayed week.
            case R.id.square_seventh_day_0_1:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 0);
                break;
            case R.id.square_seventh_day_1_2:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case R.id.square_seventh_day_2_3:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.square_seventh_day_3_4:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case R.id.square_seventh_day_4_5:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 4);
                break;
            case R.id.square_seventh_day_5_6:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 5);
                break;
            case R.id.square_seventh_day_6_7:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 6);
                break;
            case R.id.square_seventh_day_7_8:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 7);
                break;
            case R.id.square_seventh_day_8_9:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 8);
                break;
            case R.id.square_seventh_day_9_10:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 9);
                break;
            case R.id.square_seventh_day_10_11:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 10);
                break;
            case R.id.square_seventh_day_11_12:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 11);
                break;
            case R.id.square_seventh_day_12_13:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 12);
                break;
            case R.id.square_seventh_day_13_14:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 13);
                break;
            case R.id.square_seventh_day_14_15:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 14);
                break;
            case R.id.square_seventh_day_15_16:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 15);
                break;
            case R.id.square_seventh_day_16_17:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 16);
                break;
            case R.id.square_seventh_day_17_18:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 17);
                break;
            case R.id.square_seventh_day_18_19:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 18);
                break;
            case R.id.square_seventh_day_19_20:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 19);
                break;
            case R.id.square_seventh_day_20_21:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 20);
                break;
            case R.id.square_seventh_day_21_22:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 21);
                break;
            case R.id.square_seventh_day_22_23:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 22);
                break;
            case R.id.square_seventh_day_23_24:
                cal.add(Calendar.DATE, 6);
                cal.add(Calendar.HOUR_OF_DAY, 23);
                break;
            default:
                // A view without a known square id opens nothing and leaves selectedDate as it
                // was.
                return;
        }
        // Kept in the field because addAppointmentClick reads no argument and takes the time from
        // here.
        selectedDate = cal.getTimeInMillis();
        addAppointmentClick(null);
    }

    /**
     * Returns the top offset in pixels from midnight at 70 dp per hour, with minutes in float
     * arithmetic. At 8:30 and density 2: 8*2*70 + 2*30*70/60 = 1120 + 70 = 1190 pixels.
     */
    public int computeBlockTop(int startHour, int startMin) {

        // position the top of the box at the start hour and minute of the event
        float scale;
        scale = getResources().getDisplayMetrics().density;
        float y = startHour * scale * 70 + scale * startMin * 70 / 60;
        return Math.round(y);
    }

    /**
     * Packs the two bounds, start first, into the Long array DeleteEventsTask expects, and runs
     * the task on the thread pool.
     */
    public void deleteEventsInRange(long rangeStart, long rangeEnd) {

        Long[] ranges = new Long[2];
        ranges[0] = rangeStart;
        ranges[1] = rangeEnd;
        DeleteEventsTask deleteEventsTask = new DeleteEventsTask(this);
        deleteEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ranges);
    }

    /**
     * Shows the week containing c, or the current week when c is null, and reloads it. The
     * Calendar object passed in becomes selectedWeek itself and is moved to midnight on its week's
     * first day.
     */
    public void showWeek(Calendar c) {

        // set 'selectedWeek' to the start of the given week, or of the current week if none is given

        selectedWeek = Calendar.getInstance();
        if (c != null) {

            selectedWeek = c;
        }
        selectedWeek.set(Calendar.DAY_OF_WEEK, selectedWeek.getFirstDayOfWeek());
        selectedWeek.set(Calendar.HOUR_OF_DAY, 0);
        selectedWeek.set(Calendar.MINUTE, 0);
        selectedWeek.set(Calendar.SECOND, 0);
        selectedWeek.set(Calendar.MILLISECOND, 0);
        // Clears any slot chosen earlier, so a later addAppointmentClick passes 0.
        selectedDate = 0;
        updateDayLabels(selectedWeek.get(Calendar.DATE));

        // clear the week screen and array
        clearBlocks();
        // do the calendar's reading on a separate thread
        try {

            LoadEventsTask loadEventsTask = new LoadEventsTask(this);
            loadEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } catch (Exception ex) {

            Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes every placed event button from its column and empties both lists. Buttons are looked
     * up by their saved id, and an id with no matching view is skipped.
     */
    public void clearBlocks() {

        int len = blocks.size();

        for (int i = 0; i < len; i++) {

            View button = findViewById(blocks.get(i).viewId);

            if (button != null) {

                ((ViewGroup) button.getParent()).removeView(button);
            }
        }

        // clear 'blocks' array, so that we can recycle it
        blocks.clear();
        cellBlocks.clear();
    }

    /**
     * Sets selectedWeek to midnight on the first day of the current week, using the default
     * locale's first weekday.
     */
    public void resetWeekStart() {

        selectedWeek = Calendar.getInstance();
        selectedWeek.set(Calendar.DAY_OF_WEEK, selectedWeek.getFirstDayOfWeek());
        selectedWeek.set(Calendar.HOUR_OF_DAY, 0);
        selectedWeek.set(Calendar.MINUTE, 0);
        selectedWeek.set(Calendar.SECOND, 0);
        selectedWeek.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Fills the seven header labels with the day number and short weekday name, starting from the
     * week's first day. It highlights today and writes the range title. dayInt is read as a day of
     * selectedWeek's month, and a value past the month's end rolls into the next month through the
     * lenient calendar.
     */
    public void updateDayLabels(int dayInt) {

        // update the week labels e.g. SUN/8, MON/9, ETC
        // dayInt is the day number of the calendar to start the week and the days

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, selectedWeek.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, selectedWeek.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, dayInt);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // get today's date
        Calendar now = Calendar.getInstance();

        final DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by DAY_OF_WEEK from 1 to 7, with index 0 empty, so the
        // calendar field can index it directly. getShortMonths is indexed by MONTH from 0.
        String[] dayOfWeek = symbols.getShortWeekdays();
        String[] month = symbols.getShortMonths();
        int firstDayNum = cal.get(Calendar.DAY_OF_MONTH);
        // The first day's number and month are captured before cal is moved through the week.
        String firstMonthAbbr = month[cal.get(Calendar.MONTH)];

        // display day number at the top e.g. SUN/1, MON/2, ...

        sunLabel.setText(cal.get(Calendar.DATE) + "\n" + dayOfWeek[cal.get(Calendar.DAY_OF_WEEK)]);
        // if today's date, highlight it in bold on a gray background
        if (DateFormatter.isSameDay(cal, now)) {

            // The first label shows the week's first day, whatever weekday the locale starts on.
            sunLabel.setTypeface(Typeface.DEFAULT_BOLD);
            sunLabel.setBackgroundColor(Color.GRAY);
        } else {

            sunLabel.setTypeface(Typeface.DEFAULT);
            sunLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // add one day
        cal.add(Calendar.DATE, 1);
        // Each add moves one day and may cross into a new month or year, so every label takes its
        // day number from cal after the add.
        monLabel.setText(cal.get(Calendar.DATE) + "\n" + dayOfWeek[(cal.get(Calendar.DAY_OF_WEEK))]);
        if (DateFormatter.isSameDay(cal, now)) {

            monLabel.setTypeface(Typeface.DEFAULT_BOLD);
            monLabel.setBackgroundColor(Color.GRAY);
        } else {

            monLabel.setTypeface(Typeface.DEFAULT);
            monLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // add one day
        cal.add(Calendar.DATE, 1);
        tueLabel.setText(cal.get(Calendar.DATE) + "\n" + dayOfWeek[(cal.get(Calendar.DAY_OF_WEEK))]);
        if (DateFormatter.isSameDay(cal, now)) {

            tueLabel.setTypeface(Typeface.DEFAULT_BOLD);
            tueLabel.setBackgroundColor(Color.GRAY);
        } else {

            tueLabel.setTypeface(Typeface.DEFAULT);
            tueLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // add one day
        cal.add(Calendar.DATE, 1);
        wedLabel.setText(cal.get(Calendar.DATE) + "\n" + dayOfWeek[(cal.get(Calendar.DAY_OF_WEEK))]);
        if (DateFormatter.isSameDay(cal, now)) {

            wedLabel.setTypeface(Typeface.DEFAULT_BOLD);
            wedLabel.setBackgroundColor(Color.GRAY);
        } else {

            wedLabel.setTypeface(Typeface.DEFAULT);
            wedLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // add one day
        cal.add(Calendar.DATE, 1);
        thuLabel.setText(cal.get(Calendar.DATE) + "\n" + dayOfWeek[(cal.get(Calendar.DAY_OF_WEEK))]);
        if (DateFormatter.isSameDay(cal, now)) {

            thuLabel.setTypeface(Typeface.DEFAULT_BOLD);
            thuLabel.setBackgroundColor(Color.GRAY);
        } else {

            thuLabel.setTypeface(Typeface.DEFAULT);
            thuLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // add one day
        cal.add(Calendar.DATE, 1);
        friLabel.setText(cal.get(Calendar.DATE) + "\n" + dayOfWeek[(cal.get(Calendar.DAY_OF_WEEK))]);
        if (DateFormatter.isSameDay(cal, now)) {

            friLabel.setTypeface(Typeface.DEFAULT_BOLD);
            friLabel.setBackgroundColor(Color.GRAY);
        } else {

            friLabel.setTypeface(Typeface.DEFAULT);
            friLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // add one day
        cal.add(Calendar.DATE, 1);
        satLabel.setText(cal.get(Calendar.DATE) + "\n" + dayOfWeek[(cal.get(Calendar.DAY_OF_WEEK))]);
        if (DateFormatter.isSameDay(cal, now)) {

            satLabel.setTypeface(Typeface.DEFAULT_BOLD);
            satLabel.setBackgroundColor(Color.GRAY);
        } else {

            satLabel.setTypeface(Typeface.DEFAULT);
            satLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // find out the date of the last day of the week
        int lastDayNum = cal.get(Calendar.DAY_OF_MONTH);
        // After six adds, cal sits on the last day of the week.
        String lastMonthAbbr = month[cal.get(Calendar.MONTH)];
        // The title reads first day, month, a dash, last day, month, then the year. The year comes
        // from the last day, so a week that crosses a year end is labelled with the later year.
        dateLabel.setText(firstDayNum + " " + firstMonthAbbr + " - " + lastDayNum + " " + lastMonthAbbr + " " + cal.get(Calendar.YEAR));
    }

    /**
     * Opens EditAppointmentDialog for the tapped event. It finds the block whose view id matches
     * the button, queries the Instances table for that event ID over a wide window, and passes the
     * title, times, alarm flag and colours to the dialog.
     */
    public View.OnClickListener slotClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // handle the event click
            Button tv = (Button) v;
            final Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.image_click);
            v.startAnimation(myAnim);

            // get block position in array
            int len = blocks.size();
            int pos = 0;
            String title = "", description = "";
            long dtstart = 0;
            long dtend = 0;
            String hasAlarm = "";
            // Defaults that remain only when the query returns no row.
            String displayColor = String.valueOf(Color.parseColor("#ACACAA"));
            String eventColorKey = "1";

            for (int i = 0; i < len; i++) {

                // check id for resource#id.blockId
                DateParts p = blocks.get(i);
                if (tv.getId() == p.viewId) {
                    pos = i;
                    break;
                }
            }

            // get event ID and open the edit appointment dialog
            Long eventID = blocks.get(pos).eventId;
            String eventIdString = eventID.toString();

            // obtain calendar information and show the editEvent dialog
            String selection = CalendarContract.Instances.EVENT_ID + " = ?";
            String[] selectionArgs = {eventIdString};
            ContentResolver cr = getContentResolver();

            // Set up a date range (must setup to contain event in DB)
            dtstart = 0;
            dtend = 0;
            Calendar cal = Calendar.getInstance();
            int nowYear = cal.get(Calendar.YEAR);
            // The window runs from the start of a fixed past year to the start of the year ten
            // years from now, so the Instances query includes the event's instances. cal.set
            // leaves the current time of day in place.
            cal.set(2013, 0, 1);
            // This overwrites the activity's rangeStart and rangeEnd, which LoadEventsTask also
            // writes.
            rangeStart = cal.getTimeInMillis();
            cal.set(nowYear + 10, 0, 1);
            rangeEnd = cal.getTimeInMillis();

            // Construct the query with the desired date range.
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the begin and end millis as path segments, in that order.
            ContentUris.appendId(builder, rangeStart);
            ContentUris.appendId(builder, rangeEnd);
            String[] mProjection = columnNames.toArray(new String[columnNames.size()]);

            // populate parameters
            Cursor cursor = cr.query(builder.build(), mProjection, selection, selectionArgs, null);

            // A repeating event yields one row per instance, and the loop keeps the values from
            // the last row.
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {

                        dtstart = cursor.getLong(1);
                        dtend = cursor.getLong(4);
                        description = cursor.getString(3);
                        title = cursor.getString(2);
                        hasAlarm = cursor.getString(6);
                        eventColorKey = cursor.getString(9);
                        displayColor = cursor.getString(8);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // Prevent null values to dialog
            if (title == null) {
                title = "";
            }
            if (description == null)
                description = "";
            if (hasAlarm == null) {
                hasAlarm = "";
            }

            // edit event on separate dialog fragment
            FragmentManager fm = getSupportFragmentManager();
            EditAppointmentDialog editAppointmentDialog = new EditAppointmentDialog();
            Bundle args = new Bundle();

            // pass the values to the editAppointmentDialog box
            args.putString("eventID", eventIdString);
            args.putString("description", description);
            args.putString("title", title);
            args.putLong("begin", dtstart);
            args.putLong("end", dtend);
            args.putString("has_alarm", hasAlarm);
            args.putString("parentActivity", "" + activityTag);

            // copy color of original event
            if (eventColorKey != null) {
                // A missing colour key falls back to 1, and a missing display colour falls back to
                // the same default LoadEventsTask uses.
                args.putString("colorKey", eventColorKey);
            } else {
                args.putString("colorKey", "1");
            }
            if (displayColor != null) {
                args.putString("color", displayColor);
            } else {
                args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));  // blue color
            }
            editAppointmentDialog.setArguments(args);
            editAppointmentDialog.show(fm, "dialog");
        }
    };

    /**
     * Loads the displayed week. onPreExecute shows a progress dialog. doInBackground converts each
     * instance into a ProcedureRecord with pixel geometry. onPostExecute, on the main thread,
     * swaps in the new list, clears old buttons, places new ones and updates the record count.
     */
    public class LoadEventsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Checked before the error dialog is shown; the dialog is skipped when the activity is
         * gone or finishing.
         */
        private final WeakReference<DayViewActivity> activityReference;
        private final Context taskContext;
        private final ProgressDialog progressDialog;
        /**
         * Set when doInBackground catches an exception; onPostExecute reports it.
         */
        private Exception error;
        /**
         * Built in doInBackground and handed to weekEvents only on success.
         */
        private ArrayList<ProcedureRecord> loadedEvents;

        public LoadEventsTask(DayViewActivity activity) {

            activityReference = new WeakReference<DayViewActivity>(activity);
            taskContext = DayViewActivity.this;
            progressDialog = new ProgressDialog(DayViewActivity.this, R.style.ProgressDialogTheme);
        }

        /**
         * Runs off the main thread. It reads selectedWeek and the filter fields, and writes
         * rangeStart, rangeEnd, blockTop and blockHeight on the activity.
         */
        protected Boolean doInBackground(String... params) {

            try {

                // A fresh list each run, kept by this task; onPostExecute hands it to weekEvents.
                loadedEvents = new ArrayList<ProcedureRecord>();

                String eventTitle = "";

                String eventDescription = "";

                String displayColor;

                Long startMillis = 0L;

                Long endMillis = 0L;

                Long eventID;

                Calendar beginTime = Calendar.getInstance();

                int saveYear = selectedWeek.get(Calendar.YEAR);

                int saveMonth = selectedWeek.get(Calendar.MONTH);

                // Adding one day keeps the date in the same week when selectedWeek is already its
                // first day, so setting DAY_OF_WEEK below lands back on that day. A day past the
                // month's end rolls over: the 32nd becomes the 1st of the next month, still in the
                // same week.
                int saveDayNum = selectedWeek.get(Calendar.DAY_OF_MONTH) + 1;

                int saveFirstDayOfWeek = selectedWeek.getFirstDayOfWeek();

                beginTime.set(Calendar.YEAR, saveYear);

                beginTime.set(Calendar.MONTH, saveMonth);

                beginTime.set(Calendar.DAY_OF_MONTH, saveDayNum);

                // force the calendar to recompute its fields before the day of week is set
                beginTime.get(Calendar.DAY_OF_MONTH);

                beginTime.set(Calendar.DAY_OF_WEEK, saveFirstDayOfWeek);

                beginTime.set(Calendar.HOUR_OF_DAY, 0);

                beginTime.set(Calendar.MINUTE, 0);

                beginTime.set(Calendar.SECOND, 0);

                beginTime.set(Calendar.MILLISECOND, 0);

                // Query the next week of events
                rangeStart = beginTime.getTimeInMillis();

                // rangeEnd is midnight on the following week's first day, so the window covers
                // exactly the seven displayed days.
                beginTime.add(Calendar.WEEK_OF_YEAR, 1);

                rangeEnd = beginTime.getTimeInMillis();

                ContentResolver cr = getContentResolver();

                // With the toggle on, both filter fields are cleared, so the query has no
                // selection and returns every instance in the week. The next init call restores
                // them.
                if (showAllEvents == 1) {

                    folderNames = null;
                    eventFilter = null;
                }

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

                ContentUris.appendId(builder, rangeStart);

                ContentUris.appendId(builder, rangeEnd);

                String[] mProjection = columnNames.toArray(new String[columnNames.size()]);

                // Sorted by begin, so list indexes, and with them the button ids, follow start
                // time.
                Cursor cursor = cr.query(builder.build(), mProjection, eventFilter, folderNames, CalendarContract.Instances.BEGIN);

                // Return if no calendar
                if (cursor == null) {

                    // A null cursor still counts as success, and onPostExecute then shows an empty
                    // week.
                    return true;
                }

                if (cursor.moveToFirst()) {

                    do {

                        // get the event ID
                        eventID = cursor.getLong(0);

                        startMillis = cursor.getLong(1);

                        endMillis = cursor.getLong(4);

                        eventTitle = cursor.getString(2);

                        eventDescription = cursor.getString(3);

                        displayColor = cursor.getString(8);

                        if (startMillis == null) {
                            continue;
                        }

                        // beginTime is reused to split each instance's start and end into local
                        // hour, minute and weekday.
                        beginTime.setTimeInMillis(startMillis);

                        int startHour = beginTime.get(beginTime.HOUR_OF_DAY);

                        int startMinute = beginTime.get(beginTime.MINUTE);

                        int startDayOfWeek = beginTime.get(beginTime.DAY_OF_WEEK);

                        blockTop = computeBlockTop(startHour, startMinute);

                        beginTime.setTimeInMillis(endMillis);

                        int endHour = beginTime.get(beginTime.HOUR_OF_DAY);

                        int endMinute = beginTime.get(beginTime.MINUTE);

                        int endDayOfWeek = beginTime.get(beginTime.DAY_OF_WEEK);

                        // readjust if endDayOfWeek event differs from startDayOfWeek
                        if (endDayOfWeek - startDayOfWeek != 0) {

                            // An instance that ends on another weekday is drawn only in its start
                            // column, cut off at 23:59. One running from 23:00 to midnight gets
                            // 0*70 + 59*70/60 = 68 dp.
                            endHour = 23;

                            endMinute = 59;
                        }

                        blockHeight = computeBlockHeight(startHour, startMinute, endHour, endMinute);

                        if (eventTitle == null) eventTitle = "";

                        if (eventDescription == null) eventDescription = "";

                        // Titles are cut to their first 16 characters before the label is built.
                        if (eventTitle.length() > 16) {

                            eventTitle = eventTitle.substring(0, 16);
                        }

                        // Put together the computed event description
                        if (eventDescription.equals("")) {

                            // The label is the title, a newline, then the start and end as HH:mm,
                            // for example 09:15 - 10:45. A non-empty description follows on one
                            // more line.
                            eventDescription = eventTitle + "\n" + formatTime(startMillis, "HH:mm") + " - " + formatTime(endMillis, "HH:mm");
                        } else {

                            eventDescription = eventTitle + "\n" + formatTime(startMillis, "HH:mm") + " - " + formatTime(endMillis, "HH:mm") + "\n" + eventDescription;
                        }

                        if (displayColor == null) {
                            // A missing colour gets the same default the edit dialogs fall back
                            // to.
                            displayColor = String.valueOf(Color.parseColor("#A4BDfC"));
                        }

                        // Add week events to array for clickListener to search on
                        loadedEvents.add(newEntry(Integer.toString(startDayOfWeek), eventID, eventDescription, blockTop, blockHeight, displayColor));

                    } while (cursor.moveToNext());
                }

                cursor.close();

            } catch (Exception ex) {
                // Any exception, including one from the provider query, ends the load, and no
                // buttons are placed.
                this.error = ex;
                return false;
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {

            // Errors are shown as a dialog while the activity is still alive, and always as a
            // toast.
            if (this.error != null) {
                if (this.activityReference.get() != null && !this.activityReference.get().isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                            new androidx.appcompat.app.AlertDialog.Builder(taskContext);
                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder
                            .setMessage(this.error.toString())
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                        }
                                    });
                    // create alert dialog
                    androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
                Toast.makeText(taskContext, this.error.toString(), Toast.LENGTH_LONG).show();
            }

            if (result) {

                try {
                    weekEvents = loadedEvents;
                    // clearBlocks runs again here, on the main thread, so buttons placed by an
                    // earlier load that finished after the caller's clear are removed before this
                    // list is placed.
                    clearBlocks();
                    int weekEventsCount = weekEvents.size();
                    // Counts the instances in today's column, but only while the displayed week is
                    // the current one.
                    int todayEventCount = 0;

                    if (weekEventsCount != 0) {

                        int dayOfWeek;
                        int today;
                        int todayofWeek;
                        int selectedWeekOfYear;

                        // What does the first day of the week start with? week starts on local sunday for USA and others
                        if (selectedWeek.getFirstDayOfWeek() == 1) {

                            // Sunday-first: DAY_OF_WEEK 1 to 7 fill the columns in order, with
                            // column numbers 1 to 7.
                            for (int ii = 0; ii < weekEvents.size(); ii++) {

                                ProcedureRecord xx = weekEvents.get(ii);

                                String date = xx.dayOfWeek;

                                // The weekday of the instance's start, stored as text by newEntry.
                                dayOfWeek = Integer.parseInt(date);

                                today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                todayofWeek = weekKey(Calendar.getInstance());

                                // today and both week keys are recomputed for each instance. An
                                // instance counts as today's only when its weekday matches today's
                                // and the displayed week has the current week's key.
                                selectedWeekOfYear = weekKey(selectedWeek);

                                switch (dayOfWeek) {
                                    case 1:
                                        // The button id is the list index plus 1000. The column
                                        // number passed on only feeds createSlotButton's
                                        // same-column overlap test, so it just has to differ
                                        // between layout columns.
                                        sunColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 1));

                                        cellBlocks.add(newCell(1, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    case 2:
                                        monColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 2));

                                        cellBlocks.add(newCell(2, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    case 3:
                                        tueColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 3));

                                        cellBlocks.add(newCell(3, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    case 4:
                                        wedColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 4));

                                        cellBlocks.add(newCell(4, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    case 5:
                                        thuColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 5));

                                        cellBlocks.add(newCell(5, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    case 6:
                                        friColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 6));

                                        cellBlocks.add(newCell(6, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    case 7:
                                        satColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 7));

                                        cellBlocks.add(newCell(7, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    // Weekday values outside 1 to 7 are not placed.
                                    default:
                                        break;
                                }
                            }
                        }

                        // Fires if Monday is the first day of the week (week starts on Monday like some areas)
                        if (selectedWeek.getFirstDayOfWeek() == 2) {

                            // Monday-first: Monday (2) through Saturday (7) fill the first six
                            // layout columns, numbered 0 to 5, and Sunday (1) takes the last
                            // column, numbered 6.
                            for (int ii = 0; ii < weekEvents.size(); ii++) {

                                ProcedureRecord xx = weekEvents.get(ii);

                                String date = xx.dayOfWeek;

                                dayOfWeek = Integer.parseInt(date);

                                today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                todayofWeek = weekKey(Calendar.getInstance());

                                selectedWeekOfYear = weekKey(selectedWeek);

                                switch (dayOfWeek) {
                                    // The cases are listed from Saturday down; only the mapping
                                    // from weekday to column matters, not the order of the cases.
                                    case 7:
                                        friColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 5));

                                        cellBlocks.add(newCell(5, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 6:
                                        thuColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 4));

                                        cellBlocks.add(newCell(4, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    case 5:
                                        wedColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 3));

                                        cellBlocks.add(newCell(3, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    case 4:
                                        tueColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 2));

                                        cellBlocks.add(newCell(2, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 3:
                                        monColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 1));

                                        cellBlocks.add(newCell(1, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 2:
                                        sunColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 0));

                                        cellBlocks.add(newCell(0, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 1:
                                        satColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 6));

                                        cellBlocks.add(newCell(6, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }

                        // Fires if Saturday is the first day of the week
                        if (selectedWeek.getFirstDayOfWeek() == 7) {

                            // Saturday-first: Saturday (7) fills the first layout column and
                            // Sunday through Friday follow. The columns are numbered 2 to 7 in
                            // layout order, with the last one numbered 1. Any first weekday other
                            // than 1, 2 or 7 places no buttons.
                            for (int ii = 0; ii < weekEvents.size(); ii++) {

                                ProcedureRecord xx = weekEvents.get(ii);

                                String date = xx.dayOfWeek;

                                dayOfWeek = Integer.parseInt(date);

                                today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                todayofWeek = weekKey(Calendar.getInstance());

                                selectedWeekOfYear = weekKey(selectedWeek);

                                switch (dayOfWeek) {

                                    case 1:
                                        monColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 3));

                                        cellBlocks.add(newCell(3, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 2:
                                        tueColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 4));

                                        cellBlocks.add(newCell(4, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 3:
                                        wedColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 5));

                                        cellBlocks.add(newCell(5, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 4:
                                        thuColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 6));

                                        cellBlocks.add(newCell(6, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 5:
                                        friColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 7));

                                        cellBlocks.add(newCell(7, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 6:
                                        satColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 1));

                                        cellBlocks.add(newCell(1, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;
                                    case 7:
                                        sunColumn.addView(createSlotButton(xx.blockHeight, xx.blockTop, xx.label, xx.eventId, ii + 1000, xx.displayColor, 2));

                                        cellBlocks.add(newCell(2, ii + 1000));
                                        if (dayOfWeek == today && todayofWeek == selectedWeekOfYear)
                                            todayEventCount++;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    try {
                        // Shows the number of instances in the week, plus today's count when there
                        // is at least one.
                        TextView textWeekLabel = findViewById(R.id.textNumberRecords);

                        if (todayEventCount > 0) {
                            textWeekLabel.setText(weekEventsCount + " " + getString(R.string.records) + " / " + todayEventCount + " " + getString(R.string.records_today));
                        } else {
                            textWeekLabel.setText(weekEventsCount + " " + getString(R.string.records));
                        }
                    } catch (Exception ex) {
                        // the record count label is updated on a best-effort basis
                    }
                } catch (Exception ex) {

                    // Errors while placing buttons are reported, and the progress dialog below is
                    // still dismissed.
                    Toast.makeText(taskContext, ex.toString(), Toast.LENGTH_LONG).show();
                }
            }

            // Dismissal is wrapped because it can throw once the activity's window is gone.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Toast.makeText(taskContext, ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the progress dialog covers the whole
         * load.
         */
        protected void onPreExecute() {

            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
    }

    /**
     * Searches event titles for a patient name within 366 days either side of now and lists the
     * hits in a dialog. Choosing a hit opens EditAppointmentDialog for that instance.
     */
    public class SearchEventsTask extends AsyncTask<String, Void, Boolean> {

        private final WeakReference<DayViewActivity> activityReference;
        private final Context taskContext;
        private final ProgressDialog progressDialog;
        /**
         * Parallel to the adapter rows: row i's event ID is at index i here and its start time at
         * index i in eventBegins.
         */
        private final ArrayList<Long> eventIds = new ArrayList<>();
        private final ArrayList<Long> eventBegins = new ArrayList<>();
        /**
         * Rows of text shown in the result dialog.
         */
        private final ArrayAdapter<String> resultsAdapter;
        private Exception error;
        private String searchTitle = "";
        private String summary = "";
        /**
         * Number of instances found; it is shown in the placeholder row when nothing matched.
         */
        private int resultCount = 0;

        public SearchEventsTask(DayViewActivity activity) {

            activityReference = new WeakReference<DayViewActivity>(activity);
            taskContext = DayViewActivity.this;
            progressDialog = new ProgressDialog(DayViewActivity.this, R.style.ProgressDialogTheme);
            resultsAdapter = new ArrayAdapter<String>(DayViewActivity.this, android.R.layout.simple_list_item_1);
        }

        protected Boolean doInBackground(String... params) {

            try {

                Calendar cal = Calendar.getInstance();

                // look back 1 year
                cal.add(Calendar.DAY_OF_YEAR, -366);

                long rangeStart = cal.getTimeInMillis();

                // look forward one year
                cal.add(Calendar.DAY_OF_YEAR, 732);

                // 732 days forward from 366 days back ends 366 days after now, giving a two-year
                // window centred on the present.
                long rangeEnd = cal.getTimeInMillis();

                ContentResolver cr = getContentResolver();

                // initialize
                Long eventID;

                // Only the first parameter is read: the name chosen in the popup.
                this.searchTitle = params[0];

                String[] selectionArgs = {this.searchTitle};

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

                ContentUris.appendId(builder, rangeStart);

                ContentUris.appendId(builder, rangeEnd);

                String[] mProjection = columnNames.toArray(new String[columnNames.size()]);

                Cursor cursor = cr.query(builder.build(), mProjection, CalendarContract.Instances.TITLE + " LIKE ?", selectionArgs, CalendarContract.Instances.BEGIN);

                // No wildcard is added to the term, so LIKE matches only titles equal to the name,
                // compared by SQLite without regard to ASCII letter case.
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            do {

                                // get the event ID
                                eventID = cursor.getLong(0);

                                Long startMillis = cursor.getLong(1);

                                if (startMillis != null) {

                                    // Put together the summary of results found
                                    String eventDetails = this.searchTitle + " " + formatTime(startMillis, "EEEE") + " " + formatTime(startMillis, "MMM dd, yyyy") + " " + formatTime(startMillis, "HH:mm");
                                    // Each row reads the name, weekday, date as MMM dd, yyyy, and
                                    // the start time as HH:mm.
                                    resultCount++;
                                    summary += eventDetails + '\n';

                                    // IDs and begins are added in step with the adapter, so a row
                                    // index finds its instance.
                                    eventIds.add(eventID);
                                    eventBegins.add(startMillis);

                                    // adapter for list view
                                    resultsAdapter.add(eventDetails);
                                }

                            } while (cursor.moveToNext());
                        }

                        cursor.close();
                    }

                    if (summary.equals("")) {
                        summary = getString(R.string.empty);
                    }
                } catch (Exception ex) {
                    this.error = ex;
                    return false;
                }

            } catch (Exception ex) {
                this.error = ex;
                return false;
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {

            if (this.error != null) {
                if (this.activityReference.get() != null && !this.activityReference.get().isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                            new androidx.appcompat.app.AlertDialog.Builder(taskContext);
                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder
                            .setMessage(this.error.toString())
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                        }
                                    });
                    // create alert dialog
                    androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
                Toast.makeText(taskContext, this.error.toString(), Toast.LENGTH_LONG).show();
            }
            // The result dialog is built only on success and while the activity is still usable.
            if (result && this.activityReference.get() != null && !this.activityReference.get().isFinishing()) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(taskContext, R.style.AlertDialogTheme);
                alertDialogBuilder.setCancelable(true);

                Calendar cal = Calendar.getInstance();
                // look back one year
                cal.add(Calendar.DAY_OF_YEAR, -366);
                // Recomputed from the current time for the no-result message, with the same
                // 366-day reach in each direction.
                long rangeStart = cal.getTimeInMillis();

                // look forward one year
                cal.add(Calendar.DAY_OF_YEAR, 732);
                long rangeEnd = cal.getTimeInMillis();

                // With no hits, a single text row is added. Tapping it finds eventIds empty and
                // only closes the dialog.
                if (resultsAdapter != null && resultsAdapter.getCount() == 0) {

                    resultsAdapter.add(searchTitle + '\n' + getString(R.string.empty) + '\n' + formatTime(rangeStart, "MMM dd, yyyy") + " - " + formatTime(rangeEnd, "MMM dd, yyyy") + ":\n" + resultCount + " " + getString(R.string.records));
                }

                // Return Listview of events found
                alertDialogBuilder.setAdapter(resultsAdapter, new DialogInterface.OnClickListener() {

                    // selectedIndex is the tapped row, which indexes both eventIds and
                    // eventBegins.
                    public void onClick(DialogInterface dialog, int selectedIndex) {

                        // popup event details to 'modify event' box
                        String title = "";
                        String description = "";
                        long dtstart = 0;
                        long dtend = 0;
                        String hasAlarm = "";
                        String displayColor = String.valueOf(Color.parseColor("#ACACAA"));
                        String eventColorKey = "1";

                        // Skips the edit dialog for the placeholder row, which is the only row
                        // present when nothing matched.
                        if (eventIds != null && eventIds.size() > 0) {

                            // get the event ID
                            Long eventID;

                            eventID = eventIds.get(selectedIndex);

                            String eventIdString = eventID.toString();

                            // obtain calendar information and show the 'edit appointment' dialog
                            String selection = CalendarContract.Instances.EVENT_ID + " = ?";

                            String[] selectionArgs = {eventIdString};

                            ContentResolver cr = getContentResolver();

                            // Set up a date range (must setup to contain event in DB)
                            dtstart = 0;
                            dtend = 0;
                            Calendar cal = Calendar.getInstance();
                            int nowYear = cal.get(Calendar.YEAR);
                            cal.set(2013, 0, 1);
                            // The same wide window as slotClickListener, held in locals so the
                            // activity's rangeStart and rangeEnd stay untouched.
                            long queryStart = cal.getTimeInMillis();
                            cal.set(nowYear + 10, 0, 1);
                            long queryEnd = cal.getTimeInMillis();

                            // Construct the query with the desired date range.
                            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                            ContentUris.appendId(builder, queryStart);
                            ContentUris.appendId(builder, queryEnd);
                            String[] mProjection = columnNames.toArray(new String[columnNames.size()]);

                            // populate parameters
                            Cursor cursor = cr.query(builder.build(), mProjection, selection, selectionArgs, null);

                            if (cursor != null) {
                                // For a repeating event, the loop stops at the row whose begin
                                // equals the chosen instance's start, so that occurrence's times
                                // reach the dialog. If no row matches, the last row's values
                                // remain.
                                if (cursor.moveToFirst()) {

                                    do {

                                        dtstart = cursor.getLong(1);
                                        dtend = cursor.getLong(4);
                                        description = cursor.getString(3);
                                        title = cursor.getString(2);
                                        hasAlarm = cursor.getString(6);
                                        eventColorKey = cursor.getString(9);
                                        displayColor = cursor.getString(8);
                                    } while (dtstart != eventBegins.get(selectedIndex).longValue() && cursor.moveToNext());
                                }

                                cursor.close();
                            }

                            if (title == null)
                                title = "";
                            if (description == null)
                                description = "";
                            if (hasAlarm == null) {
                                hasAlarm = "";
                            }

                            // edit event on separate dialog fragment
                            FragmentManager fm = getSupportFragmentManager();
                            EditAppointmentDialog editAppointmentDialog = new EditAppointmentDialog();
                            Bundle args = new Bundle();

                            // pass the values to the editAppointmentDialog box
                            args.putString("eventID", eventIdString);
                            args.putString("description", description);
                            args.putString("title", title);
                            args.putLong("begin", dtstart);
                            args.putLong("end", dtend);
                            args.putString("has_alarm", hasAlarm);
                            args.putString("parentActivity", "" + activityTag);

                            if (eventColorKey != null) {
                                args.putString("colorKey", eventColorKey);
                            } else {
                                args.putString("colorKey", "1");
                            }
                            if (displayColor != null) {
                                args.putString("color", displayColor);
                            } else {
                                args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));  // blue color
                            }
                            editAppointmentDialog.setArguments(args);
                            editAppointmentDialog.show(fm, "dialog");
                        }
                        // close window if open
                        if (dialog != null) {
                            try {
                                dialog.dismiss();

                            } catch (Exception ex) {
                                Toast.makeText(taskContext, ex.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // Show events in dialog
                alertDialogBuilder.show();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Toast.makeText(taskContext, ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        protected void onPreExecute() {

            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
    }

    /**
     * Runs the current location filter over a given window and cancels each matching instance,
     * then reports how many deletions deleteOccurrence counted.
     */
    public class DeleteEventsTask extends AsyncTask<Long, Void, Boolean> {

        private final WeakReference<DayViewActivity> activityReference;
        private final Context taskContext;
        private final ProgressDialog progressDialog;
        /**
         * Sum of the values deleteOccurrence returns, shown in the completion toast.
         */
        int deletedCount = 0;
        private Exception error;

        public DeleteEventsTask(DayViewActivity activity) {

            activityReference = new WeakReference<DayViewActivity>(activity);
            taskContext = DayViewActivity.this;
            progressDialog = new ProgressDialog(DayViewActivity.this, R.style.ProgressDialogTheme);
        }

        protected Boolean doInBackground(Long... params) {

            // params holds the start and end millis in that order, as deleteEventsInRange packs
            // them.
            long glb_StartRange = params[0];
            long glb_EndRange = params[1];

            try {

                ContentResolver cr = getContentResolver();

                // Same show-all handling as LoadEventsTask: with the toggle on, every instance in
                // the window is affected, not only those at matching locations.
                if (showAllEvents == 1) {

                    folderNames = null;
                    eventFilter = null;
                }

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

                ContentUris.appendId(builder, glb_StartRange);

                ContentUris.appendId(builder, glb_EndRange);

                String[] mProjection = columnNames.toArray(new String[columnNames.size()]);

                Cursor cursor = cr.query(builder.build(), mProjection, eventFilter, folderNames, CalendarContract.Instances.BEGIN);

                // The cursor is closed on both the normal path and the failure path.
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            do {

                                // get the event ID
                                Long eventID = cursor.getLong(0);

                                // A repeating event appears once per instance; each of its
                                // instances in the window is cancelled, so the rest of the series
                                // stays.
                                deletedCount += DateRangeDialogFragment.deleteOccurrence(cr, eventID, cursor.getLong(1));

                            } while (cursor.moveToNext());
                        }

                        cursor.close();
                    }

                } catch (Exception ex) {
                    if (cursor != null) cursor.close();
                    this.error = ex;
                    return false;
                }

            } catch (Exception ex) {
                this.error = ex;
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {

            if (this.error != null) {
                if (this.activityReference.get() != null && !this.activityReference.get().isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                            new androidx.appcompat.app.AlertDialog.Builder(taskContext);
                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder
                            .setMessage(this.error.toString())
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                        }
                                    });
                    // create alert dialog
                    androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
                Toast.makeText(taskContext, this.error.toString(), Toast.LENGTH_LONG).show();
            }

            // The count is reported only after a full pass; after a failure only the error is
            // shown.
            if (result) {

                Toast.makeText(taskContext, taskContext.getString(R.string.deleted_appointments) + ": " + deletedCount, Toast.LENGTH_LONG).show();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Toast.makeText(taskContext, ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Shows the progress dialog before the deletions start on a pool thread.
         */
        protected void onPreExecute() {

            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
    }
}
