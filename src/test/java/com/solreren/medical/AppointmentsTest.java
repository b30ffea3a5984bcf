/*
 * Robolectric tests that open each appointments screen through MainActivity's button and check
 * what it shows and stores, using a calendar content provider registered in setUp. Events are
 * inserted directly with event(), at times built by at() relative to the first day of the current
 * week. Patients are written to Firestore under the signed-in user. Each test drives a screen's
 * buttons, menus, dialogs and pickers, then calls TestSupport.idle() so posted work finishes
 * before it asserts on the action bar subtitle, the grid's event buttons, toasts or stored event
 * rows. Loops that add events inside each round remove them again at its end.
 */
package com.solreren.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.providers.calendar.CalendarProvider2;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import model.MissedAppointment;
import model.Patient;
import model.User;

/** The appointments screens on the calendar stand-in, opened as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    /**
     * Indexed together with SLOTS: the first three are the 20-, 30- and 60-minute grids, and the
     * last is the list.
     */
    private static final List<Class<? extends AppCompatActivity>> SCREENS = Arrays.asList(Appointments20Activity.class,
            Appointments30Activity.class, Appointments60Activity.class, AppointmentsListActivity.class);
    /**
     * Minutes per grid square for the screen at the same index in SCREENS.
     */
    private static final int[] SLOTS = {20, 30, 60};
    /**
     * The tests use column i for day i as at() counts days, with 0 being the week's first day.
     */
    private static final int[] COLUMNS = {R.id.relativeLayoutSunday, R.id.relativeLayoutMonDay, R.id.relativeLayoutTueDay,
            R.id.relativeLayoutWedDay, R.id.relativeLayoutThuDay, R.id.relativeLayoutFriDay, R.id.relativeLayoutSatDay};

    private String uid;
    private SharedPreferences prefs;
    /**
     * Firestore id of the patient with a phone, used to check the missed-appointment record.
     */
    private String maria;

    @Before
    public void setUp() {
        // Granted up front, so no permission prompt stands between a screen and its data.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS);
        // Registers the calendar provider on its authority, so the Events and Calendars uris
        // resolve to it.
        Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
        // The screens' load, search and delete tasks run at once; their results post to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The returned user id names the Firestore paths for patients, the user document and
        // missed appointments.
        uid = TestSupport.signIn("clinic@example.org");
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Clinic");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        // The preference below and event() both expect this calendar to have id 1.
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The calendar is preselected in the same text the calendar picker shows for it, so new
        // appointments save without asking.
        prefs.edit().putString("selectedCalendarName", "Clinic(me@example.org) id:1").commit();
        // No second phone: the patient folder leaves an untouched phone null.
        maria = patient("Maria Papa", "210 555-1234", null);
        // The second patient has both phones empty, so calling finds no number; the name also
        // gives the patient search a second entry.
        patient("Nikos Nikou", "", "");
    }

    /** Each week grid shows this week's clinic events in their day and time, and steps weeks. */
    @Test
    public void weekGridsPlaceThisWeeksEventsByDayAndTime() {
        // Visibility depends on location. The three numbered FOLDA events of this week count
        // whatever their letter case, the Home event does not, and the last event lies a week
        // ahead, giving 3 records.
        event("Maria Papa", "FOLDA2", at(0, 2, 9, 20), 40);
        event("Nikos Nikou", "Folda3", at(0, 4, 14, 0), 60);
        event("Eleni", "folda4", at(0, 6, 23, 0), 60);
        event("Lunch", "Home", at(0, 3, 12, 0), 60);
        event("Next", "FOLDA", at(1, 1, 10, 0), 30);
        // The same checks run on the three grids, with the square size taken from SLOTS.
        for (int g = 0; g < SLOTS.length; g++) {
            AppCompatActivity grid = open(SCREENS.get(g));
            assertEquals("3 records", subtitle(grid));
            // Day 2 from 9:20 for 40 minutes: on the 60-minute grid the button starts 20/60 into
            // the 9:00 square.
            assertPlaced(grid, 2, "Maria Papa\n09:20 - 10:00", 9 * 60 + 20, 40, SLOTS[g]);
            assertPlaced(grid, 4, "Nikos Nikou\n14:00 - 15:00", 14 * 60, 60, SLOTS[g]);
            // The event running past midnight stops at the bottom of its day.
            assertPlaced(grid, 6, "Eleni\n23:00 - 00:00", 23 * 60, 59, SLOTS[g]);
            // One week ahead, only the event on day 1 shows.
            grid.findViewById(R.id.buttonNextDate).performClick();
            TestSupport.idle();
            assertEquals("1 records", subtitle(grid));
            assertEquals(1, eventButtons(grid, 1).size());
            grid.findViewById(R.id.buttonPrevDate).performClick();
            // Two steps back lands a week before this one, which has no events.
            grid.findViewById(R.id.buttonPrevDate).performClick();
            TestSupport.idle();
            assertEquals("0 records", subtitle(grid));
            // The show-this-week menu returns to the current week from any other week.
            menu(grid, R.id.action_show_this_week);
            assertEquals("3 records", subtitle(grid));
        }
    }

    /** An event running in from the evening before the shown week sits at the top of the week's first day. */
    @Test
    public void eventFromTheDayBeforeTheWeekSitsOnItsFirstDay() {
        // Starts at 22:00 on the day before the week and lasts 240 minutes, until 02:00 on day 0.
        event("Late", "FOLDA", at(0, -1, 22, 0), 240);
        for (int g = 0; g < SLOTS.length; g++) {
            AppCompatActivity grid = open(SCREENS.get(g));
            // Only the 120 minutes that fall inside day 0 are drawn, starting at the top of the
            // column.
            assertPlaced(grid, 0, "Late\n22:00 - 02:00", 0, 120, SLOTS[g]);
        }
    }

    /** A tapped square opens a new appointment of the grid's slot length; Done stores it and the grid shows it. */
    @Test
    public void newAppointmentAtATappedSquareIsStoredAndShown() {
        // For each grid: the id of the square tapped on day 2, and the start and end it should
        // prefill, one slot apart.
        String[][] expected = {{"square_third_day_920_940", "9:20", "9:40"}, {"square_third_day_930_10", "9:30", "10:00"},
                {"square_third_day_9_10", "9:00", "10:00"}};
        for (int g = 0; g < SLOTS.length; g++) {
            AppCompatActivity grid = open(SCREENS.get(g));
            // On the last grid the appointment goes to the operatory chosen in the menu.
            if (g == 2) menu(grid, R.id.action_operatory_2);
            // Square ids are looked up by resource name through getIdentifier.
            grid.findViewById(grid.getResources().getIdentifier(expected[g][0], "id", grid.getPackageName())).performClick();
            TestSupport.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(expected[g][1], text(dialog, R.id.txt_new_appointment_select_start_time));
            assertEquals(expected[g][2], text(dialog, R.id.txt_new_appointment_select_end_time));
            // Picking a patient's phone among the suggestions puts the patient's name in.
            pickSuggestion(dialog.findViewById(R.id.txt_new_appointment_patient), "210 555-1234");
            assertEquals("Maria Papa", text(dialog, R.id.txt_new_appointment_patient));
            ((TextView) dialog.findViewById(R.id.txt_new_appointment_notes)).setText("Cleaning");
            // The microphone starts speech recognition; speak answers it, and the words end up
            // after the notes in the stored description.
            dialog.findViewById(R.id.new_appointment_mic).performClick();
            speak(grid, "upper left");
            // Both additions count from the start, not from the prefilled end, so the stored end
            // is start + 40 minutes on every grid.
            dialog.findViewById(R.id.btn_add_30_min).performClick();
            dialog.findViewById(R.id.btn_add_10_min).performClick();
            ((Spinner) dialog.findViewById(R.id.event_colors_spinner)).setSelection(3);
            TestSupport.idle();
            dialog.findViewById(R.id.btn_new_appointment_done).performClick();
            TestSupport.idle();

            assertEquals(grid.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
            // The expected start is the tapped square: 9:20, 9:30 or 9:00 on day 2 of this week.
            long start = at(0, 2, 9, SLOTS[g] == 60 ? 0 : SLOTS[g] == 20 ? 20 : 30).getTimeInMillis();
            ContentValues row = row(Events.CONTENT_URI, Events.TITLE + " = ?", "Maria Papa");
            // The seconds come from the clock at the save.
            assertEquals(start / 60000, row.getAsLong(Events.DTSTART) / 60000);
            assertEquals(start / 60000 + 40, row.getAsLong(Events.DTEND) / 60000);
            // With no operatory chosen the location is plain FOLDA; the menu choice on the last
            // grid gives FOLDA2.
            assertEquals(g == 2 ? "FOLDA2" : "FOLDA", row.getAsString(Events.EVENT_LOCATION));
            assertEquals("Cleaning upper left", row.getAsString(Events.DESCRIPTION));
            // The colour at spinner position 3 is saved as the event's EVENT_COLOR.
            assertEquals(Color.parseColor("#FF887C"), (int) row.getAsInteger(Events.EVENT_COLOR));
            assertEquals("1 records", subtitle(grid));
            assertEquals(1, eventButtons(grid, 2).size());
            // Removing the event lets row() find only the next grid's new row by title, and keeps
            // that grid's count at one.
            delete(row.getAsLong(Events._ID));
        }
    }

    /** A new appointment's calendar choice: with none chosen (or none there) nothing is stored until one is picked. */
    @Test
    public void newAppointmentAsksForACalendarFirst() {
        // Without this preference no calendar is selected.
        prefs.edit().remove("selectedCalendarName").commit();
        AppCompatActivity list = open(AppointmentsListActivity.class);
        Dialog dialog = tap(list, R.string.new_appointment);
        ((TextView) dialog.findViewById(R.id.txt_new_appointment_patient)).setText("Maria Papa");
        setTime(dialog, R.id.txt_new_appointment_select_start_time, 11, 0);
        dialog.findViewById(R.id.btn_new_appointment_done).performClick();
        TestSupport.idle();
        // Nothing is stored; instead Done opens a picker listing the calendars.
        assertNull(row(Events.CONTENT_URI, null));
        Dialog picker = ShadowDialog.getLatestDialog();
        RadioGroup calendars = picker.findViewById(R.id.select_date_perio_radiogroup);
        assertEquals("Clinic(me@example.org) id:1", ((TextView) calendars.getChildAt(0)).getText().toString());
        // Picking a calendar saves the same text into the preference, and a second Done then
        // stores the event.
        calendars.getChildAt(0).performClick();
        TestSupport.idle();
        assertEquals("Clinic(me@example.org) id:1", prefs.getString("selectedCalendarName", ""));
        dialog.findViewById(R.id.btn_new_appointment_done).performClick();
        TestSupport.idle();
        assertEquals("Maria Papa", row(Events.CONTENT_URI, null).getAsString(Events.TITLE));

        // Once calendar 1 is deleted, the saved preference no longer matches any calendar, so Done
        // only shows a toast.
        RuntimeEnvironment.getApplication().getContentResolver()
                .delete(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, 1), null, null);
        dialog = tap(list, R.string.new_appointment);
        ((TextView) dialog.findViewById(R.id.txt_new_appointment_patient)).setText("Maria Papa");
        setTime(dialog, R.id.txt_new_appointment_select_start_time, 11, 0);
        dialog.findViewById(R.id.btn_new_appointment_done).performClick();
        assertEquals(list.getString(R.string.calendar_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** An end time before the start falls back to one hour after it, and the label shows what is saved. */
    @Test
    public void newAppointmentEndBeforeStartShowsTheSavedEnd() {
        AppCompatActivity list = open(AppointmentsListActivity.class);
        Dialog dialog = tap(list, R.string.new_appointment);
        ((TextView) dialog.findViewById(R.id.txt_new_appointment_patient)).setText("Maria Papa");
        setTime(dialog, R.id.txt_new_appointment_select_start_time, 11, 0);
        // First a valid end, then one before the 11:00 start.
        setTime(dialog, R.id.txt_new_appointment_select_end_time, 13, 30);
        setTime(dialog, R.id.txt_new_appointment_select_end_time, 10, 0);
        assertEquals(list.getString(R.string.wrong_end_time), ShadowToast.getTextOfLatestToast());
        // The rejected end falls back to start plus one hour, 11:00 + 60 = 12:00, not to the
        // earlier 13:30.
        assertEquals("12:00", text(dialog, R.id.txt_new_appointment_select_end_time));
        dialog.findViewById(R.id.btn_new_appointment_done).performClick();
        TestSupport.idle();
        ContentValues row = row(Events.CONTENT_URI, Events.TITLE + " = ?", "Maria Papa");
        // The stored duration matches the label: 60 minutes.
        assertEquals(60, (row.getAsLong(Events.DTEND) - row.getAsLong(Events.DTSTART)) / 60000);
    }

    /** A tapped appointment is changed and saved (keeping its operatory), then deleted, on every screen. */
    @Test
    public void editAppointmentSavesAndDeletesOnEveryScreen() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            // Set on next week's day 2 at 9:00; tapEvent moves a grid forward a week when this
            // week has no event button.
            long id = event("Maria", "FOLDA2", at(1, 2, 9, 0), 30);
            AppCompatActivity activity = open(screen);
            Dialog dialog = tapEvent(activity);
            assertEquals("Maria", text(dialog, R.id.txt_edit_appointment_patient));
            // Choosing a phone suggestion renames the event to the patient's full name.
            pickSuggestion(dialog.findViewById(R.id.txt_edit_appointment_patient), "210 555-1234");
            assertEquals("09:00", text(dialog, R.id.txt_edit_appointment_select_start_time));
            ((TextView) dialog.findViewById(R.id.txt_edit_appointment_notes)).setText("Filling");
            // +20 counts from the start, so the 30-minute event becomes 20 minutes long.
            dialog.findViewById(R.id.btn_add_20_min).performClick();
            dialog.findViewById(R.id.btn_edit_appointment_done).performClick();
            TestSupport.idle();

            ContentValues row = row(ContentUris.withAppendedId(Events.CONTENT_URI, id), null);
            assertEquals("Maria Papa", row.getAsString(Events.TITLE));
            assertEquals("Filling", row.getAsString(Events.DESCRIPTION));
            // A 1000 ms tolerance allows for the seconds taken from the clock.
            assertEquals(20 * 60000, row.getAsLong(Events.DTEND) - row.getAsLong(Events.DTSTART), 1000);
            assertEquals("FOLDA2", row.getAsString(Events.EVENT_LOCATION));
            // The screen shows the change: "09:00 - 09:20\nFilling" on a grid, "09:00 until 09:20\nMaria Papa\nFilling" in the list.
            assertTrue(screenText(activity).matches("(?s).*09:00 (-|until) 09:20\n(Maria Papa\n)?Filling.*"));

            dialog = tapEvent(activity);
            dialog.findViewById(R.id.btnEditAppointmentDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            // The delete takes effect only after the confirmation; afterwards the row is gone and
            // the screen shows no records.
            assertNull(row(ContentUris.withAppendedId(Events.CONTENT_URI, id), null));
            assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
            assertEquals("0 records", subtitle(activity));
        }
    }

    /** From an appointment, mark it missed, call the patient, send the reminder and open the folder. */
    @Test
    public void editAppointmentReachesThePatient() {
        User user = new User();
        user.id = uid;
        // The reminder is built from the first template followed by the appointment date, as the
        // send list check below shows.
        user.smsMessage = "*template1*See you on*template2*Bye*template3*Later";
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        event("Maria Papa", "FOLDA", at(0, 3, 10, 0), 30);
        // The 60-minute grid shows this week, with the event on day 3 at 10:00.
        AppCompatActivity grid = open(Appointments60Activity.class);
        Dialog dialog = tapEvent(grid);
        DateFormatter dates = new DateFormatter();

        // Marking as missed asks for confirmation, then writes one record holding the patient id
        // and the formatted start.
        dialog.findViewById(R.id.btnEditAppointmentMissed).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        QuerySnapshot missed = query("users/" + uid + "/missedappointments");
        assertEquals(1, missed.size());
        MissedAppointment stored = missed.iterator().next().toObject(MissedAppointment.class);
        assertEquals(maria, stored.patientid);
        assertEquals(dates.formatDefaultDate(at(0, 3, 10, 0).getTimeInMillis()), stored.details);
        // After marking, the button is disabled.
        assertFalse(dialog.findViewById(R.id.btnEditAppointmentMissed).isEnabled());

        dialog.findViewById(R.id.btn_call_patient).performClick();
        TestSupport.idle();
        AlertDialog phones = ShadowAlertDialog.getLatestAlertDialog();
        // setUp left the second phone null, so only one number is offered.
        assertEquals(1, phones.getListView().getAdapter().getCount());
        shadowOf(phones).clickOnItem(0);
        Intent call = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call uri keeps only the digits; the space and the dash are dropped.
        assertEquals(Uri.parse("tel:2105551234"), call.getData());

        dialog.findViewById(R.id.btn_send_sms_reminder).performClick();
        TestSupport.idle();
        Dialog send = ShadowDialog.getLatestDialog();
        assertEquals(grid.getString(R.string.reminder_message_send_appointment), text(send, R.id.send_message_title));
        // The first row of the send list carries the recipient and message text in MessageItem
        // fields.
        MessageItem item = (MessageItem) ((ListView) send.findViewById(R.id.send_message_list)).getAdapter().getItem(0);
        assertEquals("210 555-1234", item.recipient);
        assertEquals("See you on " + dates.formatDefaultDate(at(0, 3, 10, 0).getTimeInMillis()), item.type);

        dialog.findViewById(R.id.btn_open_patient).performClick();
        Intent folder = shadowOf(grid).getNextStartedActivity();
        assertEquals(PatientFolderActivity.class.getName(), folder.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so the folder is built from
        // that intent here.
        PatientFolderActivity opened = Robolectric.buildActivity(PatientFolderActivity.class, folder).setup().get();
        TestSupport.idle();
        assertEquals("Maria Papa", opened.getTitle().toString());

        // A patient without a phone gets a message instead of a call.
        ((TextView) dialog.findViewById(R.id.txt_edit_appointment_patient)).setText("Nikos Nikou");
        dialog.findViewById(R.id.btn_call_patient).performClick();
        TestSupport.idle();
        // The not-found message appears in a snackbar on the grid, starting with the name typed in
        // the dialog.
        assertEquals("Nikos Nikou " + grid.getString(R.string.not_found_phone),
                ((TextView) grid.findViewById(R.id.snackbar_text)).getText().toString());
    }

    /** The search button lists the patients, a name lists its appointments, a line opens one. */
    @Test
    public void patientsAppointmentsAreSearchedOnEveryScreen() {
        // Two appointments for the first patient in weeks 1 and 2, and one for the second patient.
        event("Maria Papa", "FOLDA", at(1, 2, 9, 0), 30);
        event("Maria Papa", "FOLDA1", at(2, 3, 11, 0), 30);
        event("Nikos Nikou", "FOLDA", at(1, 2, 10, 0), 30);
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            tap(activity, R.string.patient_appointments);
            PopupMenu patients = ShadowPopupMenu.getLatestPopupMenu();
            // One menu entry per patient with appointments; m picks the first patient's entry
            // without assuming an order.
            assertEquals(2, patients.getMenu().size());
            int m = "Maria Papa".equals(patients.getMenu().getItem(0).getTitle().toString()) ? 0 : 1;
            shadowOf(patients).getOnMenuItemClickListener().onMenuItemClick(patients.getMenu().getItem(m));
            TestSupport.idle();
            AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
            // Both of that patient's appointments are listed, the later one second, ending with
            // its 11:00 start.
            assertEquals(2, found.getListView().getAdapter().getCount());
            assertTrue(found.getListView().getAdapter().getItem(1).toString().endsWith("11:00"));
            // Tapping the second line opens the edit dialog for that appointment.
            shadowOf(found).clickOnItem(1);
            TestSupport.idle();
            Dialog edit = ShadowDialog.getLatestDialog();
            assertEquals("Maria Papa", text(edit, R.id.txt_edit_appointment_patient));
            assertEquals("11:00", text(edit, R.id.txt_edit_appointment_select_start_time));
        }
    }

    /** The appointments of a date range are deleted, whole days at both ends, and the screen reloads. */
    @Test
    public void appointmentsOfADateRangeAreDeletedOnEveryScreen() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            // Around the range: 23:00 on day 0 of next week just before it, 8:00 on day 4 just
            // after it, and a Home event inside it.
            long before = event("Before", "FOLDA", at(1, 0, 23, 0), 30);
            event("First", "FOLDA", at(1, 1, 8, 0), 30);
            event("Last", "FOLDA", at(1, 3, 22, 0), 30);
            long after = event("After", "FOLDA", at(1, 4, 8, 0), 30);
            long home = event("Home", "Home", at(1, 2, 8, 0), 30);
            AppCompatActivity activity = open(screen);
            // The grids open on this week; the list has no such button.
            if (activity.findViewById(R.id.buttonNextDate) != null) {
                activity.findViewById(R.id.buttonNextDate).performClick();
                TestSupport.idle();
            }
            // Next week holds four counted events; the Home event is not counted.
            assertEquals("4 records", subtitle(activity));
            menu(activity, R.id.action_delete_multiple_events);
            Dialog range = ShadowDialog.getLatestDialog();
            // Whole days at both ends: the event at 8:00 on day 1 and the one at 22:00 on day 3
            // are deleted, while 23:00 on day 0 survives.
            pickDate(range, R.id.txt_date_from, at(1, 1, 0, 0));
            pickDate(range, R.id.txt_date_to, at(1, 3, 0, 0));
            range.findViewById(R.id.btn_select_range_done).performClick();
            TestSupport.idle();
            // Two are deleted; the Home event inside the range stays, as the rows checked below
            // show.
            assertEquals(activity.getString(R.string.deleted_appointments) + ": 2", ShadowToast.getTextOfLatestToast());
            assertEquals("2 records", subtitle(activity));
            Cursor left = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
                    new String[]{Events._ID}, null, null, Events._ID);
            // Ordered by _ID, the survivors are the three ids saved above, in insertion order.
            assertEquals(3, left.getCount());
            left.moveToFirst();
            assertEquals(before, left.getLong(0));
            left.moveToNext();
            assertEquals(after, left.getLong(0));
            left.moveToNext();
            assertEquals(home, left.getLong(0));
            left.close();
            // Cleared so the next screen starts from the same five events.
            for (long id : new long[]{before, after, home}) delete(id);
        }
    }

    /** Operatory filter, all events, help, sync link and the view switch, on every screen. */
    @Test
    public void menusFilterByOperatoryAndSwitchViews() {
        // The same four events this week and next: case variants of FOLDA2 count as operatory 2,
        // and Home counts only when all events are shown.
        for (int week = 0; week < 2; week++) {
            event("One", "FOLDA1", at(week, 3, 10, 0), 30);
            event("Two", "folda2", at(week, 3, 11, 0), 30);
            event("Two too", "Folda2", at(week, 3, 12, 0), 30);
            event("Lunch", "Home", at(week, 3, 13, 0), 30);
        }
        for (int s = 0; s < SCREENS.size(); s++) {
            AppCompatActivity activity = open(SCREENS.get(s));
            // On the list, each choice is followed by the next-week range, so the count covers one
            // week as on a grid.
            boolean list = activity instanceof AppointmentsListActivity;
            menu(activity, R.id.action_operatory_2);
            assertEquals("Operatory 2", activity.getSupportActionBar().getTitle().toString());
            // The choice is also saved as the "operatory" preference.
            assertEquals("2", prefs.getString("operatory", ""));
            if (list) menu(activity, R.id.action_show_next_week);
            assertEquals("2 records", subtitle(activity));
            menu(activity, R.id.action_operatory_all);
            if (list) menu(activity, R.id.action_show_next_week);
            // All operatories gives three per week, still without Home.
            assertEquals("3 records", subtitle(activity));
            menu(activity, R.id.action_show_all_events);
            assertEquals("All calendar events.", ShadowToast.getTextOfLatestToast());
            if (list) menu(activity, R.id.action_show_next_week);
            // Show-all includes the Home event, giving four.
            assertEquals("4 records", subtitle(activity));

            menu(activity, R.id.appointments_action_help);
            assertEquals(activity.getString(R.string.help_appointments),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            menu(activity, R.id.appointments_action_sync_instructions);
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://youtu.be/7toxNfrIvHk", link.getDataString());

            // Each screen switches to the next one in SCREENS, wrapping from the list back to the
            // 20-minute grid. The choice is saved, the new screen is started and the old one
            // finishes.
            Class<? extends AppCompatActivity> next = SCREENS.get((s + 1) % SCREENS.size());
            int[] actions = {R.id.action_20, R.id.action_30, R.id.action_60, R.id.action_show_list};
            menu(activity, actions[(s + 1) % SCREENS.size()]);
            assertEquals(next.getSimpleName(), prefs.getString("appointmentsActivity", ""));
            assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    /** The list shows the upcoming events and the menu narrows them to today, tomorrow, ... the rest of the year. */
    @Test
    public void listScreenShowsUpcomingEventsByRange() {
        Calendar today = Calendar.getInstance();
        // Days since the week's first day, 0 to 6 in any locale. Example: Monday-first on a
        // Thursday gives (5 - 2 + 7) % 7 = 3.
        int weekDay = (today.get(Calendar.DAY_OF_WEEK) - today.getFirstDayOfWeek() + 7) % 7;
        // Days left after today: on the 28th of a 30-day month monthLeft is 2, so offset monthLeft
        // is the month's last day.
        int monthLeft = today.getActualMaximum(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH);
        int yearLeft = today.getActualMaximum(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
        // Days from today of each event (Ei at 00:0i): the first and last days of each range and their neighbours.
        int[] days = {-1, 0, 1, 6 - weekDay, 7 - weekDay, 13 - weekDay, 14 - weekDay, monthLeft, monthLeft + 1, yearLeft, yearLeft + 1};
        List<Integer> byTime = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            // Event i starts at minute i of day days[i] from today; adding weekDay converts the
            // offset to at()'s count from the week's start.
            event("E" + i, "FOLDA", at(0, weekDay + days[i], 0, i), 30);
            byTime.add(i);
        }
        // Expected list order: by day, then by index, which on the same day is also start-time
        // order.
        byTime.sort((a, b) -> days[a] != days[b] ? days[a] - days[b] : a - b);
        AppointmentsListActivity list = (AppointmentsListActivity) open(AppointmentsListActivity.class);
        // At first: what is still to come, from now on.
        assertFalse(titles(list).contains("E0,"));
        assertTrue(titles(list).contains("E2,") && titles(list).contains("E10,"));
        int[] ranges = {R.id.action_show_today, R.id.action_show_tomorrow, R.id.action_show_week, R.id.action_show_next_week,
                R.id.action_show_month, R.id.action_show_year};
        // Day offsets from today as [start, end) per range. This week and next week follow the
        // calendar week; month and year run from today to their last day.
        int[][] ends = {{0, 1}, {1, 2}, {-weekDay, 7 - weekDay}, {7 - weekDay, 14 - weekDay}, {0, monthLeft + 1}, {0, yearLeft + 1}};
        for (int r = 0; r < ranges.length; r++) {
            menu(list, ranges[r]);
            StringBuilder expected = new StringBuilder();
            int count = 0;
            for (int i : byTime) {
                // Days outside [start, end) are left out, and expected keeps the byTime order.
                if (days[i] >= ends[r][0] && days[i] < ends[r][1]) {
                    expected.append("E").append(i).append(",");
                    count++;
                }
            }
            assertEquals("range " + r, count + " records", subtitle(list));
            assertEquals("range " + r, expected.toString(), titles(list));
        }
        ListView rows = list.findViewById(R.id.appointments_list);
        // After the year range the first row is E1, with its times shown above the title.
        assertTrue(screenText(rows.getAdapter().getView(0, null, rows)).contains("00:01 until 00:31\nE1"));
    }

    /** The patient folder lists the patient's appointments, and one opens for editing. */
    @Test
    public void patientFolderListsThePatientsAppointments() {
        event("Maria Papa", "FOLDA", at(1, 2, 9, 0), 30);
        event("Nikos Nikou", "FOLDA", at(1, 2, 10, 0), 30);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientFolderActivity.class).putExtra("pid", maria);
        PatientFolderActivity folder = Robolectric.buildActivity(PatientFolderActivity.class, intent).setup().get();
        TestSupport.idle();
        menu(folder, R.id.action_folder_appointments);
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, found.getListView().getAdapter().getCount());
        shadowOf(found).clickOnItem(0);
        TestSupport.idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.txt_edit_appointment_notes)).setText("Check-up");
        edit.findViewById(R.id.btn_edit_appointment_done).performClick();
        TestSupport.idle();
        assertEquals("Check-up", row(Events.CONTENT_URI, Events.TITLE + " = ?", "Maria Papa").getAsString(Events.DESCRIPTION));
        assertFalse(folder.isFinishing());
    }

    // ---- helpers ----

    /** Sets the screen choice, taps MainActivity's appointments button and builds the screen it starts. */
    private AppCompatActivity open(Class<? extends AppCompatActivity> screen) {
        // MainActivity starts whichever screen this preference names by simple class name, which
        // the intent check below confirms.
        prefs.edit().putString("appointmentsActivity", screen.getSimpleName()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        // The appointments button is found by its label text.
        main.getWindow().getDecorView().findViewsWithText(buttons, main.getString(R.string.main_label_appointments),
                View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** Day {@code day} (0 = first day of the week) of the week {@code weeks} from this one, at h:m. */
    private static Calendar at(int weeks, int day, int h, int m) {
        // Example: with a Monday-first week, at(1, 2, 9, 0) is next week's Wednesday at 9:00.
        Calendar c = Calendar.getInstance();
        // Moves to the first day of the current week; add then steps whole days from there.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        c.add(Calendar.DATE, weeks * 7 + day);
        // Keeps the date reached above and sets the time of day, with zero seconds.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), h, m, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static long event(String title, String location, Calendar start, int minutes) {
        ContentValues values = new ContentValues();
        // Every test event goes into calendar 1, the one created in setUp.
        values.put(Events.CALENDAR_ID, 1);
        values.put(Events.TITLE, title);
        values.put(Events.EVENT_LOCATION, location);
        values.put(Events.DTSTART, start.getTimeInMillis());
        // minutes * 60000L is a long product, so long durations cannot overflow int.
        values.put(Events.DTEND, start.getTimeInMillis() + minutes * 60000L);
        values.put(Events.EVENT_TIMEZONE, start.getTimeZone().getID());
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, values));
    }

    /** The first row of a calendar query, or null. */
    private static ContentValues row(Uri uri, String selection, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null)) {
            if (!c.moveToFirst()) return null;
            ContentValues values = new ContentValues();
            // Copies every column of the first row, keyed by column name.
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    private static void delete(long id) {
        RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
    }

    private String patient(String name, String phone1, String phone2) {
        // document() with no id has Firestore generate one, which is also stored in the patient's
        // id field.
        DocumentReference ref = FirebaseFirestore.getInstance().collection("users/" + uid + "/patients").document();
        Patient p = new Patient();
        p.id = ref.getId();
        p.name = name;
        p.phone1 = phone1;
        p.phone2 = phone2;
        ref.set(p);
        // Waits for the write, so screens opened later can read the patient.
        TestSupport.idle();
        return p.id;
    }

    private static QuerySnapshot query(String path) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(path).get();
        TestSupport.idle();
        // Read after idle; Task.getResult throws if the task has not completed by then.
        return task.getResult();
    }

    private static void menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        TestSupport.idle();
    }

    private static String subtitle(AppCompatActivity activity) {
        // String.valueOf turns a missing subtitle into "null" instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<Button> eventButtons(Activity grid, int day) {
        // A column's Button children are the event buttons; its first child is the group of time
        // squares.
        ViewGroup column = grid.findViewById(COLUMNS[day]);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) instanceof Button) buttons.add((Button) column.getChildAt(i));
        }
        return buttons;
    }

    /** The day's only event sits over the squares of its time: its top at the start, its height its length. */
    private static void assertPlaced(Activity grid, int day, String text, int start, int minutes, int slot) {
        List<Button> buttons = eventButtons(grid, day);
        assertEquals(1, buttons.size());
        Button button = buttons.get(0);
        assertEquals(text, button.getText().toString());
        ViewGroup squares = (ViewGroup) ((ViewGroup) grid.findViewById(COLUMNS[day])).getChildAt(0);
        // The square index is the start minute divided by the slot: 9:20 on a 20-minute grid is
        // 560 / 20 = square 28.
        View square = squares.getChildAt(start / slot);
        float perMinute = square.getHeight() / (float) slot;
        // The offset inside the square, e.g. 560 % 60 = 20 minutes on a 60-minute grid, is a third
        // of its height; 3 px tolerance.
        assertEquals(square.getTop() + (start % slot) * perMinute, button.getTop(), 3);
        // Height grows with duration at the same pixels per minute as the square.
        assertEquals(minutes * perMinute, button.getHeight(), 3);
    }

    /** Taps the first appointment: a grid's event button on the shown week, or the list's first row. */
    private static Dialog tapEvent(AppCompatActivity activity) {
        if (activity instanceof AppointmentsListActivity) {
            shadowOf((ListView) activity.findViewById(R.id.appointments_list)).performItemClick(0);
        } else {
            if (eventButtonsAll(activity).isEmpty()) {
                activity.findViewById(R.id.buttonNextDate).performClick();
                TestSupport.idle();
            }
            eventButtonsAll(activity).get(0).performClick();
        }
        TestSupport.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<Button> eventButtonsAll(Activity grid) {
        List<Button> all = new ArrayList<>();
        for (int day = 0; day < 7; day++) all.addAll(eventButtons(grid, day));
        return all;
    }

    private static void pickSuggestion(AutoCompleteTextView input, String suggestion) {
        // Lets the suggestion adapter load before it is read.
        TestSupport.idle();
        ListAdapter adapter = input.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (suggestion.equals(adapter.getItem(i))) {
                input.setText(suggestion);
                // Parent and view are null, so the listener has to work from the position alone;
                // no match fails the test below.
                input.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("no suggestion " + suggestion);
    }

    /** Answers the speech request the screen started with the given words. */
    private static void speak(Activity activity, String words) {
        // Takes the latest activity started for a result, which must be the speech request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
        // Delivered as an OK result whose only recognition result is the given words.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        TestSupport.idle();
    }

    private static void setTime(Dialog dialog, int field, int hour, int minute) {
        // Clicking the field opens a time picker; updateTime and OK then deliver the time as a
        // user would.
        dialog.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void pickDate(Dialog dialog, int field, Calendar date) {
        dialog.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and DatePickerDialog both use zero-based months, so the month passes straight
        // through.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Taps the screen's button described so (search, add) and returns the dialog it shows. */
    private static Dialog tap(Activity activity, int description) {
        // If no view matches, findByDescription returns null, performClick throws
        // NullPointerException and the test fails.
        findByDescription(activity.getWindow().getDecorView(), activity.getString(description)).performClick();
        TestSupport.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search by content description; the first match in child order wins.
     */
    private static View findByDescription(View view, String description) {
        if (description.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All texts on the screen (or under a view), one per line. */
    private static String screenText(Object where) {
        View view = where instanceof Activity ? ((Activity) where).getWindow().getDecorView() : (View) where;
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // For the list, each adapter row is built and collected as well as the view tree.
        if (where instanceof AppointmentsListActivity) {
            ListView rows = ((Activity) where).findViewById(R.id.appointments_list);
            for (int i = 0; i < rows.getAdapter().getCount(); i++) collect(rows.getAdapter().getView(i, null, rows), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Subclasses such as Button and EditText count as TextViews; each text is followed by a
        // newline.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The titles the list screen shows, in order: "E1,E2,". */
    private static String titles(AppointmentsListActivity list) {
        ListView rows = list.findViewById(R.id.appointments_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            String info = screenText(rows.getAdapter().getView(i, null, rows));
            // The title is the row's last line. For a row text ending in "00:31\nE1\n", the search
            // starts before the final newline and yields "E1".
            out.append(info.substring(info.lastIndexOf('\n', info.length() - 2) + 1).trim()).append(",");
        }
        return out.toString();
    }
}
