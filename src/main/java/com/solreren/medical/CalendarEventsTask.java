/*
 * Searches the device calendar for event instances whose title matches a given pattern, within a
 * window around now, and lets the user open one for editing. onPreExecute shows a progress dialog.
 * doInBackground queries CalendarContract.Instances and fills parallel lists of event ids and
 * start times, plus one list row per instance. onPostExecute shows either the error or a list
 * dialog, then dismisses the progress dialog. Picking a row re-queries that event by id, finds the
 * instance with the stored start time and passes its fields to EditAppointmentDialog in a Bundle.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri.Builder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CalendarEventsTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Shared projection for the search query and the click-time query. Both read columns by index,
     * so the order of the adds below fixes which index holds which column.
     */
    public static final ArrayList<String> calendarColumns = new ArrayList<>();
    /**
     * The activity is held weakly and is checked for null and isFinishing before onPostExecute
     * shows any dialog.
     */
    private final WeakReference<PatientFolderActivity> activityRef;
    private final ProgressDialog progressDialog;
    private final ArrayAdapter<String> eventAdapter;
    private final Context context;
    /**
     * eventIds, eventBegins and eventAdapter are appended together in one step per row. Index i in
     * each therefore refers to the same instance, and the dialog's which position can index both
     * lists directly.
     */
    private final ArrayList<Long> eventIds = new ArrayList<>();
    private final ArrayList<Long> eventBegins = new ArrayList<>();
    /**
     * Set by either catch in doInBackground and read in onPostExecute, where a non-null value
     * brings up the error dialog and toast.
     */
    private Exception error;
    private String searchTitle = "";
    private String resultText = "";
    private int eventCount = 0;

    public CalendarEventsTask(PatientFolderActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        context = activity;
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialogTheme);
        eventAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
    }

    @Override
    protected Boolean doInBackground(String... searchTitle0) {
        // Becomes true only after the whole cursor pass ends without an exception; onPostExecute
        // shows the result dialog only then.
        Boolean search = false;
        String title = "";
        long dateStart = 0, dateEnd = 0;
        long eventId = 0;
        Long startDate = 0L;
        Cursor instancesCursor = null;
        ContentResolver cr = null;

        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -366); //query 1 year before
            dateStart = cal.getTimeInMillis();
            // The second add of 732 days starts from the already shifted date, so the window runs
            // from 366 days before now to 366 days after now.
            cal.add(Calendar.DAY_OF_YEAR, +366 * 2); //query 1 year after
            dateEnd = cal.getTimeInMillis();

            cr = context.getContentResolver();
            searchTitle = searchTitle0[0];
            String selectionWhere =
                    Events.TITLE + " LIKE ?";
            String[] selectionArgs = new String[]{searchTitle};

            Builder instancesUriBuilder = Instances.CONTENT_URI
                    .buildUpon();
            // The Instances URI takes the window's begin and end in milliseconds as two appended
            // path segments. The provider returns one row per occurrence inside the window, so a
            // repeating event can yield several rows with one EVENT_ID.
            ContentUris.appendId(instancesUriBuilder, dateStart);
            ContentUris.appendId(instancesUriBuilder, dateEnd);

            calendarColumns.add(Instances.EVENT_ID);      //0 EVENT_ID
            calendarColumns.add(Instances.BEGIN);        //1 begin
            calendarColumns.add(Instances.TITLE);         //2 title
            calendarColumns.add(Instances.DESCRIPTION);   // 3 description
            calendarColumns.add(Instances.END);         //4 end
            calendarColumns.add(Instances.EVENT_LOCATION);         //5 eventLocation
            calendarColumns.add(Instances.HAS_ALARM);  //6 hasAlarm
            calendarColumns.add(Instances.CALENDAR_ID);         //7 calendar_id
            calendarColumns.add(Instances.DISPLAY_COLOR);         //8 displayColor
            calendarColumns.add(Instances.EVENT_COLOR_KEY);         //9 eventColor_index

            String[] calendarColumnsArray = calendarColumns.toArray(new String[calendarColumns.size()]);

            // Submit the query and get a Cursor object back.
            instancesCursor = cr.query(instancesUriBuilder.build(), calendarColumnsArray, selectionWhere,
                    selectionArgs, Instances.BEGIN);

            // Rows are sorted by Instances.BEGIN, so list entries appear in start-time order. By
            // the projection, index 0 is EVENT_ID and index 1 is BEGIN.
            try {
                if (instancesCursor != null) {
                    if (instancesCursor.moveToFirst()) {
                        do {
                            eventId = instancesCursor.getLong(0);
                            startDate = instancesCursor.getLong(1);
                            if (startDate != null) {
                                // Each label uses the searched text, not the event's own title. It
                                // is followed by the weekday name, the month abbreviation, day and
                                // year, and the 24-hour time, all taken from the instance start.
                                title = searchTitle + " " + formatDate(startDate, "EEEE") + " " + formatDate(startDate, "MMM dd, yyyy")
                                        + " " + formatDate(startDate, "HH:mm");
                                eventCount++;
                                resultText += title + "\n";
                                eventIds.add(eventId);
                                eventBegins.add(startDate);
                                eventAdapter.add(title);
                            }
                        } while (instancesCursor.moveToNext());
                    }
                    instancesCursor.close();
                }

                if (resultText.equals("")) {
                    resultText = context.getString(R.string.empty);
                }

                search = true;

            } catch (Exception ex) {
                error = ex;
            }

        } catch (Exception ex) {
            error = ex;
        }


        return search;
    }

    /**
     * Creates a new SimpleDateFormat on each call, with the default locale and time zone, and
     * formats the epoch milliseconds with the given pattern. For example, pattern EEEE gives the
     * full weekday name.
     */
    public String formatDate(long dateinMillis, String template) {
        DateFormat dateFormat = new SimpleDateFormat(template);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateinMillis);
        return dateFormat.format(calendar.getTime());
    }

    @Override
    protected void onPostExecute(Boolean search) {
        // The exception text appears in a dialog when the activity is still usable, and in a long
        // toast in either case. search is true only when nothing threw, so this branch and the
        // result dialog below never both run.
        if (error != null) {
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context).setTitle("Error")
                        .setMessage(error.toString())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
            Toast.makeText(context, error.toString(), Toast.LENGTH_LONG)
                    .show();
        }

        if (search && activityRef.get() != null && !activityRef.get().isFinishing()) {
            AlertDialog.Builder eventAlertDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            eventAlertDialog.setCancelable(true);

            Calendar startCalendar = Calendar.getInstance();
            // This label range uses 366 days, the same as the query window.
            startCalendar.add(Calendar.DAY_OF_YEAR, -366); //query 1 year before
            long startQueryTime = startCalendar.getTimeInMillis();
            startCalendar.add(Calendar.DAY_OF_YEAR, +366 * 2); //query 1 year after
            long endQueryTime = startCalendar.getTimeInMillis();

            // With no matches the adapter gets one summary row: the search text, the empty-result
            // string, the window's start and end dates, and the count. The count is 0 here because
            // each counted row also adds an adapter entry.
            if (eventAdapter != null && eventAdapter.getCount() == 0) {
                eventAdapter.add(searchTitle + "\n" + context.getString(R.string.empty) + "\n" + formatDate(startQueryTime, "MMM dd, yyyy")
                        + " - " + formatDate(endQueryTime, "MMM dd, yyyy") + ":\n" + eventCount + " " +
                        context.getString(R.string.records));
            }

            eventAlertDialog.setAdapter(eventAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The empty-result summary row has no id, so clicking it only dismisses the
                    // dialog.
                    if (eventIds != null && eventIds.size() > 0) {

                        // These defaults survive only when the re-query returns no rows. If a row
                        // has a null color key or color, a fallback value replaces it when the
                        // Bundle is filled.
                        String has_alarm = "", description = "", title = "", colorKey = "1",
                                color = String.valueOf(Color.parseColor("#ACACAA"));
                        Long begin = 0L, end = 0L;
                        String selectedId = eventIds.get(which).toString();
                        Cursor instancesCursor = null;
                        ContentResolver cr = context.getContentResolver();
                        String selection = Instances.EVENT_ID + " = ?";

                        String[] selectionArgs = new String[]{selectedId};

                        // Construct the query with the desired date range.
                        Calendar cal = Calendar.getInstance();
                        int thisYear = cal.get(Calendar.YEAR);
                        // The detail query uses a wider window than the search: from January 1 of
                        // the fixed start year to January 1 ten years past the current year.
                        // set(year, month, day) keeps the current time of day.
                        cal.set(2013, 0, 1);
                        long dateStart = cal.getTimeInMillis();

                        cal.set(thisYear + 10, 0, 1);
                        long dateEnd = cal.getTimeInMillis();

                        Builder instancesUriBuilder = Instances.CONTENT_URI
                                .buildUpon();
                        ContentUris.appendId(instancesUriBuilder, dateStart);
                        ContentUris.appendId(instancesUriBuilder, dateEnd);

                        String[] calendarColumnsArray = calendarColumns.toArray(new String[calendarColumns.size()]);

                        // No sort order is given. The loop stops at the chosen instance, or else
                        // keeps the last row returned.
                        instancesCursor = cr.query(instancesUriBuilder.build(), calendarColumnsArray, selection,
                                selectionArgs, null);

                        if (instancesCursor != null) {
                            if (instancesCursor.moveToFirst()) {
                                // begin is compared with the start time stored for the clicked
                                // index, which separates occurrences of a repeating event that
                                // share one EVENT_ID.
                                do {
                                    begin = instancesCursor.getLong(1);
                                    end = instancesCursor.getLong(4);
                                    description = instancesCursor.getString(3);
                                    title = instancesCursor.getString(2);
                                    has_alarm = instancesCursor.getString(6);
                                    colorKey = instancesCursor.getString(9);
                                    color = instancesCursor.getString(8);
                                } while (begin != eventBegins.get(which).longValue() && instancesCursor.moveToNext());
                            }
                            instancesCursor.close();
                        }
                        // Null text columns become empty strings, so the Bundle receives non-null
                        // description, title and has_alarm values.
                        if (description == null) {
                            description = "";
                        }
                        if (title == null) {
                            title = "";
                        }
                        if (has_alarm == null) {
                            has_alarm = "";
                        }
                        // context is the PatientFolderActivity given to the constructor, so the
                        // cast holds. The edit dialog is shown through its support fragment
                        // manager under the tag dialog.
                        FragmentManager fragmentManager = ((PatientFolderActivity) context).getSupportFragmentManager();
                        EditAppointmentDialog appointmentDialog = new EditAppointmentDialog();
                        Bundle fragmentBundle = new Bundle();
                        // The event id is stored as a string, and begin and end as epoch
                        // milliseconds.
                        fragmentBundle.putString("eventID", selectedId);
                        fragmentBundle.putString("description", description);
                        fragmentBundle.putString("title", title);
                        fragmentBundle.putLong("begin", begin);
                        fragmentBundle.putLong("end", end);
                        fragmentBundle.putString("has_alarm", has_alarm);
                        fragmentBundle.putString("parentActivity", "h");

                        if (colorKey != null) {
                            fragmentBundle.putString("colorKey", colorKey);
                        } else {
                            fragmentBundle.putString("colorKey", "1");
                        }
                        if (color != null) {
                            fragmentBundle.putString("color", color);
                        } else {
                            fragmentBundle.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
                        }
                        appointmentDialog.setArguments(fragmentBundle);
                        appointmentDialog.show(fragmentManager, "dialog");
                    }
                    dialog.dismiss();
                }
            });

            eventAlertDialog.show();
        }

        // The progress dialog shown in onPreExecute is dismissed last, on both the error and the
        // result path.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the wait message stays up for the whole
        // query.
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.show();
    }
}
