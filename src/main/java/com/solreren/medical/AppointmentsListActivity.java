/*
 * Lists calendar event instances whose location matches an operatory filter, over a time range
 * picked from the menu, and opens dialogs to add, edit or bulk-delete them. init() rebuilds the
 * location filter from preferences and loads a five-year window. loadEvents() queries
 * CalendarContract.Instances into parallel lists that feed AppointmentsArrayAdapter, and the click
 * handlers rely on eventIds and eventBegins sharing those row positions. The static
 * EVENT_PROJECTION fixes the column order that every cursor read uses by index. DeleteEventsTask
 * and SearchEventsTask run provider queries off the main thread and report back in onPostExecute:
 * the first reloads the list, and the second lists the events of a patient name read from
 * Firestore.
 */
package com.solreren.medical;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Patient;

/**
 * Upcoming calendar events list activity.
 */

public class AppointmentsListActivity extends AppCompatActivity implements ActionBar.OnNavigationListener {

    /**
     * Bound in onCreate and given a fresh adapter after every load, so a row position is also an
     * index into eventIds and eventBegins.
     */
    ListView listView;
    /**
     * Recreated over the same three label lists each time a range is loaded.
     */
    AppointmentsArrayAdapter adapter;

    Toolbar toolbar;
    /**
     * Made visible before each load and hidden again once at least one row has been read.
     */
    TextView emptyView;
    TextView descriptionView;

    /**
     * Checked in onActivityResult, where any other request code shows the sync-delay toast before
     * the reload.
     */
    static int calendarRequestCode = 10;
    /**
     * Static and appended to in onCreate. Every cursor read uses its order by index: 0 event id, 1
     * begin, 2 title, 3 description, 4 end, 6 has-alarm, 8 color, 9 color key. Reordering these
     * adds breaks every read below.
     */
    public static final ArrayList<String> EVENT_PROJECTION = new ArrayList<String>();
    /**
     * Built by init() together with selection. Both are read by loadEvents and DeleteEventsTask,
     * so the list and the bulk delete filter the same rows.
     */
    String[] locationArgs;
    String operatoryId = "";
    /**
     * Set to null together with locationArgs whenever showAllMode is 1, which makes the query
     * return every instance in range.
     */
    String selection = "";
    /**
     * Both hold one entry per listed row, in the same order as the labels. A tapped position looks
     * up its event id here, and the start time of that particular occurrence in eventBegins.
     */
    ArrayList<Long> eventIds = new ArrayList<Long>();
    ArrayList<Long> eventBegins = new ArrayList<Long>();
    /**
     * The three label lists run in parallel and each row adds exactly one entry to every one of
     * them, so the adapter sees equal lengths.
     */
    ArrayList<String> dateLabels = new ArrayList<String>();
    ArrayList<String> timeLabels = new ArrayList<String>();
    ArrayList<String> colorLabels = new ArrayList<String>();
    /**
     * Bounds of the most recently loaded range; the item click handler also overwrites them with
     * its own wide lookup window.
     */
    long beginMillis = 0;
    long endMillis = 0;
    /**
     * 0 keeps the location filter and 1 drops it. The show-all menu item toggles between the two
     * values.
     */
    int showAllMode = 0;

    // Return the email address of the logged in user.
    private String getStoredUserEmail() {
        // Returns "" when nothing is stored. onCreate compares the result with one fixed sandbox
        // account.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("useremail","");
    }

    // Firebase data source.
    Source firestoreSource = Source.DEFAULT;

    // Return the id of the logged in user.
    private String getStoredUserId() {
        // Forms the path segment of the user's patients collection in queryPatientsClick.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("userid","");
    }

    /**
     * Add popup dialog for new appointment.
     * @param v reference to view.
     */

    public void addAppointmentClick(View v) {
        // The dialog gets an empty title and notes, 0 as the selected date and the parent screen's
        // name in its arguments.
        FragmentManager ft = getSupportFragmentManager();
        NewAppointmentDialog popupDialog = new NewAppointmentDialog();
        Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("notes", "");
        args.putString("parentActivity","AppointmentsListActivity");
        args.putLong("selectedDateMillis", 0);
        popupDialog.setArguments(args);
        popupDialog.show(ft, "dialog");
    }

    /**
     * Date format.
     * @param millis Time in milliseconds.
     * @param dateFormat Date pattern.
     * @return formatted date string.
     */

    public String formatDate(long millis, String dateFormat) {

        // Applies the pattern in the default locale and time zone. Building a new formatter on
        // each call keeps this usable from SearchEventsTask's background thread, because
        // SimpleDateFormat instances are not thread-safe. For example, an instant at 14:05 local
        // time formatted with "HH:mm" gives "14:05".
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return formatter.format(cal.getTime());

    }

    /**
     * Delete multiple appointments with an asynchronous task that does not stop the program.
     * @param begin First day time in milliseconds.
     * @param end Last day time in milliseconds.
     */

    public void deleteEvents(long begin, long end) {

        // Passed as the task's varargs: index 0 is the begin and index 1 is the end, which is the
        // order doInBackground reads them in.
        Long[] beginEndTime = { begin, end };

        // The thread-pool executor runs this alongside other AsyncTasks instead of queuing it on
        // the default serial executor.
        new DeleteEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, beginEndTime);

    }

    /**
     * Load the calendar events of the given range into the list data.
     * @param begin First day time in milliseconds.
     * @param end Last day time in milliseconds.
     */

    public void loadEvents(long begin, long end) {

        // The five lists are cleared together, so a reload replaces the old rows and the lists
        // stay the same length.
        ContentResolver cr = getContentResolver();
        dateLabels.clear();
        timeLabels.clear();
        eventIds.clear();
        eventBegins.clear();
        colorLabels.clear();

        // This nulls the shared filter fields. init() rebuilds them on every call, which is how
        // the filter comes back after the mode returns to 0.
        if (showAllMode == 1) {
            selection = null;
            locationArgs = null;
        }

        // Construct the query with the desired date range.

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the begin and end as two path segments, in that order. The
        // provider then returns one row for each occurrence of an event that falls in the window,
        // including the occurrences of recurring events.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);

        // Submit the query

        String[] projectionarray = new String[EVENT_PROJECTION.size()];
        // toArray fills the presized array in EVENT_PROJECTION order, which the getLong/getString
        // indexes below depend on.
        projectionarray = EVENT_PROJECTION.toArray(projectionarray);

        // Sorting by "begin" lists the occurrences in start order, and the row positions used by
        // the click handler follow that order.
        Cursor cursor = cr.query(builder.build(), projectionarray, selection, locationArgs, "begin");

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // getLong returns a primitive, so these boxed values are never null. The
                        // null checks below therefore always pass, and each row adds to every
                        // list.
                        Long event_id = cursor.getLong(0);
                        Long begin_day = cursor.getLong(1);
                        Long end_day = cursor.getLong(4);
                        String event_title = cursor.getString(2);
                        String event_description = cursor.getString(3);
                        String calendar_color = cursor.getString(8);

                        // "EEEE" yields the weekday name. The date label becomes that name in
                        // upper case, a space, and then the day in dd/MM/yyyy.
                        SimpleDateFormat simpleDate = new SimpleDateFormat("EEEE", Locale.getDefault());

                        if (event_id != null) eventIds.add(event_id);
                        if (event_id != null) eventBegins.add(begin_day);

                        if (begin_day != null)
                            dateLabels.add(simpleDate.format(begin_day).toUpperCase(Locale.getDefault())
                                    + " " + formatDate(begin_day, "dd/MM/yyyy"));

                        // The provider's color value is kept as a string. A missing value becomes
                        // the decimal string of a fixed fallback color, so colorLabels still gains
                        // one entry per row.
                        if (calendar_color != null)
                            colorLabels.add(calendar_color);
                        else
                            colorLabels.add(String.valueOf(Color.parseColor("#A4BDfC")));

                        if (event_title == null) event_title = "";
                        if (event_description == null) event_description = "";

                        // A row is the time span and the title on two lines, with the description
                        // added as a third line only when it is not empty.
                        if (event_description.equals("")) {
                            timeLabels.add(formatDate(begin_day, "HH:mm") + " "+ getString(R.string.until) +
                                    " " + formatDate(end_day, "HH:mm") + "\n" + event_title);
                        } else {
                            timeLabels.add(formatDate(begin_day, "HH:mm") + " "+ getString(R.string.until) +
                                    " " + formatDate(end_day, "HH:mm") + "\n" + event_title + "\n" + event_description );
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // For example, reading 3 rows sets the subtitle to "3 " followed by the records
            // string.
            if (dateLabels != null) {

                getSupportActionBar().setSubtitle(String.valueOf(dateLabels.size()) + " " + getString(R.string.records));
                if (dateLabels.size() != 0) emptyView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any error while reading is shown as a toast, and the lists keep whatever rows were
            // added before the failure.
            Toast.makeText(this, "ID=6\n" + e.toString() + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            Toast.makeText(this, "ID=6\n" + e.toString() + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // Closes the cursor when an exception skipped the close inside the try block.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

    }

    // Asynchronous task to delete multiple appointments.

    public class DeleteEventsTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * activity always refers to the enclosing instance. activityReference wraps the
         * constructor argument and is consulted only in onPostExecute, before an error dialog is
         * shown.
         */
        final AppointmentsListActivity activity;
        private final WeakReference<AppointmentsListActivity> activityReference;
        private Exception exception;
        private ProgressDialog progressDialog;
        private Context context;
        /**
         * Running total of the counts returned by deleteOccurrence, reported in the success toast.
         */
        int numDeleted = 0;

        public DeleteEventsTask(AppointmentsListActivity activityArgument) {
            activity = AppointmentsListActivity.this;
            activityReference = new WeakReference<AppointmentsListActivity>(activityArgument);
            context = AppointmentsListActivity.this;
            // Created here, on the thread that builds the task, and shown in onPreExecute.
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        }

        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            progressDialog.show();

        }

        protected Boolean doInBackground(Long... beginEndTime) {

            // Expects exactly the two values that deleteEvents packs.
            long begin = beginEndTime[0];
            long end = beginEndTime[1];

            try {

                ContentResolver cr = activity.getContentResolver();

                // Reads the activity's shared filter fields, so the occurrences deleted are
                // exactly those that loadEvents would list for the same range.
                if (showAllMode == 1) {
                    selection = null;
                    locationArgs = null;
                }

                // Construct the query with the desired date range.

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, begin);
                ContentUris.appendId(builder, end);

                // Submit the query...

                String[] projectionarray = new String[EVENT_PROJECTION.size()];
                projectionarray = EVENT_PROJECTION.toArray(projectionarray);

                // The range and projection match loadEvents, and index 1 below is the occurrence's
                // begin.
                Cursor cursor = cr.query(builder.build(), projectionarray, selection, locationArgs, "begin");

                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                Long event_id = cursor.getLong(0);
                                // A recurring event returns one row per instance in range; each
                                // of these instances is cancelled, so the rest of the series
                                // stays. numDeleted adds whatever count the provider returns.
                                numDeleted += DateRangeDialogFragment.deleteOccurrence(cr, event_id, cursor.getLong(1));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        // A null or empty cursor also returns true, so the success toast can
                        // report 0 deletions.
                        return true;

                    } else {
                        return true;
                    }

                } catch (Exception e) {
                    // Errors during the delete loop land here. The flag makes onPostExecute show
                    // the error and skip the reload.
                    exception = e;
                    return false;
                } finally {
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }

            } catch (Exception e) {
                // Catches failures raised before the cursor exists, such as a failed query.
                exception = e;
                return false;
            }

        }

        protected void onPostExecute(Boolean success) {

            // Every path that records an exception returns false, so the error branch and the
            // success branch never run together.
            if (exception != null) {

                // The error dialog needs a live activity; the toast below is shown either way.
                AppointmentsListActivity activity = activityReference.get();
                if (activity != null && !activity.isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(exception.toString());
                    alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {} });
                    androidx.appcompat.app.AlertDialog alert = alertDialog.create();
                    alert.show();
                }

                Toast.makeText(context, exception.toString(), Toast.LENGTH_LONG).show();

            }

            // After a successful run, init() reloads the default five-year list so the cancelled
            // occurrences disappear from it.
            if (success) { Toast.makeText(context, context.getString(R.string.deleted_appointments) + ": " + Integer.toString(numDeleted),
                    Toast.LENGTH_LONG).show(); init(); }

            // The progress dialog is dismissed last, after any dialog or toast has been raised.
            if (progressDialog.isShowing()) progressDialog.dismiss();

        }

        }

    // Callback method for the requested activity result.

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Called when a launched activity returns; the reload below runs whatever the result code
        // is.
        super.onActivityResult(requestCode, resultCode, data);
        // Only results whose code is not calendarRequestCode show the toast about the calendar
        // sync delay.
        if (requestCode != calendarRequestCode) {
            Toast.makeText(this, getString(R.string.sync_from_calendar_delay), Toast.LENGTH_LONG).show();
        }
        // Rebuilds the filter and reloads the default range, so any edits made in the returned
        // screen appear.
        init();

    }

    // OnCreate callback method.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_appointments_list);

        // Check if this is a sandbox user.

        if (getStoredUserEmail().equals("demo@sandbox.example")) {
            // For the sandbox account, patients are read only from Firestore's local cache and
            // never from the server.
            firestoreSource = Source.CACHE;
        }

        // Toolbar.

        toolbar = findViewById(R.id.appointments_list_toolbar);
        // setSupportActionBar must come first, or getSupportActionBar returns null.
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_appointments) + " " + getString(R.string.list));
            getSupportActionBar().setSubtitle("0 " + getString(R.string.records));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Adjust the screen lock to the device's current orientation at startup.

        int currentOrientation = getResources().getConfiguration().orientation;
        // Fixes the screen to the orientation it has at start. The sensor variant still allows the
        // reversed side of the same orientation.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Check permissions.

        if (Build.VERSION.SDK_INT >= 23 &&
                (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS))
                ) {

            // Reached on API 23 and above when any of the four permissions is missing or a
            // rationale is due. The dialog's only button finishes the activity. On this path the
            // projection, the views and the list are never set up.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertDialog.setMessage(getString(R.string.permissions) + "\n" + getString(R.string.permissions_denied))
                    .setPositiveButton("Return", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
            });
            alertDialog.show();

        } else {

            // Set the columns to retrieve for upcoming events.

            EVENT_PROJECTION.add(CalendarContract.Instances.EVENT_ID);
            // The columns are appended in a fixed order each time this branch runs, and reads use
            // indexes 0 to 9 in this order.
            EVENT_PROJECTION.add(CalendarContract.Instances.BEGIN);
            EVENT_PROJECTION.add(CalendarContract.Events.TITLE);
            EVENT_PROJECTION.add(CalendarContract.Events.DESCRIPTION);
            EVENT_PROJECTION.add(CalendarContract.Instances.END);
            EVENT_PROJECTION.add(CalendarContract.Events.EVENT_LOCATION);
            EVENT_PROJECTION.add(CalendarContract.Events.HAS_ALARM);
            EVENT_PROJECTION.add(CalendarContract.Events.CALENDAR_ID);

            // From API 16, index 8 holds DISPLAY_COLOR; below it, CALENDAR_COLOR takes the same
            // index, so readers need no version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                EVENT_PROJECTION.add(CalendarContract.Events.DISPLAY_COLOR);
            else
                EVENT_PROJECTION.add(CalendarContract.Events.CALENDAR_COLOR);

            // Index 9 is read as the color key passed to the edit dialog.
            EVENT_PROJECTION.add(CalendarContract.Events.EVENT_COLOR_KEY);

            // INIT

            emptyView = findViewById(R.id.empty_list_);
            // All three views must be found before init(), which uses emptyView, descriptionView
            // and listView.
            descriptionView = findViewById(R.id.appointments_description);
            listView = findViewById(R.id.appointments_list);
            init();

            // OnListItemClicked callback method.

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position indexes the eventIds list filled by the most recent load.
                    String event_id = eventIds.get(position).toString();

                    // If color is not set default is grey.

                    String color = String.valueOf(Color.parseColor("#ACACAA"));
                    // These defaults reach the dialog when the query finds no row.
                    String description = "", title = "", has_alarm = "", colorKey = "1";
                    Long begin = Long.valueOf(0), end = Long.valueOf(0);

                    ContentResolver cr = getContentResolver();
                    // This local selection shadows the field, so the shared location filter is
                    // left untouched.
                    String selection = "event_id = ?";
                    String[] selectionArgs = new String[] { event_id };

                    Calendar currentTime = Calendar.getInstance();
                    // The lookup window runs from 1 January of the fixed start year to 1 January
                    // ten years after the current year. set() keeps the current time of day in
                    // both bounds, and the tapped occurrence must start inside this window to be
                    // found.
                    int currentYear = currentTime.get(Calendar.YEAR);
                    currentTime.set(2013, 0, 1);
                    beginMillis = currentTime.getTimeInMillis();
                    currentTime.set(currentYear + 10, 0, 1);
                    endMillis = currentTime.getTimeInMillis();

                    Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                    ContentUris.appendId(builder, beginMillis);
                    ContentUris.appendId(builder, endMillis);

                    // Submit the query

                    String[] projectionarray = new String[EVENT_PROJECTION.size()];
                    projectionarray = EVENT_PROJECTION.toArray(projectionarray);
                    // No sort order is given, so the loop below relies on matching begin times,
                    // not on row order.
                    Cursor cursor = cr.query(builder.build(), projectionarray, selection, selectionArgs, null);

                    // If an event has several instances, the loop stops at the tapped row's
                    // instance, or else keeps the last row read. The grey default
                    // survives only when no row matches. A row with a null color falls back to
                    // blue further down.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                begin = cursor.getLong(1);
                                end = cursor.getLong(4);
                                description = cursor.getString(3);
                                title = cursor.getString(2);
                                has_alarm = cursor.getString(6);
                                colorKey = cursor.getString(9);
                                color = cursor.getString(8);

                            } while (begin != eventBegins.get(position).longValue() && cursor.moveToNext());
                        }
                        // Closed once the loop stops; the variables keep the last row read.
                        cursor.close();
                    }

                    // Null strings are replaced by empty ones so the dialog always receives
                    // non-null text.
                    if (description == null) description = "";
                    if (title == null) title = "";
                    if (has_alarm == null) has_alarm = "";

                    FragmentManager ft = getSupportFragmentManager();
                    EditAppointmentDialog popupDialog = new EditAppointmentDialog();

                    Bundle args = new Bundle();
                    args.putString("eventID", event_id);
                    args.putString("description", description);
                    args.putString("title", title);
                    args.putLong("begin", begin);
                    args.putLong("end", end);
                    args.putString("has_alarm", has_alarm);
                    args.putString("parentActivity","AppointmentsListActivity");

                    // A null color key becomes "1", the same value the defaults above use.
                    if (colorKey != null) {
                        args.putString("colorKey", colorKey);
                    } else {
                        args.putString("colorKey", "1");
                    }

                    if (color != null) {
                        args.putString("color", color);
                    } else {
                        args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
                    }

                    // The dialog receives the occurrence's own begin and end, not just those of
                    // the whole series.
                    popupDialog.setArguments(args);
                    popupDialog.show(ft, "dialog");

                }
            });

        }
    }

    // Create the view options menu at the top right of the screen.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.appointments, menu);
        return true;
    }

    // Init

    public void init() {

        // Clears the five lists together and shows the empty view until the load finds rows.
        eventIds.clear();
        eventBegins.clear();
        dateLabels.clear();
        timeLabels.clear();
        colorLabels.clear();
        emptyView.setVisibility(View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // getString throws ClassCastException if the key holds a value of another type.
            // Falling back to "" then selects every operatory.
            operatoryId = prefs.getString("operatory","");
        } catch (Exception e) {
            operatoryId = "";
        }

        // Set the location query for the selected operatory, or for all of them.

        if (operatoryId.equals("")) {

            // The clause matches 15 location values: a fixed prefix in three letter cases, on its
            // own and followed by 1 to 4. The number of ? placeholders must equal the array
            // length.
            locationArgs = new String[] {"FOLDA","folda","Folda","FOLDA1","folda1","Folda1","FOLDA2","folda2","Folda2","FOLDA3","folda3","Folda3","FOLDA4","folda4","Folda4"};
            selection = "eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR " +
                    "eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR " +
                    "eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR " +
                    "eventLocation = ? OR eventLocation = ? OR eventLocation = ?";

        } else {

            // For operatory "2", the arguments are the three cased forms of the prefix followed by
            // "2", one for each placeholder.
            locationArgs = new String[] {"FOLDA" + operatoryId,"folda" + operatoryId,"Folda" + operatoryId };
            selection = "eventLocation = ? OR eventLocation = ? OR eventLocation = ?";

        }

        // Rebinding the toolbar lets the title below change when init() runs again after a menu
        // choice.
        toolbar = findViewById(R.id.appointments_list_toolbar );
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            if (operatoryId.equals("")) {
                getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            } else {
                getSupportActionBar().setTitle(getString(R.string.operatory) + " " + operatoryId);
            }
        }

        // Get a calendar object with the current date / time.

        Calendar cal = Calendar.getInstance();

        // The default select the next 5 years events.

        beginMillis = cal.getTimeInMillis();
        // The default window runs from now to the same instant five years on, so events that
        // started earlier today but before this instant are left out.
        cal.add(Calendar.YEAR,5);
        endMillis = cal.getTimeInMillis();
        // cal is not used again after this.
        cal.clear();

        // Must run after the filter is built, because loadEvents reads selection and locationArgs.
        loadEvents(beginMillis, endMillis);

        descriptionView.setText(getString(R.string.year_events));

        // The new adapter is built over the lists that loadEvents has just refilled.
        listView.setAdapter(null);
        adapter = new AppointmentsArrayAdapter(this, dateLabels, timeLabels, colorLabels);
        listView.setAdapter(adapter);

        // Hides the empty view when rows exist, undoing the setVisibility at the start of this
        // method.
        if (dateLabels.size() != 0) {
            emptyView.setVisibility(View.GONE);
        }

    }

    // Options.

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle items selection.

        Calendar cal = null;
        // i holds the first day of the week or a month or year length, depending on the case.
        int i = 0;
        SharedPreferences prefs;

        switch (item.getItemId()) {

            case R.id.action_20:

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Records the chosen view under "appointmentsActivity", starts it and finishes
                // this screen so it leaves the back stack.
                prefs.edit().putString("appointmentsActivity", "Appointments20Activity").apply();
                Intent intent20 = new Intent(this, Appointments20Activity.class);
                startActivity(intent20);
                finish();

                return true;

            case R.id.action_30:

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("appointmentsActivity", "Appointments30Activity").apply();
                Intent intent30 = new Intent(this, Appointments30Activity.class);
                startActivity(intent30);
                finish();

                return true;

            case R.id.action_60:

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("appointmentsActivity", "Appointments60Activity").apply();
                Intent intent60 = new Intent(this, Appointments60Activity.class);
                startActivity(intent60);
                finish();

                return true;

            case R.id.action_operatory_all:

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // An empty operatory means all of them; init() rebuilds the filter and the title,
                // then reloads.
                prefs.edit().putString("operatory","").apply();
                init();

                return true;

            case R.id.action_operatory_1:

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Each operatory case stores its number as a string, which init() appends to the
                // location prefix.
                prefs.edit().putString("operatory","1").apply();
                init();
                return true;

            case R.id.action_operatory_2:

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("operatory","2").apply();
                init();
                return true;

            case R.id.action_operatory_3:

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("operatory","3").apply();
                init();
                return true;

            case R.id.action_operatory_4:

                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("operatory","4").apply();
                init();
                return true;

            case R.id.action_show_today:

                // The range cases below keep the current filter fields, since init() is not
                // called. Each one shows the empty view first and hides it only if rows come back.
                emptyView.setVisibility(View.VISIBLE);

                cal = Calendar.getInstance();

                // Hour 0 with the smaller fields cleared to zero gives local midnight today.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.clear(Calendar.MINUTE);
                cal.clear(Calendar.SECOND);
                cal.clear(Calendar.MILLISECOND);

                beginMillis = cal.getTimeInMillis();
                // Adding 1 to DAY_OF_WEEK moves one day forward, so the range is one full day.
                cal.add(Calendar.DAY_OF_WEEK, 1);
                endMillis = cal.getTimeInMillis();

                // The new adapter is bound after the load so it reads the refilled lists.
                loadEvents(beginMillis, endMillis);
                listView.setAdapter(null);
                adapter = new AppointmentsArrayAdapter(this, dateLabels, timeLabels, colorLabels);
                listView.setAdapter(adapter);
                descriptionView.setText(getString(R.string.today_events));

                // loadEvents has already set this subtitle; it is set again here with the same
                // count.
                if (dateLabels != null) {

                    getSupportActionBar().setSubtitle(String.valueOf(dateLabels.size()) + " " + getString(R.string.records));
                    if (dateLabels.size() != 0) emptyView.setVisibility(View.GONE);

                }

                return true;

            case R.id.action_show_week:

                emptyView.setVisibility(View.VISIBLE);

                cal = Calendar.getInstance();

                // The first day of the week depends on the locale. For example, on a Thursday in a
                // locale whose week starts on Monday, this moves back to that Monday.
                i = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, i);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                beginMillis = cal.getTimeInMillis();
                // The end is exactly one week after the start of the week.
                cal.add(Calendar.WEEK_OF_YEAR,1);
                endMillis = cal.getTimeInMillis();

                loadEvents(beginMillis, endMillis);
                listView.setAdapter(null);
                adapter = new AppointmentsArrayAdapter(this, dateLabels, timeLabels, colorLabels);
                listView.setAdapter(adapter);
                descriptionView.setText(getString(R.string.week_events));

                if (dateLabels != null) {

                    getSupportActionBar().setSubtitle(String.valueOf(dateLabels.size()) + " " + getString(R.string.records));
                    if (dateLabels.size() != 0) emptyView.setVisibility(View.GONE);

                }

                return true;

            case R.id.action_show_month:

                emptyView.setVisibility(View.VISIBLE);

                cal = Calendar.getInstance();

                // The month range starts at midnight today, not on the 1st.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                beginMillis = cal.getTimeInMillis();

                // The loop adds max − d + 1 days. For example, on day 10 of a 30-day month it adds
                // 21 days, which lands on midnight of the 1st of the next month.
                i = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                for (int j = cal.get(Calendar.DAY_OF_MONTH); j <= i; j++) {
                    cal.add(Calendar.DATE, 1);
                }

                endMillis = cal.getTimeInMillis();
                loadEvents(beginMillis, endMillis);
                listView.setAdapter(null);
                adapter = new AppointmentsArrayAdapter(this, dateLabels, timeLabels, colorLabels);
                listView.setAdapter(adapter);
                descriptionView.setText(getString(R.string.month_events));

                if (dateLabels != null) {

                    getSupportActionBar().setSubtitle(String.valueOf(dateLabels.size()) + " " + getString(R.string.records));
                    if (dateLabels.size() != 0) emptyView.setVisibility(View.GONE);

                }

                return true;

            case R.id.action_show_year:

                emptyView.setVisibility(View.VISIBLE);

                cal = Calendar.getInstance();

                // The year range starts at midnight today.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                beginMillis = cal.getTimeInMillis();

                // On day 100 of a 365-day year, the loop adds 266 days and ends at midnight on 1
                // January of the next year.
                i = cal.getActualMaximum(Calendar.DAY_OF_YEAR);

                for (int j = cal.get(Calendar.DAY_OF_YEAR); j <= i; j++) {
                    cal.add(Calendar.DATE, 1);
                }

                endMillis = cal.getTimeInMillis();
                loadEvents(beginMillis, endMillis);
                listView.setAdapter(null);
                adapter = new AppointmentsArrayAdapter(this, dateLabels, timeLabels, colorLabels);
                listView.setAdapter(adapter);
                descriptionView.setText(getString(R.string.year_events));

                if (dateLabels != null) {

                    getSupportActionBar().setSubtitle(String.valueOf(dateLabels.size()) + " " + getString(R.string.records));
                    if (dateLabels.size() != 0) emptyView.setVisibility(View.GONE);

                }

                return true;

            case R.id.action_show_next_week:

                emptyView.setVisibility(View.VISIBLE);
                cal = Calendar.getInstance();

                // Starts from the current week's first day, as in the week case.
                i = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, i);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Moving 7 days ahead gives next week's start, and the second 7-day move gives its
                // end.
                cal.add(Calendar.DAY_OF_YEAR, 7);

                beginMillis = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_YEAR, 7);
                endMillis = cal.getTimeInMillis();
                loadEvents(beginMillis, endMillis);
                listView.setAdapter(null);
                adapter = new AppointmentsArrayAdapter(this, dateLabels, timeLabels, colorLabels);
                listView.setAdapter(adapter);
                descriptionView.setText(getString(R.string.next_week_events));

                if (dateLabels != null) {

                    getSupportActionBar().setSubtitle(String.valueOf(dateLabels.size()) + " " + getString(R.string.records));
                    if (dateLabels.size() != 0) emptyView.setVisibility(View.GONE);

                }

                return true;

            case R.id.action_show_tomorrow:

                emptyView.setVisibility(View.VISIBLE);

                cal = Calendar.getInstance();

                // On the lenient default Calendar, hour 24 rolls over to midnight of the next day
                // once the fields are recomputed.
                cal.set(Calendar.HOUR_OF_DAY, 24);
                cal.clear(Calendar.MINUTE);
                cal.clear(Calendar.SECOND);
                cal.clear(Calendar.MILLISECOND);

                beginMillis = cal.getTimeInMillis();
                // The range ends one day after tomorrow's midnight.
                cal.add(Calendar.DAY_OF_WEEK, 1);
                endMillis = cal.getTimeInMillis();
                loadEvents(beginMillis, endMillis);
                listView.setAdapter(null);
                adapter = new AppointmentsArrayAdapter(this, dateLabels, timeLabels, colorLabels);
                listView.setAdapter(adapter);
                descriptionView.setText(getString(R.string.tomorrow_events));

                if (dateLabels != null) {

                    getSupportActionBar().setSubtitle(String.valueOf(dateLabels.size()) + " " + getString(R.string.records));
                    if (dateLabels.size() != 0) emptyView.setVisibility(View.GONE);

                }

                return true;

            case R.id.action_delete_multiple_events:

                FragmentManager ft = getSupportFragmentManager();
                // Opens the date-range dialog for choosing which occurrences to delete.
                DateRangeDialogFragment popupDialog = new DateRangeDialogFragment();
                popupDialog.show(ft, "dialog");
                return true;

            case R.id.action_show_all_events:

                String showAllText;

                // Toggles between 0 and 1; the toast says which set will be shown.
                if (showAllMode == 0) {
                    showAllMode = 1;
                    showAllText = "All calendar events.";
                }
                else {
                    showAllMode = 0;
                    showAllText = "Only Folda events.";
                }

                Toast.makeText(this ,showAllText, Toast.LENGTH_LONG).show();

                // init() rebuilds the filter, and loadEvents drops it again when the mode is 1.
                init();
                return true;

            case R.id.appointments_action_help:
                // The dialog has no buttons and is closed by a tap outside or the back key.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                alertDialog.setMessage(R.string.help_appointments);
                alertDialog.show();
                return true;

            case R.id.appointments_action_sync_instructions:
                // Opens a fixed instructions URL in whichever app handles ACTION_VIEW. If no app
                // does, startActivity throws ActivityNotFoundException.
                String url = "https://youtu.be/7toxNfrIvHk";
                Intent i_ = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i_.setData(uri);
                startActivity(i_);
                return true;

            default:
                // Unhandled items, including the home/up button, go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    // onResume Callback

    @Override
    protected void onResume() {
        // No reload happens here; the list is refreshed by init() calls elsewhere.
        super.onResume();

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and the key event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // Action bar navigation callback.

    @Override
    public boolean onNavigationItemSelected(int position, long parameters) {
        // Returning false reports the navigation event as not handled.
        return false;
    }

    /**
     * Show a popup menu with the patients' names; selecting a name searches the calendar
     * for that patient's appointments.
     */

    public void queryPatientsClick(View v) {

        // Load and start the animation.

        Animation click = AnimationUtils.loadAnimation(this, R.anim.image_click);
        // The animation only plays as feedback; the work below runs at once.
        v.startAnimation(click);

        // Filled later, in the success callback on the main thread. It is final so the callback
        // can capture it.
        final ArrayList<String> patientNames = new ArrayList<String>();

        try {

            // Get the patients collection of the user.

            final Task<QuerySnapshot> patientTask = FirebaseFirestore.getInstance().collection("users/" + getStoredUserId() + "/patients")
                    .get(firestoreSource);

            // get() is asynchronous, so this method returns before any listener runs.
            // firestoreSource decides whether the cache or the server is read.
            patientTask.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot documents) {
                    if (documents != null) {
                        for (QueryDocumentSnapshot document : documents) {
                            // Each document is mapped onto Patient and only its name is kept, in
                            // the order the query returns.
                            Patient patient = document.toObject(Patient.class);
                            patientNames.add(patient.name);
                        }
                        if (patientNames != null && patientNames.size() > 0) {
                            PopupMenu popup = new PopupMenu(AppointmentsListActivity.this, v);
                            // Menu item ids and orders run from 1 to n, following that same order.
                            int i = 1;
                            for (String name : patientNames) {
                                popup.getMenu().add(Menu.NONE, i, i, name);
                                i++;
                            }
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                              @Override public boolean onMenuItemClick(MenuItem item) {
                                  // The clicked item's title is the name that becomes the search
                                  // term.
                                  String selectedName = item.getTitle().toString();
                                  new SearchEventsTask(AppointmentsListActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                          new String[]{selectedName});
                                  return true;
                              }
                            });
                            popup.show();
                        } else {
                            // Shown when the collection has no documents.
                            Toast.makeText(getApplicationContext(), getString(R.string.empty), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            patientTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // A failed fetch, including failure to read the cache, ends here with a toast.
                    Toast.makeText(AppointmentsListActivity.this, exception.toString(), Toast.LENGTH_LONG).show();
                }
            });


        } catch (Exception e) {
            // Catches only errors raised while building the request, not failures of the
            // asynchronous fetch.
            Toast.makeText(getApplicationContext(), e.toString(),Toast.LENGTH_SHORT).show();
        }
    }


    // Asynchronous task to search the appointments of a patient.

    public class SearchEventsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * This strong reference is used for every activity call, including the dialog built in
         * onPostExecute.
         */
        final AppointmentsListActivity activity;
        private final WeakReference<AppointmentsListActivity> activityReference;
        private Exception exception;
        private ProgressDialog progressDialog;
        private Context context;
        /**
         * These lists shadow the activity's lists of the same names. They index the rows of this
         * task's result dialog, not the main list.
         */
        private ArrayList<Long> eventIds = new ArrayList<>();
        private ArrayList<Long> eventBegins = new ArrayList<>();
        private String searchTerm = "";
        private String resultText = "";
        private int numResults = 0;
        /**
         * Holds one row per match, or a single summary row when nothing matched.
         */
        private ArrayAdapter<String> adapter;

        public SearchEventsTask(AppointmentsListActivity activityArgument) {
            activity = AppointmentsListActivity.this;
            activityReference = new WeakReference<AppointmentsListActivity>(activityArgument);
            context = AppointmentsListActivity.this;
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
            // Created in the constructor, so rows can be added from doInBackground before the
            // dialog uses the adapter.
            adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_1);
        }

        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            progressDialog.show();
        }

        protected Boolean doInBackground(final String... names) {

            try {

                Calendar cal = Calendar.getInstance();
                // Going back 366 days and then forward 732 gives a window from 366 days before now
                // to 366 days after.
                cal.add(Calendar.DAY_OF_YEAR, -366);

                Long begin = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_YEAR, 732);
                Long end = cal.getTimeInMillis();

                ContentResolver cr = activity.getContentResolver();
                // No % wildcards are added, so LIKE matches only titles equal to the name,
                // ignoring ASCII letter case.
                String selection = "title LIKE ?";

                searchTerm = names[0];

                String[] selectionArgs = new String[]{

                        names[0]

                };

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, begin);
                ContentUris.appendId(builder, end);

                String[] projectionarray = new String[EVENT_PROJECTION.size()];
                projectionarray = EVENT_PROJECTION.toArray(projectionarray);

                // Sorting by begin lists the matches in time order.
                Cursor cursor = cr.query(builder.build(), projectionarray, selection, selectionArgs, "begin");

                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                Long event_id = cursor.getLong(0);
                                Long begin_day = cursor.getLong(1);

                                // begin_day comes from getLong and is never null, so every row is
                                // added.
                                if (begin_day != null) {
                                    // Each row reads the name, weekday, date and time, for example
                                    // the name followed by "Monday", the date and "09:30".
                                    String text = searchTerm + " "+ activity.formatDate(begin_day, "EEEE") +
                                            " " + activity.formatDate(begin_day, "MMM dd, yyyy") + " " + activity.formatDate(begin_day, "HH:mm");
                                    numResults += 1;
                                    resultText += text + "\n";
                                    eventIds.add(event_id);
                                    eventBegins.add(begin_day);
                                    adapter.add(text);
                                }

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // resultText gets the empty string resource when nothing matched.
                    if (resultText.equals("")) resultText = getString(R.string.empty);

                    // True even with zero matches; onPostExecute then shows the summary row.
                    return true;

                } catch (Exception e) {
                    exception = e;
                    return false;
                }

            } catch (Exception e) {
                exception = e;
                return false;
            }

        }

        protected void onPostExecute(Boolean success) {

            // The exception and success paths never overlap, because every path that stores an
            // exception returns false.
            if (exception != null) {

                AppointmentsListActivity activity = activityReference.get();
                if (activity != null && !activity.isFinishing()) {
                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage(exception.toString());
                    alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {} });
                    androidx.appcompat.app.AlertDialog alert = alertDialog.create();
                    alert.show();
                }

                Toast.makeText(context, exception.toString(), Toast.LENGTH_LONG).show();

            }

            // The result list is shown only after a successful search, and only while the activity
            // is still alive.
            if (success && activityReference.get() != null && !activityReference.get().isFinishing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                builder.setCancelable(true);

                Calendar cal = Calendar.getInstance();
                // The range printed in the empty-result row is rebuilt here as 366 days on each
                // side of the current time.
                cal.add(Calendar.DAY_OF_YEAR, -366);
                Long begin = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_YEAR, 732);
                Long end = cal.getTimeInMillis();

                // The summary row reports 0 records. A click on it only dismisses the dialog,
                // because eventIds is empty.
                if (adapter != null && adapter.getCount() == 0)
                    adapter.add(searchTerm + "\n" + activity.getString(R.string.empty) + "\n" +
                            activity.formatDate(begin, "MMM dd, yyyy") + " - " +
                            activity.formatDate(end, "MMM dd, yyyy") + ":\n" +
                            String.valueOf(numResults) + " " + activity.getString(R.string.records));

                // which is a row index in this adapter, and it lines up with this task's eventIds
                // and eventBegins.
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                            // If the user clicks a row, show the details of the selected event.

                            public void onClick(DialogInterface dialog, int which) {

                                // Skips the lookup when the only row shown is the summary row.
                                if (eventIds != null && eventIds.size() > 0) {

                                    // Reads this task's own match lists, not the list shown in the
                                    // activity.
                                    String event_id = eventIds.get(which).toString();

                                    // If color is not set default is grey.

                                    String color = String.valueOf(Color.parseColor("#ACACAA"));
                                    String description = "", title = "", has_alarm = "", colorKey = "1";
                                    Long begin = Long.valueOf(0), end = Long.valueOf(0);

                                    ContentResolver cr = activity.getContentResolver();
                                    String selection = "event_id = ?";
                                    String[] selectionArgs = new String[] { event_id };

                                    // Uses the same wide lookup window as the main list's click
                                    // handler.
                                    Calendar currentTime = Calendar.getInstance();
                                    int currentYear = currentTime.get(Calendar.YEAR);
                                    currentTime.set(2013, 0, 1);
                                    long beginMillis = currentTime.getTimeInMillis();
                                    currentTime.set(currentYear + 10, 0, 1);
                                    long endMillis = currentTime.getTimeInMillis();

                                    Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                                    ContentUris.appendId(builder, beginMillis);
                                    ContentUris.appendId(builder, endMillis);

                                    // Submit the query

                                    String[] projectionarray = new String[EVENT_PROJECTION.size()];
                                    projectionarray = EVENT_PROJECTION.toArray(projectionarray);
                                    Cursor cursor = cr.query(builder.build(), projectionarray, selection, selectionArgs, null);

                                    // The loop stops at the occurrence whose begin equals the
                                    // clicked match, or else keeps the last row read.
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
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

                                    // Null strings are replaced by empty ones before they go into
                                    // the dialog's arguments.
                                    if (description == null) description = "";
                                    if (title == null) title = "";
                                    if (has_alarm == null) has_alarm = "";

                                    // The edit dialog is shown through the activity's fragment
                                    // manager.
                                    FragmentManager ft = activity.getSupportFragmentManager();
                                    EditAppointmentDialog popupDialog = new EditAppointmentDialog();

                                    Bundle args = new Bundle();
                                    args.putString("eventID", event_id);
                                    args.putString("description", description);
                                    args.putString("title", title);
                                    args.putLong("begin", begin);
                                    args.putLong("end", end);
                                    args.putString("has_alarm", has_alarm);
                                    args.putString("parentActivity","AppointmentsListActivity");

                                    // A null color key becomes "1", and a null color becomes a
                                    // fixed fallback color, just as in the main list.
                                    if (colorKey != null) {
                                        args.putString("colorKey", colorKey);
                                    } else {
                                        args.putString("colorKey", "1");
                                    }

                                    if (color != null) {
                                        args.putString("color", color);
                                    } else {
                                        args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
                                    }

                                    popupDialog.setArguments(args);
                                    popupDialog.show(ft, "dialog");

                                }

                                // Dismiss the popup.

                                dialog.dismiss();

                            }

                        });

                // Because the dialog is cancelable, a tap outside or the back key closes it
                // without opening any event.
                builder.show();

            }

            // The progress dialog is dismissed whether or not the results were shown.
            if (progressDialog.isShowing()) progressDialog.dismiss();

        }

    }

}
