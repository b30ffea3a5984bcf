/*
 * Shows one week of device-calendar appointments as colored buttons over seven day columns, and
 * lets the user page through weeks and open, add, search and bulk-delete appointments. onCreate
 * fixes the cursor column order in eventProjection, checks permissions and calls init. init
 * rebuilds the eventLocation filter from the stored operatory and starts a LoadEventsTask, whose
 * background query fills a list that onPostExecute turns into buttons through createEventButton,
 * registering each one in the static appointmentSlots list. Week buttons, swipes and menu options
 * move selectedDate, call clearEventViews and start a new load, while taps on buttons, search
 * results or empty squares open the edit or new appointment dialogs.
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

/**
 * Several fields here are shared between the UI thread and the background tasks: selectedDate,
 * selection, selectionArgs and showAllEvents are read inside doInBackground of LoadEventsTask and
 * DeleteEventsTask. A task therefore sees the values current when it runs, not when it was
 * created, and init must have built the filter before the first load starts. The day layouts and
 * the static slot lists are touched only from UI-thread code such as onPostExecute, listeners and
 * init.
 */
public class MonthViewActivity extends AppCompatActivity {

    /**
     * The value "k" is passed as parentActivity in every bundle this activity builds for
     * NewAppointmentDialog and EditAppointmentDialog. It is also the value the 30-minute menu
     * option writes to the appointmentsActivity preference, so that preference and this screen use
     * the same key.
     */
    final String activityKey = "k";
    /**
     * Every CalendarContract.Instances query in this class uses this list as its projection, and
     * every cursor read goes by position. Adding, removing or reordering entries in onCreate
     * therefore shifts every getLong and getString index in the tasks and click handlers. Because
     * the field is static, the list belongs to the class and not to one activity instance.
     */
    public static final ArrayList<String> eventProjection = new ArrayList<>();
    /**
     * Static registry with one DateParts entry for each button currently placed, created by
     * createSlot. timeMillis holds the calendar event id, year the button view id, hour the pixel
     * height, minute the pixel top and month the column number. clearEventViews uses the ids to
     * remove buttons, appointmentClickListener maps a clicked id back to its event, and
     * createEventButton reads height, top and column to detect overlaps with buttons placed
     * earlier.
     */
    public static ArrayList<DateParts> appointmentSlots = new ArrayList<>();
    /**
     * Filled in step with appointmentSlots, one entry per placed button, built by createMarker
     * with the column number in month and the button id in day. clearEventViews empties it
     * together with appointmentSlots, so both lists always cover the same load.
     */
    public static ArrayList<DateParts> slotMarkers = new ArrayList<>();
    /**
     * Besides holding one day column, this layout supplies the width that createEventButton uses
     * to shift overlapping buttons to the right in every column.
     */
    private RelativeLayout saturdayLayout;

    /**
     * Searches instances from about a year before now to a year after whose title matches a chosen
     * patient name, and shows the matches as a list dialog. Picking a row re-reads that occurrence
     * and opens EditAppointmentDialog with its fields. doInBackground fills three lists in step,
     * display lines in resultAdapter plus event ids and begin times, so a clicked row position
     * selects the id and begin time of that same match.
     */
    public class PatientEventsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Used only to check whether the activity is finishing before the error and result dialogs
         * are shown; the task still reaches the activity strongly through the inner-class link and
         * the context field.
         */
        private final WeakReference<MonthViewActivity> activityRef;
        private final ProgressDialog progressDialog;
        private final Context context;
        /**
         * Set by either catch block in doInBackground; when it is non-null, doInBackground has
         * returned false and onPostExecute shows the error instead of the result list.
         */
        private Exception error;
        /**
         * Copied from args[0] in doInBackground and reused in each result line and in the no-match
         * summary row.
         */
        private String patientName = "";
        private String resultText = "";
        /**
         * Counts rows added to the result lists; it is printed in the summary row, which is only
         * added when no row matched, so there it reads 0.
         */
        private int matchCount = 0;
        /**
         * Event id of each result row, at the same index as its line in resultAdapter and its
         * begin time in eventBegins.
         */
        private final ArrayList<Long> eventIds = new ArrayList<>();
        /**
         * Begin time of each matched occurrence; used after a click to pick the same occurrence of
         * a recurring event among all instances of that event id.
         */
        private final ArrayList<Long> eventBegins = new ArrayList<>();
        /**
         * Rows shown by the result dialog; filled during doInBackground, before any dialog exists,
         * and given one summary row in onPostExecute when empty.
         */
        private final ArrayAdapter<String> resultAdapter;

        /**
         * The progress dialog and adapter are created here on the calling thread before execution
         * starts; the argument only feeds the weak reference, while context is taken from the
         * enclosing activity.
         */
        public PatientEventsTask(MonthViewActivity activity){
            this.activityRef = new WeakReference<>(activity);
            context = MonthViewActivity.this;
            progressDialog = new ProgressDialog(MonthViewActivity.this, R.style.ProgressDialogTheme);
            resultAdapter = new ArrayAdapter<>(MonthViewActivity.this, android.R.layout.simple_list_item_1);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try{
                // The search window runs from 366 days before now to 366 days after: the second
                // add of 732 days moves forward from the already shifted start. Instances needs
                // both bounds as path ids so the provider can expand recurring events into
                // separate rows.
                Calendar weekCal = Calendar.getInstance();
                weekCal.add(Calendar.DAY_OF_YEAR, -366);
                long weekStartMillis = weekCal.getTimeInMillis();
                weekCal.add(Calendar.DAY_OF_YEAR, 732);
                long weekEndMillis = weekCal.getTimeInMillis();
                ContentResolver cr = getContentResolver();
                patientName = args[0];
                // The name is passed bare with no wildcard characters added, so under SQLite's
                // LIKE the whole title must equal the name, apart from ASCII letter case.
                String selection1 = "title LIKE ?";
                String[] selectionArgs1 = new String[]{patientName};

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, weekStartMillis);
                ContentUris.appendId(builder, weekEndMillis);

                // The list is copied to a fresh array for each query because ContentResolver.query
                // takes a String array.
                String[] eventProjectionArray= eventProjection.toArray(new String[eventProjection.size()]);
                // Sorting by BEGIN puts the result rows, and so the parallel id and begin lists,
                // in order from oldest to newest occurrence.
                Cursor cursor = cr.query(builder.build(), eventProjectionArray, selection1, selectionArgs1, CalendarContract.Instances.BEGIN);

                Long eventBegin;
                Long eventID;
                String resultLine;
                try {

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                eventID = cursor.getLong(0);
                                eventBegin = cursor.getLong(1);
                                if(eventBegin != null) {
                                    // Each row joins the name with three formatTime results in the
                                    // default locale: the full weekday name, the date as "MMM dd,
                                    // yyyy" and a 24-hour "HH:mm" time.
                                    resultLine = patientName + " " + formatTime(eventBegin, "EEEE") + " " + formatTime(eventBegin, "MMM dd, yyyy") + " " + formatTime(eventBegin, "HH:mm");
                                    matchCount++;
                                    resultText += (resultLine + "\n");
                                    eventIds.add(eventID);
                                    eventBegins.add(eventBegin);
                                    resultAdapter.add(resultLine);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // resultText only receives a placeholder when nothing matched; the dialog
                    // itself is driven by resultAdapter, not by this text.
                    if(resultText.equals("")){
                        resultText = getString(R.string.empty);
                    }
                    // Any exception in the loop skips this return, is stored in error and falls
                    // through to return false, so a true result and a stored error never occur
                    // together.
                    return true;

                } catch (Exception e) {
                    error = e;
                }

            }catch(Exception e){
                error = e;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Runs on the UI thread. An error produces a toast in every case and an alert dialog
            // only while the activity is alive; the result list is skipped because success is
            // false whenever error is set.
            String errorText = "";
            if (error != null) {
                errorText = error.toString();
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    new androidx.appcompat.app.AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(errorText)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create().show();
                }
                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
            }

            // Generate alert dialog
            if (success && activityRef.get() != null && !activityRef.get().isFinishing()) {

                // The result list uses the framework AlertDialog with the app's dialog theme,
                // while the error path uses the androidx builder.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                builder.setCancelable(true);

                // These bounds are computed here only for the summary text: 365 days before now
                // and, after adding 730, 365 days after now.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, -365);

                long weekStartMillis = cal.getTimeInMillis();

                cal.add(Calendar.DAY_OF_YEAR, 730);

                long weekEndMillis = cal.getTimeInMillis();

                if(resultAdapter != null) {
                    // With no matches the adapter gets a single summary row naming the patient,
                    // the empty text, the date span and a count of 0; clicking it opens nothing
                    // because eventIds is empty.
                    if (resultAdapter.getCount() == 0) {
                        resultAdapter.add
                                (
                                        patientName + "\n" +
                                                getString(R.string.empty) + "\n" +
                                                formatTime(weekStartMillis, "MMM dd, yyyy") + " - " +
                                                formatTime(weekEndMillis, "MMM dd, yyyy") + ":\n" +
                                                matchCount + " " + getString(R.string.records)
                                );
                    }
                }

                // The click callback receives the row position, which indexes eventIds and
                // eventBegins directly because all three lists were filled together.
                builder.setAdapter(resultAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // Open the selected appointment
                        if (PatientEventsTask.this.eventIds != null) {
                            // An empty id list means the only row is the no-match summary, so the
                            // click just falls through to dismissing the dialog.
                            if (PatientEventsTask.this.eventIds.size() > 0) {

                                String eventID = "", title = "", description = "", has_alarm = "";
                                // Defaults used when the event query returns no row: color key
                                // "1", empty strings for the text fields, 0 for begin and end.
                                String colorKey = "1";
                                Long eventBegin = 0L;
                                Long eventEnd = 0L;

                                // Store appointment color
                                String eventColorString = String.valueOf(Color.parseColor("#ACACAA"));

                                // The event id is sent to the dialog and to the query as a string,
                                // the form the selection argument and bundle expect.
                                eventID = PatientEventsTask.this.eventIds.get(item).toString();
                                Cursor cursor = null;
                                ContentResolver cr = MonthViewActivity.this.getContentResolver();
                                String[] arrayString = {eventID};
                                // Selecting by event_id on Instances returns every occurrence of
                                // that event within the window set up below.
                                String selection1 = "event_id = ?";
                                String[] selectionArgs1 = arrayString;

                                // Specify the date range you want to search for recurring
                                // event instances
                                Calendar cal = Calendar.getInstance();
                                // The window runs from the first of January of the fixed year in
                                // cal.set to the first of January ten years after the current
                                // year; cal.set leaves the time of day at the current time. For a
                                // current year Y the end is the first of January of Y+10.
                                int currentYear = cal.get(Calendar.YEAR);
                                int weekEndYear = currentYear + 10;

                                cal.set(2013, Calendar.JANUARY, 1);
                                long weekStartMillis = cal.getTimeInMillis();
                                cal.set(weekEndYear, Calendar.JANUARY, 1);
                                long weekEndMillis = cal.getTimeInMillis();

                                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                                ContentUris.appendId(builder, weekStartMillis);
                                ContentUris.appendId(builder, weekEndMillis);

                                String[] eventProjectionArray = eventProjection.toArray(new String[eventProjection.size()]);

                                // Submit the query
                                cursor = cr.query(builder.build(), eventProjectionArray, selection1, selectionArgs1, null);

                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        // Values are read before the loop test, and the loop stops
                                        // at the first row whose BEGIN equals the clicked row's
                                        // begin time, so for a recurring event the dialog gets the
                                        // clicked occurrence. If no row matches, the values of the
                                        // last row remain.
                                        do {
                                            eventBegin = cursor.getLong(1);
                                            eventEnd = cursor.getLong(4);
                                            title = cursor.getString(2);
                                            description = cursor.getString(3);
                                            has_alarm = cursor.getString(6);
                                            // Column 9 is the event color key and column 8 the
                                            // display color; either may be null and both are
                                            // replaced with defaults further down.
                                            colorKey = cursor.getString(9);
                                            eventColorString = cursor.getString(8);

                                        } while (eventBegin.longValue() != PatientEventsTask.this.eventBegins.get(item).longValue() && cursor.moveToNext());
                                    }
                                    // The cursor is closed before any dialog is built; all needed
                                    // values are already copied into locals.
                                    cursor.close();
                                }

                                // Fix strings to be non-null in any case
                                if (title == null)
                                    title = "";
                                // Null text columns become empty strings so the bundle always
                                // carries a non-null string for each key.
                                if (description == null)
                                    description = "";
                                if (has_alarm == null)
                                    has_alarm = "";

                                // Load EditAppointmentDialog() fragment
                                FragmentManager fm = MonthViewActivity.this.getSupportFragmentManager();
                                // appointmentClickListener builds the same keys with the same
                                // value types, so both paths hand EditAppointmentDialog arguments
                                // of identical shape.
                                EditAppointmentDialog editDialogFragment = new EditAppointmentDialog();

                                Bundle args = new Bundle();
                                args.putString("eventID", eventID);
                                args.putString("description", description);
                                args.putString("title", title);
                                args.putLong("begin", eventBegin);
                                args.putLong("end", eventEnd);
                                args.putString("has_alarm", has_alarm);
                                args.putString("parentActivity", activityKey);

                                // A null color key falls back to "1" and a null display color to
                                // the same default color string LoadEventsTask uses, so both keys
                                // are always present in the bundle.
                                if (colorKey != null) {
                                    args.putString("colorKey", colorKey);
                                } else {
                                    args.putString("colorKey", "1");
                                }
                                if (eventColorString != null) {
                                    args.putString("color", eventColorString);
                                } else {
                                    args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
                                }

                                editDialogFragment.setArguments(args);
                                // Showing the fragment under the tag "dialog" uses the activity's
                                // fragment manager, so it outlives the list dialog dismissed just
                                // below.
                                editDialogFragment.show(fm, "dialog");

                            }
                        }

                        // The list dialog is dismissed after every click, the summary row
                        // included; a failure to dismiss is only reported as a toast.
                        if(dialog != null){
                            try {
                                dialog.dismiss();
                            }catch(Exception e){
                                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                });
                builder.show();
            }

            // The progress dialog is closed last, after any result or error dialog has been shown,
            // and only while it is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                }catch(Exception e){
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the wait message is
            // visible for the whole query.
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
    }
    /**
     * Queries the shown week's instances through the current eventLocation filter and turns each
     * row into a ProcedureRecord with pixel top and height. onPostExecute then places buttons in
     * the day columns according to the week's first weekday and updates the record count label.
     * Loads run on the thread pool and can overlap, so the generation number lets only the most
     * recently created load touch the views.
     */
    public class LoadEventsTask extends AsyncTask<String, Void, Boolean> {

        private final WeakReference<MonthViewActivity> activityRef;
        private final ProgressDialog progressDialog;
        private final Context context;
        private Exception error;
        /**
         * Snapshot of loadGeneration taken in the constructor on the UI thread; onPostExecute
         * compares it with the current counter to tell whether a newer load has started.
         */
        private final int generation;
        /**
         * Filled only by this run's doInBackground and handed to events in onPostExecute when this
         * run is still the newest.
         */
        private ArrayList<ProcedureRecord> loadedEvents;

        public LoadEventsTask(MonthViewActivity activity){
            this.activityRef = new WeakReference<>(activity);
            // The pre-increment gives every new load a distinct number. For example, three quick
            // taps on the next-week button create loads 1, 2 and 3, and only load 3 places
            // buttons, even if load 1 finishes last.
            generation = ++loadGeneration;
            context = MonthViewActivity.this;
            progressDialog = new ProgressDialog(MonthViewActivity.this, R.style.ProgressDialogTheme);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try{

                // Each run fills its own new list; onPostExecute of the newest load hands it to
                // events.
                loadedEvents = new ArrayList<>();

                Calendar cal = Calendar.getInstance();

                int currentYear = selectedDate.get(Calendar.YEAR);
                int currentMonth = selectedDate.get(Calendar.MONTH);
                // selectedDate already sits on the first day of its week, so stepping one day
                // forward lands on the week's second day, and setting DAY_OF_WEEK to the first
                // weekday below goes back to selectedDate's own date. For example, with
                // Sunday-first weeks and selectedDate on Sunday the 10th, the day becomes 11, a
                // Monday, and the set returns the calendar to Sunday the 10th.
                int selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH) + 1;
                int weekFirstDay = selectedDate.getFirstDayOfWeek();

                // Get time for first day of current week
                cal.set(Calendar.YEAR, currentYear);
                cal.set(Calendar.MONTH, currentMonth);
                cal.set(Calendar.DAY_OF_MONTH, selectedDay);
                int selectedDayOfWeek = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar resolves this set within the week that contains the day just set, using
                // its own first weekday from the default locale.
                cal.set(Calendar.DAY_OF_WEEK, weekFirstDay);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // This run's own range bounds the query below.
                long weekStartMillis = cal.getTimeInMillis();

                // Get time one week later than first day of current week
                cal.add(Calendar.WEEK_OF_YEAR ,1);
                // The range is exactly seven days, from the week's first day at midnight to the
                // same time one week later.
                long weekEndMillis = cal.getTimeInMillis();

                ContentResolver cr = getContentResolver();

                // Show all calendar events
                if(showAllEvents == 1){
                    // This clears the shared activity fields, not local copies; init rebuilds them
                    // whenever the all-events option is turned back off.
                    selectionArgs = null;
                    selection = null;
                }

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, weekStartMillis);
                ContentUris.appendId(builder, weekEndMillis);

                String[] eventProjectionArray=eventProjection.toArray(new String[eventProjection.size()]);
                // With selection null the query returns every instance in the range; otherwise it
                // returns only those whose eventLocation equals one of the selectionArgs built in
                // init. Sorting by BEGIN fixes the order of events and so the ids of their
                // buttons.
                Cursor cursor = cr.query(builder.build(), eventProjectionArray, selection, selectionArgs, CalendarContract.Instances.BEGIN);

                Long eventBegin;
                Long eventEnd;
                Long eventID;
                String title;
                String description;
                String eventColor;
                try {

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                eventID = cursor.getLong(0);
                                eventBegin = cursor.getLong(1);
                                eventEnd = cursor.getLong(4);
                                title = cursor.getString(2);
                                description = cursor.getString(3);
                                eventColor = cursor.getString(8);
                                if(eventBegin != null) {
                                    // Get start and end events minute and hour
                                    cal.setTimeInMillis(eventBegin);
                                    int hourEventBegin = cal.get(Calendar.HOUR_OF_DAY);
                                    int minuteEventBegin = cal.get(Calendar.MINUTE);
                                    // A Calendar weekday constant from SUNDAY (1) to SATURDAY (7);
                                    // it is stored as a string in ProcedureRecord and parsed back
                                    // in onPostExecute to choose the column.
                                    int dayOfEventBegin = cal.get(Calendar.DAY_OF_WEEK);

                                    // Compute YPosition and height of each appointment
                                    int eventTop = computeEventTop(hourEventBegin, minuteEventBegin);

                                    // The end time reuses the same calendar; its weekday is
                                    // compared with the begin weekday just below.
                                    cal.setTimeInMillis(eventEnd);
                                    int hourEventEnd = cal.get(Calendar.HOUR_OF_DAY);
                                    int minuteEventEnd = cal.get(Calendar.MINUTE);

                                    // Check if event ends the same day
                                    if(cal.get(Calendar.DAY_OF_WEEK) - dayOfEventBegin != 0){
                                        // An event ending on another weekday is drawn only up to
                                        // 23:59 of its first day. For example, 22:00 to 01:00 the
                                        // next day is passed to computeEventHeight as 22:00 to
                                        // 23:59.
                                        hourEventEnd = 23;
                                        minuteEventEnd = 59;
                                    }

                                    // Height comes from the begin time and the possibly shortened
                                    // end; an event that ends at the same time it begins gets a
                                    // height of 0.
                                    int eventHeight = computeEventHeight(hourEventBegin, minuteEventBegin, hourEventEnd, minuteEventEnd);

                                    // Limit title to 16 characters
                                    if (title == null)
                                        title = "";
                                    if (description == null)
                                        description = "";
                                    // Only the title part is cut to 16 characters; the time line
                                    // and description appended below are not shortened.
                                    if (title.length() > 16)
                                        title = title.substring(0, 16);
                                    // Button text is the trimmed title, then "HH:mm - HH:mm", then
                                    // the description on a third line only when one exists.
                                    if (description.equals(""))
                                        title += "\n" + formatTime(eventBegin, "HH:mm") + " - " + formatTime(eventEnd, "HH:mm");
                                    else
                                        title += "\n" + formatTime(eventBegin, "HH:mm") + " - " + formatTime(eventEnd, "HH:mm") + "\n" + description;

                                    // Colors stay decimal int strings, either DISPLAY_COLOR as
                                    // read or String.valueOf of a parsed color, because
                                    // createEventButton turns them back into ints with
                                    // Integer.parseInt.
                                    if (eventColor == null) {
                                        // Set event color to default color if database color is 'null'
                                        eventColor = String.valueOf(Color.parseColor("#A4BDfC"));
                                    }

                                    // The day string, event id, text, top, height and color travel
                                    // together in one ProcedureRecord; the list keeps the BEGIN
                                    // order of the cursor.
                                    loadedEvents.add(createEvent(Integer.toString(dayOfEventBegin), eventID, title, eventTop, eventHeight, eventColor));
                                }
                            }while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // Reaching here means the whole cursor was read without exception; an
                    // exception in the loop skips this and leads to return false.
                    return true;

                } catch (Exception e) {
                    error = e;
                }

            }catch(Exception e){
                error = e;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            String errorText = "";
            // As in the other tasks, an error always gives a toast and a dialog while the activity
            // is alive; a failed load places nothing.
            if (error != null) {
                errorText = error.toString();
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    new androidx.appcompat.app.AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(errorText)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create().show();
                }
                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
            }

            // When a newer load has started, this one places no buttons.
            if(success && generation == loadGeneration){
                // Only the newest successful load replaces the events field; a stale or failed
                // load leaves events as the newer load set it.
                events = loadedEvents;

                // Get number of procedures inserted
                int numberProcedures = 0;
                // Counts events that fall on today's weekday in the shown week; shown in the label
                // only when above zero.
                int appointmentsToday = 0;
                // Set to true only after every button is added without exception, so the count
                // label is left as it was when placement fails part way.
                boolean eventsPlaced = false;
                TextView numberRecordsWidget;
                String m1, m2, m3;

                // Day layouts are used as columns in display order, starting with sundayLayout
                try{
                    // An empty week skips all placement but still reaches eventsPlaced, so the
                    // label shows a count of 0.
                    numberProcedures = events.size();
                    if(numberProcedures != 0) {
                        // Sunday-first weeks: each Calendar weekday goes to the layout of the same
                        // name, with column numbers 1 to 7 passed to createEventButton and
                        // createMarker.
                        if(selectedDate.getFirstDayOfWeek() == Calendar.SUNDAY) {

                            for (int i = 0; i < events.size(); i++) {
                                ProcedureRecord event = events.get(i);
                                int dayOfWeek = Integer.parseInt(event.dayOfWeek);
                                // dayNow and weekNow are read afresh for each event; an event
                                // counts as today's only when its weekday is today's weekday and
                                // the shown week has the same WEEK_OF_YEAR as now.
                                int dayNow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                                int weekNow = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                                int weekSelected = selectedDate.get(Calendar.WEEK_OF_YEAR);

                                switch (dayOfWeek) {
                                    case Calendar.SUNDAY:
                                        // The button id is the event's index in events plus 1000;
                                        // the same id goes into the button, its slot and its
                                        // marker, so all three can be matched later.
                                        sundayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 1));
                                        slotMarkers.add(createMarker(1, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.MONDAY:
                                        mondayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 2));
                                        slotMarkers.add(createMarker(2, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.TUESDAY:
                                        tuesdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 3));
                                        slotMarkers.add(createMarker(3, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.WEDNESDAY:
                                        wednesdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 4));
                                        slotMarkers.add(createMarker(4, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.THURSDAY:
                                        thursdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 5));
                                        slotMarkers.add(createMarker(5, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.FRIDAY:
                                        fridayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 6));
                                        slotMarkers.add(createMarker(6, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.SATURDAY:
                                        saturdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 7));
                                        slotMarkers.add(createMarker(7, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                }
                            }
                        }

                        // Monday-first weeks: every weekday moves one layout to the left, so
                        // Monday fills the first layout as column 0 and Sunday the last layout as
                        // column 6. The column numbers differ from the Sunday-first branch but
                        // stay distinct for each layout, which is what the overlap test compares.
                        if(selectedDate.getFirstDayOfWeek() == Calendar.MONDAY) {
                            for (int i = 0; i < events.size(); i++) {
                                ProcedureRecord event = events.get(i);
                                int dayOfWeek = Integer.parseInt(event.dayOfWeek);
                                int dayNow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                                int weekNow = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                                int weekSelected = selectedDate.get(Calendar.WEEK_OF_YEAR);

                                switch (dayOfWeek) {
                                    case Calendar.SUNDAY:
                                        // Sunday is the last day of a Monday-first week, so it
                                        // goes into the seventh layout.
                                        saturdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 6));
                                        slotMarkers.add(createMarker(6, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.MONDAY:
                                        // Monday opens a Monday-first week, so it goes into the
                                        // first layout with column number 0.
                                        sundayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 0));
                                        slotMarkers.add(createMarker(0, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.TUESDAY:
                                        mondayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 1));
                                        slotMarkers.add(createMarker(1, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.WEDNESDAY:
                                        tuesdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 2));
                                        slotMarkers.add(createMarker(2, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.THURSDAY:
                                        wednesdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 3));
                                        slotMarkers.add(createMarker(3, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.FRIDAY:
                                        thursdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 4));
                                        slotMarkers.add(createMarker(4, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.SATURDAY:
                                        fridayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 5));
                                        slotMarkers.add(createMarker(5, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                }
                            }
                        }

                        // Saturday-first weeks: Saturday fills the first layout as column 2 and
                        // Friday the last as column 1, with Sunday to Thursday in between as
                        // columns 3 to 7. Any other first weekday places no buttons, yet the count
                        // label is still updated.
                        if(selectedDate.getFirstDayOfWeek() == Calendar.SATURDAY) {

                            for (int i = 0; i < events.size(); i++) {
                                ProcedureRecord event = events.get(i);
                                int dayOfWeek = Integer.parseInt(event.dayOfWeek);
                                int dayNow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                                int weekNow = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                                int weekSelected = selectedDate.get(Calendar.WEEK_OF_YEAR);

                                switch (dayOfWeek) {
                                    case Calendar.SUNDAY:
                                        // Sunday is the second day of a Saturday-first week, so it
                                        // goes into the second layout.
                                        mondayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 3));
                                        slotMarkers.add(createMarker(3, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.MONDAY:
                                        tuesdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 4));
                                        slotMarkers.add(createMarker(4, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.TUESDAY:
                                        wednesdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 5));
                                        slotMarkers.add(createMarker(5, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.WEDNESDAY:
                                        thursdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 6));
                                        slotMarkers.add(createMarker(6, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.THURSDAY:
                                        fridayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 7));
                                        slotMarkers.add(createMarker(7, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.FRIDAY:
                                        // Friday ends a Saturday-first week, so it goes into the
                                        // seventh layout.
                                        saturdayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 1));
                                        slotMarkers.add(createMarker(1, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                        break;
                                    case Calendar.SATURDAY:
                                        // Saturday opens a Saturday-first week, so it goes into
                                        // the first layout.
                                        sundayLayout.addView(createEventButton(event.height, event.top, event.title, event.eventId, i + 1000, event.color, 2));
                                        slotMarkers.add(createMarker(2, i + 1000));
                                        if (dayOfWeek == dayNow && weekNow == weekSelected) {
                                            appointmentsToday++;
                                        }
                                }
                            }

                        }
                    }
                    // Reached only when every addView and every color parse succeeded.
                    eventsPlaced = true;

                } catch (Exception e) {
                    // A failure while placing, such as a color string Integer.parseInt cannot
                    // read, is shown as a toast; buttons already added stay in place and
                    // eventsPlaced stays false.
                    m2 = e.toString();
                    Toast.makeText(context, m2, Toast.LENGTH_LONG).show();
                }

                if (eventsPlaced) {
                    try {
                        // The label shows the total followed by the records string, and appends "
                        // / " with today's count and the records-today string only when that count
                        // is above zero; with 5 events, 2 of them today, it starts "5" and
                        // includes "/ 2".
                        numberRecordsWidget = findViewById(R.id.textNumberRecords);
                        m1 = " " + getString(R.string.records);
                        m2 = " / ";
                        m3 = " " + getString(R.string.records_today);

                        if(appointmentsToday > 0)
                            numberRecordsWidget.setText(Integer.toString(numberProcedures) + m1 + m2 + Integer.toString(appointmentsToday) + m3);
                        else
                            numberRecordsWidget.setText(Integer.toString(numberProcedures) + m1);
                    } catch (Exception e) {
                        // Failures while showing the record count are ignored
                    }
                }
            }

            // The wait dialog is closed on every path, stale loads included, once it is still
            // showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                try{
                    progressDialog.dismiss();
                }catch(Exception e){
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
    }
    /**
     * Takes a start and end in epoch milliseconds from deleteEvents, queries the instances in that
     * range through the same eventLocation filter the week view uses, and passes each row's event
     * id and begin time to DateRangeDialogFragment.deleteOccurrence. The counts it returns are
     * summed and reported in a toast.
     */
    public class DeleteEventsTask extends AsyncTask<Long, Void, Boolean> {

        private final WeakReference<MonthViewActivity> activityRef;
        private final ProgressDialog progressDialog;
        private final Context context;
        private Exception error;
        /**
         * Sum of deleteOccurrence's return values, so the toast shows their total rather than the
         * number of rows read.
         */
        int deleteCounter = 0;

        public DeleteEventsTask(MonthViewActivity activity){
            this.activityRef = new WeakReference<>(activity);
            context = MonthViewActivity.this;
            progressDialog = new ProgressDialog(MonthViewActivity.this, R.style.ProgressDialogTheme);
        }

        @Override
        protected Boolean doInBackground(Long... args) {

            // Delete appointments in the given range
            long weekStartMillis = args[0];
            // The varargs must hold at least two values, start then end; deleteEvents always
            // passes exactly two.
            long weekEndMillis = args[1];

            try{

                ContentResolver cr = getContentResolver();

                // Include all calendar events
                if(showAllEvents == 1){
                    // Same shared filter reset as in LoadEventsTask; a later init restores the
                    // fields.
                    selectionArgs = null;
                    selection = null;
                }

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, weekStartMillis);
                ContentUris.appendId(builder, weekEndMillis);

                String[] eventProjectionArray=eventProjection.toArray(new String[eventProjection.size()]);
                // Rows come in BEGIN order, and each deletion is made while this cursor is still
                // open and being read.
                Cursor cursor = cr.query(builder.build(), eventProjectionArray, selection, selectionArgs, CalendarContract.Instances.BEGIN);

                try {
                    Long eventID;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                eventID = cursor.getLong(0);
                                // A recurring event gets each of its occurrences in the range
                                // cancelled, so the rest of the series stays.
                                deleteCounter += DateRangeDialogFragment.deleteOccurrence(cr, eventID, cursor.getLong(1));
                            }while (cursor.moveToNext());
                        }
                        // Closed only after every row has been handed to deleteOccurrence.
                        cursor.close();
                    }

                    return true;

                } catch (Exception e) {
                    error = e;
                }

            }catch(Exception e){
                error = e;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            String errorText = "";
            if (error != null) {
                errorText = error.toString();
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    new androidx.appcompat.app.AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(errorText)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create().show();
                }
                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
            }

            // The toast reports the total even when it is zero; on failure only the error is
            // shown.
            if(success){
                Toast.makeText(context, getString(R.string.deleted_appointments) + ": " + Integer.toString(deleteCounter), Toast.LENGTH_LONG).show();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                try{
                    progressDialog.dismiss();
                }catch(Exception e){
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
    }

    /**
     * Returns the "userid" preference, or an empty string when none is stored; queryPatientsClick
     * puts it in the middle of the Firestore collection path.
     */
    private String getStoredUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("userid", "");
    }

    /**
     * Reads the "guest_mode" preference, false by default; queryPatientsClick uses it to silence
     * the failure toast of the patient query.
     */
    private boolean isGuestMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("guest_mode", false);
    }

    /**
     * Assigned in onCreate before the permission dialog and any listener use it; the tasks and
     * listeners read it for toasts and dialogs.
     */
    Context context;
    /**
     * Kept from onCreateOptionsMenu; the menu handlers below act on item ids and do not read it.
     */
    private Menu optionsMenu;

    // Labels and layouts
    private TextView
            dateLabel,
            sundayLabel,
            mondayLabel,
            tuesdayLabel,
            wednesdayLabel,
            thursdayLabel,
            fridayLabel,
            saturdayLabel,
            eightAmLabel;

    /**
     * Seven day columns in display order; the names follow a Sunday-first week, while
     * LoadEventsTask decides which weekday each layout shows from the week's first weekday.
     */
    private RelativeLayout
            sundayLayout,
            mondayLayout,
            tuesdayLayout,
            wednesdayLayout,
            thursdayLayout,
            fridayLayout;

    /**
     * Scrolled by init, after layout, so the 8 am row is at the top.
     */
    private ScrollView weekScrollView;
    Toolbar toolbar;

    /**
     * weekStartMillis and weekEndMillis are overwritten by the button click lookup.
     */
    long weekStartMillis = 0, weekEndMillis = 0,selectedDateMillis = 0;

    /**
     * Passed to Firestore's get(); with DEFAULT, Firestore tries the server and falls back to
     * cached data when offline.
     */
    Source fetchSource = Source.DEFAULT;

    /**
     * The column number goes into the month field and the button id into the day field.
     */
    public static DateParts createMarker(int month, int slotID) {

        DateParts marker = new DateParts();
        marker.month = month;
        marker.day = slotID;

        return marker;
    }

    /**
     * createEventButton calls this with (eventID, id, height, top, day), so timeMillis gets the
     * event id, year the button id, hour the height, minute the top and month the column.
     */
    public static DateParts createSlot(long timeMillis, int year, int hour, int minute, int month) {

        DateParts slot = new DateParts();
        slot.timeMillis = timeMillis;
        slot.year = year;
        slot.hour = hour;
        slot.minute = minute;
        slot.month = month;

        return slot;
    }

    /**
     * Packs one week-view row: dayOfWeek is a Calendar weekday constant as a string, top and
     * height are pixels from computeEventTop and computeEventHeight, and color is a decimal int
     * string.
     */
    public static ProcedureRecord createEvent(String day, long eventID, String title, int top, int height, String color) {
        ProcedureRecord event = new ProcedureRecord();
        event.dayOfWeek = day;
        event.eventId = eventID;
        event.title = title;
        event.top = top;
        event.height = height;
        event.color = color;
        return event;
    }
    /**
     * Replaced as a whole by the newest completed LoadEventsTask; the index of an entry plus 1000
     * is its button id.
     */
    public ArrayList<ProcedureRecord> events;
    /**
     * Counts started week loads. Only the newest load places its buttons.
     */
    private int loadGeneration = 0;
    /**
     * Kept on the first day of the shown week at midnight by resetToToday, showWeek and the week
     * buttons; LoadEventsTask derives its range from it and squareClicked its base date.
     */
    Calendar selectedDate;
    /**
     * Placeholders for selection, built in init from the operatory preference and nulled by the
     * tasks when all events are shown.
     */
    String[] selectionArgs;
    /**
     * Not written: LoadEventsTask computes each event's top and height in its own locals.
     */
    int eventTop, eventHeight;

    // Opens the edit dialog of the clicked appointment
    public View.OnClickListener appointmentClickListener = new View.OnClickListener() {
        // Maps the clicked button to its calendar event through appointmentSlots and opens
        // EditAppointmentDialog with that event's fields. An empty registry shows a not-found
        // toast and rebuilds the week with init instead of opening anything.
        @Override
        public void onClick(View view) {
            Button clickedButton = (Button) view;
            // The click animation starts before the lookup, so it plays even when the registry
            // turns out to be empty.
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));

            // appointmentSlots is initialised at declaration, so this guard and the size check
            // both end in the same toast and reload.
            if (appointmentSlots == null) {
                Toast.makeText(context, getString(R.string.not_found) + " (arrayListEntity=null)", Toast.LENGTH_LONG).show();
                init();
                return;
            }
            if (appointmentSlots.size() <= 0) {
                Toast.makeText(context, getString(R.string.not_found) + " (arrayListEntity size = 0)", Toast.LENGTH_LONG).show();
                init();
                return;
            }

            // Find the slot of the clicked button
            int slotIndex = 0;
            // A linear scan matches the button id against each slot's year field; if no slot
            // matches, slotIndex stays 0 and the first registered event is opened.
            for (int i = 0; i < appointmentSlots.size(); i++) {
                if (clickedButton.getId() == appointmentSlots.get(i).year) {
                    slotIndex = i;
                    break;
                }
            }

            // timeMillis holds the event id in these slots, not a time.
            Long slotEventId = appointmentSlots.get(slotIndex).timeMillis;
            Long eventEnd = 0L;
            Long eventBegin = 0L;

            // Store appointment color
            String eventColorString = String.valueOf(Color.parseColor("#ACACAA"));

            // Converted to a string because both the query argument and the "eventID" bundle value
            // are strings.
            String eventID = slotEventId.toString();
            ContentResolver cr = getContentResolver();
            String[] selectionArgs1 = {eventID};

            // Specify the date range you want to search for recurring
            // event instances
            Calendar cal = Calendar.getInstance();
            // The window runs from the first of January of the fixed year in cal.set to the first
            // of January ten years after the current year, keeping the current time of day.
            int currentYear = cal.get(Calendar.YEAR);
            cal.set(2013, Calendar.JANUARY, 1);
            // This writes the activity's week range fields; LoadEventsTask keeps its own range.
            weekStartMillis = cal.getTimeInMillis();
            cal.set(currentYear + 10, Calendar.JANUARY, 1);
            weekEndMillis = cal.getTimeInMillis();

            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, weekStartMillis);
            ContentUris.appendId(builder, weekEndMillis);

            String[] eventProjectionArray = eventProjection.toArray(new String[eventProjection.size()]);

            // Submit the query
            Cursor cursor = cr.query(builder.build(), eventProjectionArray, "event_id = ?", selectionArgs1, null);

            String title = "", description = "", has_alarm = "";
            String colorKey = "1";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Every row is read and the last one wins, with no sort order given, so for a
                    // recurring event the fields come from whichever occurrence the provider
                    // returns last.
                    do {
                        eventBegin = cursor.getLong(1);
                        eventEnd = cursor.getLong(4);
                        description = cursor.getString(3);
                        title = cursor.getString(2);
                        has_alarm = cursor.getString(6);
                        colorKey = cursor.getString(9);
                        eventColorString = cursor.getString(8);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // Fix strings to be non-null in any case
            if (description == null)
                description = "";
            if (title == null)
                title = "";
            if (has_alarm == null)
                has_alarm = "";

            // Load EditAppointmentDialog() fragment
            FragmentManager fm = getSupportFragmentManager();
            // Built with the same keys and defaults as the search-result path, so
            // EditAppointmentDialog gets arguments of the same shape from both.
            EditAppointmentDialog editDialogFragment = new EditAppointmentDialog();

            Bundle args = new Bundle();
            args.putString("eventID", eventID);
            args.putString("description", description);
            args.putString("title", title);
            args.putLong("begin", eventBegin);
            args.putLong("end", eventEnd);
            args.putString("has_alarm", has_alarm);
            args.putString("parentActivity", activityKey);

            // A null color key falls back to "1" and a null display color to the default color
            // string used by LoadEventsTask.
            if (colorKey != null) {
                args.putString("colorKey", colorKey);
            } else {
                args.putString("colorKey", "1");
            }
            if (eventColorString != null) {
                args.putString("color", eventColorString);
            } else {
                args.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
            }

            editDialogFragment.setArguments(args);
            editDialogFragment.show(fm, "dialog");
        }
    };

    /**
     * The order in onCreate matters: the locale is applied before setContentView so inflated text
     * uses it, context is assigned before the permission dialog needs it, and the week-button
     * listeners are attached only after the permission check passes, since its early return skips
     * them along with init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set system language, if changed
        try {
            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(this);
            String appLanguageCode = prefs1.getString("appLanguage", "Auto");
            // "Auto" keeps the device locale; any other stored code becomes the process default
            // locale and the resources' configuration, including layout direction.
            if(!appLanguageCode.equals("Auto")){
                Locale locale1 = new Locale(appLanguageCode);
                Resources resources = getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale1;
                Locale.setDefault(locale1);
                configuration.setLayoutDirection(locale1);
                resources.updateConfiguration(configuration, displayMetrics);
            }
        } catch (Exception e) {
            // A failure is only reported as a toast, and the activity continues with the current
            // locale.
            Toast.makeText(this, getString(R.string.error_change_language) + e, Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.e);

        // Add calendar projections
        eventProjection.add(CalendarContract.Instances.EVENT_ID);             // 0
        eventProjection.add(CalendarContract.Instances.BEGIN);                // 1
        eventProjection.add(CalendarContract.Instances.TITLE);                // 2
        eventProjection.add(CalendarContract.Instances.DESCRIPTION);          // 3
        eventProjection.add(CalendarContract.Instances.END);                  // 4
        eventProjection.add(CalendarContract.Instances.EVENT_LOCATION);       // 5
        eventProjection.add(CalendarContract.Instances.HAS_ALARM);            // 6
        eventProjection.add(CalendarContract.Instances.CALENDAR_ID);          // 7
        eventProjection.add(CalendarContract.Instances.DISPLAY_COLOR);        // 8
        eventProjection.add(CalendarContract.Instances.EVENT_COLOR_KEY);      // 9

        // Set Activity Context
        context = this;

        // Setup options menu
        toolbar = findViewById(R.id.appointments_30_toolbar);
        // setSupportActionBar must come before getSupportActionBar so the title calls below reach
        // this toolbar.
        setSupportActionBar(toolbar);

        if(toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // applyTitleIcon reads the title just set, so it has to follow setTitle.
            applyTitleIcon();
        }

        // Find views in weekview layout by ID
        ImageButton nextDateButton = findViewById(R.id.buttonNextDate);
        ImageButton prevDateButton = findViewById(R.id.buttonPrevDate);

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

        // Check contacts, calendar and accounts permissions
        if (Build.VERSION.SDK_INT >= 23) {

            // Runtime permission checks apply from API 23. The dialog appears when any of the four
            // permissions is missing or when a rationale should be shown for any of them; no
            // permission request is made here.
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {

                // Generate alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                builder.setMessage(getString(R.string.permissions) + "\n" + getString(R.string.permissions_denied))
                        .setPositiveButton("Return", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog's only button closes the activity.
                                finish();
                            }
                        });
                builder.show();
                // Returning here skips init and the week-button listeners, so nothing loads and
                // the arrows do nothing until the user leaves through the dialog.
                return;
            }
        }

        // init builds the location filter, clears leftover buttons from the static registry and
        // starts the first load.
        init();

        // Add listeners to week scroll buttons
        nextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Snapping to the first weekday before adding keeps the result on a week start;
                // adding to WEEK_OF_MONTH moves seven days and carries across month and year ends.
                selectedDate.set(Calendar.DAY_OF_WEEK, selectedDate.getFirstDayOfWeek());
                selectedDate.add(Calendar.WEEK_OF_MONTH, 1);
                // Reset hour, minutes, seconds and millis
                selectedDate.set(Calendar.HOUR_OF_DAY, 0);
                selectedDate.set(Calendar.MINUTE, 0);
                selectedDate.set(Calendar.SECOND, 0);
                selectedDate.set(Calendar.MILLISECOND, 0);
                // Set label for current week
                int whichDay = selectedDate.get(Calendar.DAY_OF_MONTH);
                // updateDayHeaders takes the day of month of the new week start and labels that
                // day and the six after it.
                updateDayHeaders(whichDay);
                // Clear window
                clearEventViews();
                // Load Appointments from Calendar
                try {
                    // clearEventViews has already removed the old buttons, so the grid is empty
                    // until this load finishes; the empty string argument is not read by
                    // doInBackground.
                    new LoadEventsTask(MonthViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }catch(Exception e){
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        prevDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedDate.set(Calendar.DAY_OF_WEEK, selectedDate.getFirstDayOfWeek());
                // Same steps as the next button, one week back.
                selectedDate.add(Calendar.WEEK_OF_MONTH, -1);
                // Reset hour, minutes, seconds and millis
                selectedDate.set(Calendar.HOUR_OF_DAY, 0);
                selectedDate.set(Calendar.MINUTE, 0);
                selectedDate.set(Calendar.SECOND, 0);
                selectedDate.set(Calendar.MILLISECOND, 0);

                // Set label for current week
                int whichDay = selectedDate.get(Calendar.DAY_OF_MONTH);
                // The headers follow the moved week before its events arrive.
                updateDayHeaders(whichDay);
                // Clear window
                clearEventViews();

                try {
                    // A new generation number makes any load still running for the previous week
                    // drop its results.
                    new LoadEventsTask(MonthViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }catch(Exception e){
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns to the current week, rebuilds the eventLocation filter and the title from the
     * "operatory" preference, and starts a load. onCreate, the operatory and all-events menu
     * options, and the recovery path of appointmentClickListener call it.
     */
    public void init() {

        // Set calendar to today
        selectedDate = Calendar.getInstance();

        // Clear all appointment from View (we might from a week back)
        clearEventViews();

        // Set selected date on Calendar (today)
        resetToToday();

        // Get selected operatory from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // A preference stored under this key with another type makes getString throw; the
            // catch treats that as no operatory.
            operatoryId = prefs.getString("operatory", "");
        }catch(Exception e){
            operatoryId = "";
        }

        // Set eventLocation selected string
        if(operatoryId.equals(""))
            selectionArgs = new String[]{"FOLDA", "folda", "Folda", "FOLDA1", "folda1", "Folda1", "FOLDA2", "folda2", "Folda2", "FOLDA3", "folda3", "Folda3", "FOLDA4", "folda4", "Folda4"};
        else
            selectionArgs = new String[]{"FOLDA" + operatoryId, "folda" + operatoryId, "Folda" + operatoryId};

        // The number of placeholders in selection must equal the length of selectionArgs: fifteen
        // with no operatory, three with one. For example, operatory "2" gives FOLDA2, folda2 and
        // Folda2 against three "eventLocation = ?" terms.
        if(operatoryId.equals(""))
            selection = "eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ?";
        else
            selection = "eventLocation = ? OR eventLocation = ? OR eventLocation = ?";

        // Setup options menu
        toolbar = findViewById(R.id.appointments_30_toolbar);
        // The toolbar is set again here because init also runs from menu actions, after onCreate.
        setSupportActionBar(toolbar);

        if(toolbar != null) {
            // Set calendar labels
            if(operatoryId.equals(""))
                getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
            else
                getSupportActionBar().setTitle(getString(R.string.operatory) + " " + operatoryId);
        }

        // Called after setTitle, so the icon is prepended once to the fresh plain title rather
        // than to a title that already has one.
        applyTitleIcon();

        // Update week headers
        updateDayHeaders(selectedDate.get(Calendar.DAY_OF_MONTH));

        // Scroll to 8am
        weekScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when eightAmLabel.getTop() holds its real
                // position.
                weekScrollView.smoothScrollTo(0, eightAmLabel.getTop());
            }
        });

        // Load Appointments from Calendar
        try {
            // Starting the load last means selectedDate and the filter are already set when
            // doInBackground reads them.
            new LoadEventsTask(MonthViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }catch(Exception e){
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Prepends three spaces to the action bar title and draws the calendar drawable over the
     * middle one, sized 25 by 21 dp, for example 50 by 42 pixels at density 2. Any failure, such
     * as a missing action bar, is swallowed and leaves the title unchanged.
     */
    public void applyTitleIcon(){

        float dpi;
        int width;
        int height;

        try {
            Drawable titleIcon = getResources().getDrawable(R.drawable.calendar_icon);

            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            String title = getSupportActionBar().getTitle().toString();
            ssb.append(title);

            dpi = getResources().getDisplayMetrics().density;
            width = Math.round(25 * dpi);
            height = Math.round(21 * dpi);

            titleIcon.setBounds(0, 0, width, height);
            // The span covers index 1 to 2, the second of the three spaces, leaving one blank on
            // each side of the icon.
            ssb.setSpan(new ImageSpan(titleIcon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getSupportActionBar().setTitle(ssb);

        } catch (Exception e) {
        }
    }

    /**
     * Only shows a toast, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Toast.makeText(this, getString(R.string.sync_from_calendar_delay), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Overflow items show their icons only when the menu is appcompat's MenuBuilder; other
        // menu types are inflated without that setting.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }
        getMenuInflater().inflate(R.menu.g, menu);
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every touch is passed to onTouchEvent before normal dispatch, so a swipe is seen even
        // when it starts over a button or the scroll view that would otherwise consume it;
        // onTouchEvent's return value is ignored here.
        onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * X positions in pixels of the last ACTION_DOWN and ACTION_UP, compared on release to detect a
     * horizontal swipe.
     */
    float touchDownX = 0, touchX = 0;

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {

        float dpi = 0;

        // Only the horizontal distance between press and release matters; vertical movement and
        // intermediate moves are ignored.
        switch (touchevent.getAction())
        {
            // When user first touches the screen we get x coordinate
            case MotionEvent.ACTION_DOWN: {
                touchDownX = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                dpi = getResources().getDisplayMetrics().density;
                touchX = touchevent.getX();

                // A swipe must cover 6 times the density plus 200 pixels, for example 212 pixels
                // at density 2. Moving the finger to the right clicks the previous-week button and
                // moving it to the left clicks the next-week button.
                if (touchX - touchDownX >= 6*dpi + 200)
                {
                    // Despite the local variable's name, this looks up the previous-week button.
                    ImageButton nextDateButton = findViewById(R.id.buttonPrevDate);
                    // callOnClick runs the same listener as a real tap, so a swipe also resets the
                    // time fields, clears the grid and starts a load.
                    nextDateButton.callOnClick();
                }

                else if (touchDownX - touchX >= 6*dpi + 200)
                {
                    ImageButton nextDateButton = findViewById(R.id.buttonNextDate);
                    nextDateButton.callOnClick();
                }
                break;
            }
        }

        return super.onTouchEvent(touchevent);
    }

    /**
     * 0 filters the week by eventLocation, 1 shows every calendar event; flipped by the all-events
     * option and not saved anywhere.
     */
    int showAllEvents = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens a fixed web address through ACTION_VIEW, leaving the choice of app to the system.
        if (id == R.id.appointments_action_sync_instructions) {

            String url = "https://youtu.be/7toxNfrIvHk";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

            return true;
        }

        if (id == R.id.appointments_action_help) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(R.string.help_appointments);
            builder.show();
            return true;
        }

        // The operatory options write the "operatory" preference and then call init, which reads
        // it back to rebuild the filter and the title; apply() updates the in-memory preferences
        // at once, so init sees the new value.
        if (id == R.id.action_operatory_all) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putString("operatory", "").apply();
            init();
            return true;
        }

        if (id == R.id.action_operatory_1) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putString("operatory", "1").apply();
            init();
            return true;
        }

        if (id == R.id.action_operatory_2) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putString("operatory", "2").apply();
            init();
            return true;
        }

        if (id == R.id.action_operatory_3) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putString("operatory", "3").apply();
            init();
            return true;
        }

        if (id == R.id.action_operatory_4) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putString("operatory", "4").apply();
            init();
            return true;
        }

        if (id == R.id.action_show_this_week) {
            // Returns to the current week without rebuilding the filter or title.
            showWeek(null);
            return true;
        }

        // Option to show all calendar events or only Folda events
        if (id == R.id.action_show_all_events) {

            String message = "";
            // Toggles between the two filter modes; the toast text is fixed English.
            if (showAllEvents == 0) {
                showAllEvents = 1;
                message = "All calendar events.";
            } else {
                showAllEvents = 0;
                message = "Only Folda events.";
            }

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // init rebuilds selection and selectionArgs, restoring the filter after any earlier
            // clearing by the tasks when the mode goes back to 0.
            init();
            return true;
        }

        if (id == R.id.action_show_list) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Each view option stores a key for the chosen screen, starts that screen and finishes
            // this one.
            pref.edit().putString("appointmentsActivity", "m").apply();
            Intent intent = new Intent(this, AppointmentsMonthActivity.class);
            startActivity(intent);
            this.finish();
            return true;
        }

        // Start activity with separation of every 20 minutes
        if (id == R.id.action_20) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putString("appointmentsActivity", "j").apply();
            Intent intent = new Intent(this, WeekViewActivity.class);
            startActivity(intent);
            this.finish();
            return true;
        }

        // Start activity with separation of every 60 minutes
        if (id == R.id.action_60) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putString("appointmentsActivity", "l").apply();
            Intent intent = new Intent(this, DayViewActivity.class);
            startActivity(intent);
            this.finish();
            return true;
        }

        // Start activity with separation of every 30 minutes
        if (id == R.id.action_30) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Stores this activity's own key, the same "k" as activityKey, and stays on this
            // screen without starting anything.
            pref.edit().putString("appointmentsActivity", "k").apply();
            return true;
        }

        //Display Date Range Dialog
        if (id == R.id.action_delete_multiple_events){

            FragmentManager fm = this.getSupportFragmentManager();
            // Opens the range dialog under the same "dialog" tag the appointment dialogs use.
            DateRangeDialogFragment startDialogFragment = new DateRangeDialogFragment();
            startDialogFragment.show(fm, "dialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Close the activity on the back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key finishes the activity explicitly, and then the default handling also runs
        // through super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts empty but init replaces it before any load runs.
     */
    String selection = "";
    /**
     * Read from the "operatory" preference in init; empty means all operatories.
     */
    String operatoryId = "";
    public int selectedDayIndex = 0;

    /**
     * Opens NewAppointmentDialog with an empty title and notes and the time of the last tapped
     * square. selectedDateMillis is 0 when no square was tapped since showWeek. The view argument
     * is not read, which lets squareClicked pass null.
     */
    public void addAppointmentClick(View v){

        // Load NewAppointmentDialog
        FragmentManager fm = getSupportFragmentManager();
        NewAppointmentDialog addEventDialogFragment =  new NewAppointmentDialog();

        Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("notes", "");
        args.putString("parentActivity", activityKey);
        args.putLong("selectedDateMillis", selectedDateMillis);

        addEventDialogFragment.setArguments(args);
        addEventDialogFragment.show(fm, "dialog");
    }

    /**
     * Builds one appointment button placed by height and top margin inside a day column, shifts it
     * right when it fully overlaps buttons already registered in the same column, and registers it
     * in appointmentSlots. Only buttons placed earlier are compared, so placement order decides
     * which button moves.
     */
    public Button createEventButton(int height, int top, String s, long eventID, int id, String color, int day){

        boolean overlap = false;
        int overlapCount = 0;
        // Each slot's hour field holds its height and minute field its top, so top1 is the
        // existing height and bottom1 the existing top.
        for (DateParts event : appointmentSlots) {
            int top1 = event.hour;
            int bottom1 = event.minute;
         if (day == event.month) {
             // For slots in the same column, these cases raise overlapCount: same top, same
             // bottom, the new button strictly inside, or strictly around an existing one. For
             // example, an existing button at top 100 with height 50 and a new one at top 100 with
             // height 30 share their top, so the count becomes 1.
             if ( top == bottom1 || top + height == top1 + bottom1 || (top > bottom1 && top + height < top1 + bottom1) || (top < bottom1 && top + height > top1 + bottom1)  ) {
                 overlap = true;
                 overlapCount++;
             }else if (top < bottom1 && top + height > bottom1 && top + height < top1 + bottom1) {
                 overlap = true;
             }else if (top > bottom1 && top + height > top1 + bottom1 && top < top1 + bottom1) {
                 overlap = true;
             }
         }
        }

        // Full column width and the computed height in pixels; the top margin places it one pixel
        // below its computed start.
        RelativeLayout.LayoutParams  lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        lParams.setMargins(1, top + 1, 2, 0);

        // saturdayLayout's width serves every column; it is 0 before that layout has been
        // measured, which leaves the shift at 0.
        int columnWidth = saturdayLayout.getWidth() ; // Sat
        // The left margin is count/(count+1) of the column width: a width of 300 with one counted
        // overlap gives 150, with two gives 200.
        if(overlapCount > 0)
        lParams.setMargins((columnWidth * overlapCount) / (overlapCount+1), top + 1, 2, 0);

        Button button = new Button(this);
        button.setLayoutParams(lParams);
        // Parses the decimal string back into an ARGB int; opaque colors are negative numbers
        // here, as String.valueOf of a signed int gives them.
        button.setBackgroundColor(Integer.parseInt(color));

        // Overlapping buttons whose color equals one of eleven listed values get that value's
        // paired shade; any other color is kept.
        if(overlap){
            int calendarColor = Integer.parseInt(color);
            if(calendarColor == Color.parseColor("#A4BDfC")) button.setBackgroundColor(Color.parseColor("#B9Cefd"));
            else if(calendarColor == Color.parseColor("#7AE7BF")) button.setBackgroundColor(Color.parseColor("#6Ad7af"));
            else if(calendarColor == Color.parseColor("#DBADFF")) button.setBackgroundColor(Color.parseColor("#eBbDff"));
            else if(calendarColor == Color.parseColor("#FF887C")) button.setBackgroundColor(Color.parseColor("#FF988c"));
            else if(calendarColor == Color.parseColor("#FBD75B")) button.setBackgroundColor(Color.parseColor("#ebc74b"));
            else if(calendarColor == Color.parseColor("#FFB878")) button.setBackgroundColor(Color.parseColor("#FFc989"));
            else if(calendarColor == Color.parseColor("#46D6DB")) button.setBackgroundColor(Color.parseColor("#56e6cf"));
            else if(calendarColor == Color.parseColor("#E1E1E1")) button.setBackgroundColor(Color.parseColor("#d1d1d1"));
            else if(calendarColor == Color.parseColor("#5484ED")) button.setBackgroundColor(Color.parseColor("#6594fe"));
            else if(calendarColor == Color.parseColor("#51B749")) button.setBackgroundColor(Color.parseColor("#62c860"));
            else if(calendarColor == Color.parseColor("#DC2127")) button.setBackgroundColor(Color.parseColor("#ed4139"));
        }
        button.setText(s);
        button.setTextSize(10);
        button.setPadding(0, -3, 0, 0);
        button.setTextColor(Color.parseColor("#FFFFFF"));
        // clearEventViews later finds the button by this id; ids restart at 1000 with each load,
        // which is why old buttons are removed before a new load places its own.
        button.setId(id);

        // Registered before the caller adds the button to its layout, so later buttons of the same
        // load are compared against it.
        appointmentSlots.add(createSlot(eventID, id, height, top, day));
        button.setOnClickListener(appointmentClickListener);

        return button;
    }

    /**
     * Formats epoch milliseconds with a new SimpleDateFormat in the default locale and time zone
     * on each call; "HH:mm" of an instance beginning at 14:05 gives "14:05".
     */
    public String formatTime(long mms, String format) {

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mms);
        return sdf.format(calendar.getTime());
    }

    /**
     * Reads every patient document under the stored user's patients collection in Firestore, shows
     * a popup menu with one item per name, and starts PatientEventsTask with the chosen name. The
     * Firestore callbacks run on the main thread, so they can build the popup and toasts directly.
     */
    public void queryPatientsClick(final View v){

        // Generate button click animation
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));

        // Set popup menu
        final ArrayList<String> patientNames = new ArrayList<>();

        // Query patients
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // The collection path is "users/", the stored user id and "/patients", read from the
            // source set in fetchSource.
            db.collection("users/" + getStoredUserId() + "/patients")
                    .get(fetchSource)
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            if (queryDocumentSnapshots != null) {
                                for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                    // Each document is mapped onto Patient and only its name is
                                    // kept, in the order the snapshot lists them.
                                    Patient patient = document.toObject(Patient.class);
                                    patientNames.add(patient.name);
                                }

                                // Show popup menu
                                if (patientNames.size() > 0) {

                                    // The popup is anchored to the tapped view; item ids and
                                    // orders both run from 1 to the number of names.
                                    PopupMenu popupMenu = new PopupMenu(MonthViewActivity.this, v);
                                    int counter = 1;
                                    for (String name : patientNames) {
                                        // group - id - order - title
                                        popupMenu.getMenu().add(0, counter, counter, name);
                                        counter++;
                                    }
                                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {

                                            // Gets the title of the clicked item
                                            String patientName = item.getTitle().toString();

                                            // Run async task to query events with <patientName> title
                                            new PatientEventsTask(MonthViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, patientName);
                                            return true;
                                        }
                                    });
                                    popupMenu.show();
                                } else {
                                    // When the collection has no documents, a toast with the empty
                                    // text replaces the menu; a null snapshot does nothing.
                                    Toast.makeText(context, getString(R.string.empty), Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Query failures are shown as a toast unless guest mode is on.
                            if (!isGuestMode()) {
                                Toast.makeText(MonthViewActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } catch (Exception e) {
            // Catches exceptions thrown while setting up the query itself; later failures arrive
            // through the failure listener.
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts a begin and end time of day into a pixel height at the screen density. For example,
     * 9:15 to 10:45 at density 2 gives (1 times 140, minus 35, plus 105) times 2, which is 420
     * pixels.
     */
    public int computeEventHeight(int eventBeginHour, int eventBeginMinute, int eventEndHour, int eventEndMinute){

        // Each hour = 140 dp in the screen, each minute = 70/30 dp (whole dp only)
        float dpi = getResources().getDisplayMetrics().density;

        return Math.round( dpi * (((float)(eventEndHour - eventBeginHour) * (float)70 * 2)  - (float)(eventBeginMinute * 70 * 2 / 60) + (float)(eventEndMinute * 70 * 2 / 60) ));
    }

    /**
     * Handles taps on empty grid squares whose resource ids name a day column and a half hour. It
     * flashes the square, computes that slot's start from the shown week's first day, stores it in
     * selectedDateMillis and opens the new appointment dialog.
     */
    public void squareClicked(final View square){

        square.setBackgroundColor(Color.parseColor("#D8D8D8"));
        // The grey flash is cleared by a main-thread post after 1 ms, that is, on a later pass of
        // the message loop.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                square.setBackgroundColor(0);
            }
        }, 1);

        // Create a new time object
        Calendar tempDate = Calendar.getInstance();
        try {
            // If selectedDate is null this throws; the catch resets to the current week and
            // returns without opening a dialog.
            tempDate.setTimeInMillis(selectedDate.getTimeInMillis());
        }catch(Exception e){
            Toast.makeText(this, "Resetting Calendar...", Toast.LENGTH_LONG).show();
            showWeek(null);
            return;
        }
        // From the week's first day at midnight, each case adds a day offset, hours and minutes;
        // square_third_day_1430_15, for example, gives two days after the week start at 14:30.
        tempDate.set(Calendar.DAY_OF_WEEK, selectedDate.getFirstDayOfWeek());
        tempDate.set(Calendar.HOUR_OF_DAY, 0);
        tempDate.set(Calendar.MINUTE, 0);
        tempDate.set(Calendar.SECOND, 0);
        tempDate.set(Calendar.MILLISECOND, 0);

        DateFormatter df = new DateFormatter();
        // Set time according to view clicked
        switch(square.getId()) {
            // For each day the cases run from 9:30 down to 0:00 and then from 23:30 down to 10:00;
            // first-day cases add no days.
            case R.id.square_first_day_930_10:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_9_930:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_830_9:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_8_830:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_730_8:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_7_730:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_630_7:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_6_630:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_530_6:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_5_530:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_430_5:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_4_430:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_330_4:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_3_330:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_230_3:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_2_230:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_130_2:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_1_130:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_030_1:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_0_030:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            // This square starts at 23:30 on the same day; no case crosses midnight.
            case R.id.square_first_day_2330_24:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_23_2330:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_2230_23:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_22_2230:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_2130_22:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_21_2130:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_2030_21:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_20_2030:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1930_20:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_19_1930:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1830_19:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_18_1830:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1730_18:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_17_1730:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1630_17:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_16_1630:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1530_16:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_15_1530:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1430_15:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_14_1430:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1330_14:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_13_1330:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1230_13:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_12_1230:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1130_12:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_11_1130:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_first_day_1030_11:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_first_day_10_1030:
                tempDate.add(Calendar.DAY_OF_WEEK, 0);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            // Second-day squares add one day; Calendar.add on DAY_OF_WEEK carries into the next
            // month and year like a day-of-month add.
            case R.id.square_second_day_930_10:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_9_930:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_830_9:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_8_830:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_730_8:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_7_730:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_630_7:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_6_630:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_530_6:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_5_530:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_430_5:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_4_430:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_330_4:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_3_330:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_230_3:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_2_230:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_130_2:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_1_130:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_030_1:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_0_030:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_2330_24:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_23_2330:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_2230_23:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_22_2230:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_2130_22:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_21_2130:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_2030_21:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_20_2030:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1930_20:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_19_1930:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1830_19:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_18_1830:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1730_18:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_17_1730:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1630_17:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_16_1630:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1530_16:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_15_1530:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1430_15:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_14_1430:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1330_14:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_13_1330:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1230_13:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_12_1230:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1130_12:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_11_1130:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_second_day_1030_11:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_second_day_10_1030:
                tempDate.add(Calendar.DAY_OF_WEEK, 1);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            // Third-day squares add two days to the week start.
            case R.id.square_third_day_930_10:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_9_930:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_830_9:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_8_830:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_730_8:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_7_730:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_630_7:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_6_630:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_530_6:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_5_530:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_430_5:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_4_430:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_330_4:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_3_330:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_230_3:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_2_230:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_130_2:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_1_130:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_030_1:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_0_030:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_2330_24:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_23_2330:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_2230_23:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_22_2230:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_2130_22:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_21_2130:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_2030_21:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_20_2030:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1930_20:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_19_1930:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1830_19:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_18_1830:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1730_18:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_17_1730:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1630_17:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_16_1630:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1530_16:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_15_1530:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1430_15:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_14_1430:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1330_14:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_13_1330:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1230_13:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_12_1230:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1130_12:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_11_1130:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_third_day_1030_11:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_third_day_10_1030:
                tempDate.add(Calendar.DAY_OF_WEEK, 2);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            // Fourth-day squares add three days to the week start.
            case R.id.square_fourth_day_930_10:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_9_930:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_830_9:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_8_830:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_730_8:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_7_730:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_630_7:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_6_630:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_530_6:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_5_530:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_430_5:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_4_430:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_330_4:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_3_330:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_230_3:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_2_230:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_130_2:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_1_130:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_030_1:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_0_030:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_2330_24:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_23_2330:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_2230_23:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_22_2230:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_2130_22:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_21_2130:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_2030_21:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_20_2030:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1930_20:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_19_1930:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1830_19:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_18_1830:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1730_18:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_17_1730:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1630_17:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_16_1630:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1530_16:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_15_1530:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1430_15:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_14_1430:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1330_14:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_13_1330:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1230_13:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_12_1230:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1130_12:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_11_1130:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fourth_day_1030_11:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fourth_day_10_1030:
                tempDate.add(Calendar.DAY_OF_WEEK, 3);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            // Fifth-day squares add four days to the week start.
            case R.id.square_fifth_day_930_10:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_9_930:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_830_9:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_8_830:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_730_8:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_7_730:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_630_7:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_6_630:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_530_6:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_5_530:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_430_5:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_4_430:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_330_4:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_3_330:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_230_3:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_2_230:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_130_2:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_1_130:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_030_1:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_0_030:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_2330_24:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_23_2330:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_2230_23:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_22_2230:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_2130_22:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_21_2130:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_2030_21:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_20_2030:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1930_20:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_19_1930:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1830_19:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_18_1830:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1730_18:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_17_1730:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1630_17:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_16_1630:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1530_16:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_15_1530:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1430_15:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_14_1430:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1330_14:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_13_1330:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1230_13:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_12_1230:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1130_12:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_11_1130:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_fifth_day_1030_11:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_fifth_day_10_1030:
                tempDate.add(Calendar.DAY_OF_WEEK, 4);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            // Sixth-day squares add five days to the week start.
            case R.id.square_sixth_day_930_10:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_9_930:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_830_9:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_8_830:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_730_8:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_7_730:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_630_7:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_6_630:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_530_6:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_5_530:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_430_5:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_4_430:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_330_4:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_3_330:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_230_3:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_2_230:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_130_2:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_1_130:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_030_1:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_0_030:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_2330_24:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_23_2330:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_2230_23:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_22_2230:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_2130_22:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_21_2130:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_2030_21:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_20_2030:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1930_20:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_19_1930:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1830_19:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_18_1830:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1730_18:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_17_1730:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1630_17:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_16_1630:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1530_16:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_15_1530:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1430_15:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_14_1430:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1330_14:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_13_1330:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1230_13:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_12_1230:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1130_12:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_11_1130:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_sixth_day_1030_11:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_sixth_day_10_1030:
                tempDate.add(Calendar.DAY_OF_WEEK, 5);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            // Seventh-day squares add six days, reaching the last day of the shown week.
            case R.id.square_seventh_day_930_10:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_9_930:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 9);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_830_9:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_8_830:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 8);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_730_8:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_7_730:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 7);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_630_7:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_6_630:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 6);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_530_6:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_5_530:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 5);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_430_5:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_4_430:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 4);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_330_4:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_3_330:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 3);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_230_3:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_2_230:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 2);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_130_2:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_1_130:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 1);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_030_1:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_0_030:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 0);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_2330_24:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_23_2330:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 23);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_2230_23:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_22_2230:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 22);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_2130_22:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_21_2130:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 21);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_2030_21:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_20_2030:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 20);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1930_20:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_19_1930:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 19);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1830_19:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_18_1830:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 18);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1730_18:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_17_1730:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 17);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1630_17:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_16_1630:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 16);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1530_16:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_15_1530:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 15);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1430_15:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_14_1430:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 14);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1330_14:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_13_1330:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 13);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1230_13:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_12_1230:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 12);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1130_12:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_11_1130:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 11);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            case R.id.square_seventh_day_1030_11:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 30);
                break;
            case R.id.square_seventh_day_10_1030:
                tempDate.add(Calendar.DAY_OF_WEEK, 6);
                tempDate.add(Calendar.HOUR_OF_DAY, 10);
                tempDate.add(Calendar.MINUTE, 0);
                break;
            default:
                // Any other view id ends here after the flash, without changing selectedDateMillis
                // or opening a dialog.
                return;
        }

        // Store selected time and open the new appointment dialog
        selectedDateMillis = tempDate.getTimeInMillis();
        // addAppointmentClick reads the field set just above, so the two steps must stay in this
        // order.
        addAppointmentClick(null);
    }

    /**
     * Converts a start time of day into a pixel top margin. For example, 9:15 at density 2 gives 9
     * times 2 times 140 plus 1 plus 2 times 15 times 70 over 30, which is 2520 + 1 + 70 = 2591
     * pixels.
     */
    public int computeEventTop(int eventBeginHour, int eventBeginMinute ){

        // Each hour is 140 dp high and each minute 70/30 dp, plus a 1 px offset
        float dpi = getResources().getDisplayMetrics().density;

        float marginTop = eventBeginHour * dpi * 70 * 2 + 1 + dpi * eventBeginMinute * 70 / 30;
        return Math.round(marginTop);
    }

    /**
     * Starts DeleteEventsTask on the thread pool with the two bounds in epoch milliseconds, start
     * first; it returns at once and the result arrives later as a toast.
     */
    public void deleteEvents(long weekStartMillis, long weekEndMillis){

        // Delete appointments in the given range
        // Asynchronous task
        Long[] timestampArray = new Long[2];
        // The order matters: doInBackground reads index 0 as the start and index 1 as the end.
        timestampArray[0]=weekStartMillis;
        timestampArray[1]=weekEndMillis;
        new DeleteEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timestampArray);
    }

    /**
     * When a Calendar is given, that same object becomes selectedDate and is moved to its week
     * start at midnight, so the caller's instance changes. selectedDateMillis goes back to 0, so
     * an add without a new square tap carries no time.
     */
    public void showWeek(Calendar providedDate) {
        selectedDate = Calendar.getInstance();
        if(providedDate != null)
            selectedDate = providedDate;

        selectedDate.set(Calendar.DAY_OF_WEEK, selectedDate.getFirstDayOfWeek());
        // Reset hour, minutes, seconds and millis
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
        selectedDateMillis = 0L;
        // Set label for current week
        updateDayHeaders(selectedDate.get(Calendar.DAY_OF_MONTH));
        // Clear window
        clearEventViews();
        // Load Appointments from Calendar
        try {
            new LoadEventsTask(MonthViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }catch(Exception e){
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Removes every registered button from whatever parent holds it, then empties both static
     * lists. A button no longer found by id is skipped, but its slot is still dropped. Each load
     * runs after this, so the new ids, which start at 1000 again, do not meet old buttons.
     */
    public void clearEventViews(){

        int eventCount = appointmentSlots.size();
        for (int i = 0; i < eventCount; i++) {
            View view = findViewById( appointmentSlots.get(i).year );
            if (view != null) {
                // The parent is cast to ViewGroup, which holds for buttons added to the day
                // RelativeLayouts.
                ViewGroup dayGroupLayout = (ViewGroup) view.getParent();
                dayGroupLayout.removeView(view);
            }
        }
        appointmentSlots.clear();
        slotMarkers.clear();
    }

    /**
     * Moves selectedDate to the first day of the current week at midnight, using the default
     * locale's first weekday.
     */
    public void resetToToday() {
        selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.DAY_OF_WEEK, selectedDate.getFirstDayOfWeek());

        // Reset hour, minutes, seconds and millis
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Labels the seven headers with consecutive days starting from currentDay in selectedDate's
     * year and month, and writes the week range into dateLabel. The callers pass the week start's
     * own day of month, so dayCal starts on the week's first day.
     */
    public void updateDayHeaders(int currentDay) {

        Calendar dayCal =
                Calendar.getInstance();
        dayCal.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
        dayCal.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
        // A day beyond the month's length rolls into the next month under Calendar's lenient
        // default.
        dayCal.set(Calendar.DAY_OF_MONTH, currentDay );

        // Reset hour, minutes, seconds and millis
        dayCal.set(Calendar.HOUR_OF_DAY, 0);
        dayCal.set(Calendar.MINUTE, 0);
        dayCal.set(Calendar.SECOND, 0);
        dayCal.set(Calendar.MILLISECOND, 0);

        Calendar today = Calendar.getInstance();
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by the Calendar weekday constants 1 to 7, with index 0
        // empty, so DAY_OF_WEEK indexes it directly; getShortMonths is indexed by MONTH from 0.
        String[] dayNames = symbols.getShortWeekdays();
        String[] monthNames = symbols.getShortMonths();

        int startDay = dayCal.get(Calendar.DAY_OF_MONTH);
        String startMonthName = monthNames[dayCal.get(Calendar.MONTH)];

        sundayLabel.setText(dayCal.get(Calendar.DAY_OF_MONTH) + "\n" + dayNames[dayCal.get(Calendar.DAY_OF_WEEK)]);
        // A header is shown bold on grey when its day of month equals today's day of month;
        // otherwise it is reset to plain and transparent, which clears the mark left by a previous
        // week.
        if (dayCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            sundayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            sundayLabel.setBackgroundColor(Color.GRAY);
        } else {
            sundayLabel.setTypeface(Typeface.DEFAULT);
            sundayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // Adding 1 to DAY_OF_WEEK moves one day forward and carries over month and year ends.
        dayCal.add(Calendar.DAY_OF_WEEK, 1);
        mondayLabel.setText(dayCal.get(Calendar.DAY_OF_MONTH) + "\n" + dayNames[dayCal.get(Calendar.DAY_OF_WEEK)]);
        if (dayCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            mondayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            mondayLabel.setBackgroundColor(Color.GRAY);
        } else {
            mondayLabel.setTypeface(Typeface.DEFAULT);
            mondayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        dayCal.add(Calendar.DAY_OF_WEEK, 1);
        tuesdayLabel.setText(dayCal.get(Calendar.DAY_OF_MONTH) + "\n" + dayNames[dayCal.get(Calendar.DAY_OF_WEEK)]);
        if (dayCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            tuesdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            tuesdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            tuesdayLabel.setTypeface(Typeface.DEFAULT);
            tuesdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        dayCal.add(Calendar.DAY_OF_WEEK, 1);
        wednesdayLabel.setText(dayCal.get(Calendar.DAY_OF_MONTH) + "\n" + dayNames[dayCal.get(Calendar.DAY_OF_WEEK)]);
        if (dayCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            wednesdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            wednesdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            wednesdayLabel.setTypeface(Typeface.DEFAULT);
            wednesdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        dayCal.add(Calendar.DAY_OF_WEEK, 1);
        thursdayLabel.setText(dayCal.get(Calendar.DAY_OF_MONTH) + "\n" + dayNames[dayCal.get(Calendar.DAY_OF_WEEK)]);
        if (dayCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            thursdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            thursdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            thursdayLabel.setTypeface(Typeface.DEFAULT);
            thursdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        dayCal.add(Calendar.DAY_OF_WEEK, 1);
        fridayLabel.setText(dayCal.get(Calendar.DAY_OF_MONTH) + "\n" + dayNames[dayCal.get(Calendar.DAY_OF_WEEK)]);
        if (dayCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            fridayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            fridayLabel.setBackgroundColor(Color.GRAY);
        } else {
            fridayLabel.setTypeface(Typeface.DEFAULT);
            fridayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        dayCal.add(Calendar.DAY_OF_WEEK, 1);
        saturdayLabel.setText(dayCal.get(Calendar.DAY_OF_MONTH) + "\n" + dayNames[dayCal.get(Calendar.DAY_OF_WEEK)]);
        if (dayCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            saturdayLabel.setTypeface(Typeface.DEFAULT_BOLD);
            saturdayLabel.setBackgroundColor(Color.GRAY);
        } else {
            saturdayLabel.setTypeface(Typeface.DEFAULT);
            saturdayLabel.setBackgroundColor(Color.TRANSPARENT);
        }

        // dayCal now stands on the seventh header's day, which supplies the end of the range
        // label.
        int endDay = dayCal.get(Calendar.DAY_OF_MONTH);
        String endMonthName = monthNames[dayCal.get(Calendar.MONTH)];

        // The label reads start day, start month, a dash, end day, end month and year, with the
        // year taken from the last day, so a week that crosses a year end shows the later year.
        dateLabel.setText(startDay + " " + startMonthName + " - "
                + endDay + " " + endMonthName + " " + dayCal.get(Calendar.YEAR));
    }
}
