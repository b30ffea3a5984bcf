/*
 * Edits one calendar event that stands for a patient appointment: the dialog is filled from the
 * fragment arguments, and saving writes back through the platform calendar provider.
 * onCreateDialog reads the arguments into fields, wires every button, picker and spinner, and
 * starts a Firestore load of the user's patients. That load fills the parallel name, id and search
 * lists used by the name search, the open-folder button and the missed-visit button. Date, time
 * and color choices only change shared fields until the done button builds ContentValues from them
 * and updates the event row. Saving and deleting then ask the host activity, chosen by the
 * parentActivity argument, to refresh its view.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import model.MissedAppointment;
import model.Patient;
import model.User;

/**
 * Needs the arguments eventID (a numeric string), begin, end, title, description, has_alarm,
 * colorKey, color and parentActivity before it is shown. Save and delete cast getActivity() to the
 * class that parentActivity names, so that string must match the real host.
 */
public class EditAppointmentDialog extends AppCompatDialogFragment{
    /**
     * patientInput starts with the event title and is later read back as the patient name for
     * lookups and as the saved title; notesInput holds the event description.
     */
    AutoCompleteTextView patientInput,notesInput;
    TextView dateView,startTimeView,endTimeView;
    LocalDatabase loadingDialog;

    /**
     * Boxed Integers hold the chosen date and times. The month is zero-based, as Calendar uses it.
     * Start and end share the one selected day, and the end time picker compares hours with
     * equals() because == on Integer compares object identity.
     */
    Integer selectedYear,selectedMonth,selectedDay,startHour = 0,startMinute = 0,endHour,endMinute;
    /**
     * All three are set in onCreateDialog: begin and end are epoch milliseconds from the
     * arguments, and eventRowId is eventId parsed as a long, used as the calendar provider row id.
     */
    Long beginMillis,eventRowId,endMillis;
    ImageButton deleteButton;
    /**
     * colorKey is a string from "1" to "11" that maps to spinner positions 0 to 10; color is an
     * event color integer written as a decimal string, used only when colorKey is empty.
     */
    String description = "",title = "",eventId = "0",hasAlarm,colorKey = "1",color = "",parentActivity = "";
    /**
     * patientNameList and patientIdList share indexes, one entry per patient. patientSearchList
     * holds three entries per patient (name, phone1, phone2), so search index i belongs to patient
     * i/3.
     */
    ArrayList<String> patientNameList = new ArrayList<String>(),patientSearchList = new ArrayList<String>(),patientIdList = new ArrayList<String>();
    /**
     * Passed to startActivityForResult and matched again in onActivityResult to recognise the
     * speech result.
     */
    private final int speechRequestCode = 1004;
    DateFormatter dateFormatter = new DateFormatter();;
    /**
     * Set by the first back press; once true it is never cleared, so every later back press closes
     * the dialog at once.
     */
    boolean closePending = false;
    /**
     * Minutes added by the quick-add buttons on top of the start time; updateEndTime turns the
     * running total into the end time, and choosing an end time by hand resets it to 0.
     */
    int extraMinutes = 0;
    /**
     * Kept from onAttach; getUserId and isGuestMode read preferences through it, so they work only
     * after the fragment is attached.
     */
    Context context;

    public EditAppointmentDialog() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The framework requires the super call; the context is then stored for the preference
        // helpers.
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Reads the signed-in user id that every Firestore path in this class is built from; it falls
     * back to an empty string when nothing is stored.
     */
    private String getUserId(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userid = prefs.getString("userid","");
        return userid;
    }

    /**
     * When the guest_mode preference is set, Firestore failures are not shown as toasts.
     */
    private boolean isGuestMode(){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("guest_mode", false);
    }


    /**
     * Reads the arguments, builds and shows the dialog, fills the views, and attaches every
     * listener before returning the dialog to the fragment framework. The patient list arrives
     * later, asynchronously.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        loadingDialog = new LocalDatabase(getActivity());

        Bundle args = getArguments();
        eventId = args.getString("eventID");
        description = args.getString("description");
        title = args.getString("title");
        beginMillis = args.getLong("begin");
        endMillis = args.getLong("end");
        // Long.parseLong throws NumberFormatException if eventID is missing or not numeric, so
        // callers must always pass the row id as digits.
        eventRowId = Long.parseLong(eventId);
        hasAlarm = args.getString("has_alarm");
        colorKey = args.getString("colorKey");
        color = args.getString("color");
        parentActivity = args.getString("parentActivity");
        final Dialog alertDialog = new AppCompatDialog(getActivity());

        // Window.requestFeature must be called before content is added, so it comes before
        // setContentView.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.edit_appointment);
        alertDialog.setCancelable(true);
        // Back can still cancel the dialog, but only through the key listener below; touches
        // outside are ignored.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        // Shows the keyboard at once and resizes the window so the inputs stay visible above it.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        patientInput = alertDialog.findViewById(R.id.txt_edit_appointment_patient);
        patientInput.setHint(getString(R.string.namesphonenumbers));

        Button okButton = alertDialog.findViewById(R.id.btn_edit_appointment_done);
        ImageButton callButton = alertDialog.findViewById(R.id.btn_call_patient);
        ImageButton openButton = alertDialog.findViewById(R.id.btn_open_patient);
        Button add10minutesButton = alertDialog.findViewById(R.id.btn_add_10_min);
        Button add20minutesButton = alertDialog.findViewById(R.id.btn_add_20_min);
        Button add30minutesButton = alertDialog.findViewById(R.id.btn_add_30_min);
        ImageButton sendSMSButton = alertDialog.findViewById(R.id.btn_send_sms_reminder);
        dateView = alertDialog.findViewById(R.id.txt_edit_appointment_select_date);
        startTimeView = alertDialog.findViewById(R.id.txt_edit_appointment_select_start_time);
        endTimeView = alertDialog.findViewById(R.id.txt_edit_appointment_select_end_time);
        notesInput = alertDialog.findViewById(R.id.txt_edit_appointment_notes);
        deleteButton = alertDialog.findViewById(R.id.btnEditAppointmentDelete);
        Spinner colorSpinner = alertDialog.findViewById(R.id.edit_event_colors_spinner);
        ImageButton speechButton = alertDialog.findViewById(R.id.edit_appointment_mic);
        ImageButton missedButton = alertDialog.findViewById(R.id.btnEditAppointmentMissed);

        // Show a search icon in front of the hint text
        try {
            // Builds a hint of three spaces followed by the original hint text, with an icon span
            // over the middle space. Any failure is swallowed and leaves the plain hint in place.
            String txt = patientInput.getHint().toString();
            String drawableTxt = "   ";
            Drawable d = getResources().getDrawable(android.R.drawable.ic_menu_search);
            SpannableStringBuilder builder = new SpannableStringBuilder(drawableTxt);
            builder.append(txt);
            // The icon is sized to 1.25 times the text size; for example, a 40 px text size gives
            // a 50 by 50 icon.
            int factor = (int) (1.25 * patientInput.getTextSize());
            d.setBounds(0, 0, factor, factor);
            ImageSpan span = new ImageSpan(d);
            // For the three-space prefix, start is 1 and end is 2, so the image replaces only the
            // middle space and keeps one space on each side.
            int start = drawableTxt.length() - 2;
            int end = drawableTxt.length() - 1;
            builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            patientInput.setHint(builder);
        }catch (Exception e){

        }
        patientInput.setText(title);
        notesInput.setText(description);

        // Times are shown as two-digit 24-hour text, for example 09:05, while the pickers later
        // write hours without a leading zero.
        String fromDate = formatTime(beginMillis,"HH:mm");
        startTimeView.setText(fromDate);
        String toDate = formatTime(endMillis,"HH:mm");
        endTimeView.setText(toDate);

        // Breaks the begin time into date, hour and minute in the device time zone; these fields
        // are what the pickers edit and what the save rebuilds.
        Calendar date = Calendar.getInstance();

        date.setTimeInMillis(beginMillis);
        selectedYear = date.get(Calendar.YEAR);
        selectedMonth = date.get(Calendar.MONTH);
        selectedDay = date.get(Calendar.DAY_OF_MONTH);
        startHour = date.get(Calendar.HOUR_OF_DAY);
        startMinute = date.get(Calendar.MINUTE);

        // Only the hour and minute of the end are kept, so on save the end always lands on the
        // same selected day as the start.
        date.setTimeInMillis(endMillis);
        endHour = date.get(Calendar.HOUR_OF_DAY);
        endMinute = date.get(Calendar.MINUTE);

        // Back needs two presses to close the dialog: the first only shows a hint toast and is
        // consumed, and the second dismisses. Other keys, and key-up events, fall through as
        // unhandled.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
                    if(closePending){
                        alertDialog.dismiss();
                        return true;
                    }
                    if(!closePending) {
                        Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                        closePending = true;
                        return true;
                    }
                }
                return false;
            }
        });

        // The date label comes from the begin time through DateFormatter.
        dateView.setText(dateFormatter.formatDayMonthYear(beginMillis,true));

        // Loads every patient of the current user once, from the server or cache as Source.DEFAULT
        // allows. Results only fill the lists and the search adapter, so buttons pressed before it
        // finishes find no patients.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Source source = Source.DEFAULT;
        db.collection("users/" + getUserId() + "/patients")
                .get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                if(queryDocumentSnapshots != null) {

                    // Each patient adds exactly three search entries, even when a phone is null,
                    // which keeps the i/3 mapping in the item-click listener correct.
                    for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots ) {
                        Patient patient = documentSnapshot.toObject(Patient.class);
                        patientNameList.add(patient.name);
                        patientIdList.add(patient.id);
                        patientSearchList.add(patient.name);
                        patientSearchList.add(patient.phone1);
                        patientSearchList.add(patient.phone2);
                    }
                    // The adapter shares patientSearchList itself, so typing a name or either
                    // phone number offers that patient.
                    SearchableListAdapter adapter1 = new SearchableListAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, patientSearchList);
                    patientInput.setAdapter(adapter1);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failures are shown as a raw exception toast unless in guest mode, and only while
                // the fragment still has an activity.
                if(!isGuestMode()) {
                    if(getActivity() != null)
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Each patient has three search entries (name, phone1, phone2); replace the picked one with the name
        patientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Whatever was picked (name or phone), the text is replaced with the patient's
                // name. For example, picking the entry at search index 5 (second patient, phone2)
                // gives 5/3 = 1 and sets patientNameList.get(1).
                String s = patientInput.getText().toString();
                int ii = 0;
                for(ii = 0;ii< patientSearchList.size();ii++){
                    // The loop does not stop at the first match, so if several patients share the
                    // same string, the last one wins.
                    if(s.equals(patientSearchList.get(ii))){
                        patientInput.setText(patientNameList.get(ii/3));
                    }
                }
            }
        });
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the stored date; picking only updates the fields and the
                // label, and nothing is saved until the done button.
                Dialog dialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                selectedMonth = month;
                                selectedYear = year;
                                selectedDay = dayOfMonth;
                                Calendar calendar = Calendar.getInstance();
                                // The calendar is built only to format the label, at midnight of
                                // the chosen day; the time fields are left as they are.
                                calendar.set(year, month, dayOfMonth, 0, 0, 0);
                                dateView.setText(dateFormatter.formatDayMonthYear(calendar.getTimeInMillis(),true));
                            }
                        }, selectedYear, selectedMonth, selectedDay);
                dialog.setTitle(R.string.select_date);
                dialog.show();
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The start picker uses 24-hour mode and opens on the current start.
                Dialog dialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                startHour = hourOfDay;
                                startMinute = minute;
                                String mMinute = startMinute.toString();
                                if(startMinute < 10){
                                    mMinute = "0"+startMinute.toString();
                                }
                                // Minutes are padded to two digits but hours are not; for example,
                                // 9 and 5 show as "9:05".
                                startTimeView.setText( startHour+":"+mMinute);
                                // Picking a start always moves the end to one hour later at the
                                // same minute, for example 9:05 gives 10:05, and replaces any
                                // earlier end choice.
                                endHour = startHour+1;
                                endMinute = startMinute;
                                String endMMinute = endMinute.toString();
                                if(endMinute < 10){
                                    endMMinute = "0"+endMinute.toString();
                                }
                                endTimeView.setText( endHour+":"+endMMinute);
                            }
                        }, startHour, startMinute, true);
                dialog.setTitle(R.string.select_time);
                dialog.show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The end picker opens on the current end and validates the choice against the
                // start before showing it.
                Dialog dialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                endHour = hourOfDay;
                                endMinute = minute;
                                String mMinute = endMinute.toString();
                                // An earlier hour is rejected. For example, with a start of 10:30,
                                // picking 9:45 shows a toast and resets the fields to 11:30,
                                // returning before the label is updated.
                                if(endHour < startHour){
                                   Toast.makeText(getActivity(),getString(R.string.wrong_end_time),Toast.LENGTH_SHORT).show();
                                   endHour = startHour+1;
                                   endMinute = startMinute;
                                   return;
                                }else{
                                    // For the same hour, the end minute must be later than the
                                    // start minute; otherwise the end becomes start minute + 1 and
                                    // the label again stays as it was.
                                    if(endHour.equals(startHour)){
                                        if(endMinute <= startMinute){
                                            Toast.makeText(getActivity(),getString(R.string.wrong_end_time),Toast.LENGTH_SHORT).show();
                                            endMinute = startMinute + 1;
                                            return;
                                        }
                                    }
                                }
                                if(endMinute < 10){
                                    mMinute = "0"+endMinute.toString();
                                }
                                endTimeView.setText( endHour+":"+mMinute);
                                // A hand-picked end clears the quick-add total, so the next +10
                                // press gives start + 10 minutes rather than adding to earlier
                                // presses.
                                extraMinutes = 0;
                            }
                        }, endHour, endMinute, true);
                dialog.setTitle(R.string.select_time);
                dialog.show();
            }
        });

        add10minutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses add up from the start time: with a start of 9:50, pressing +10 then +20
                // gives 30 extra minutes and an end of 10:20.
                extraMinutes = extraMinutes + 10;
                updateEndTime();
            }

        });
        add20minutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extraMinutes = extraMinutes + 20;
                updateEndTime();
            }
        });
        add30minutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extraMinutes = extraMinutes + 30;
                updateEndTime();
            }
        });

        // One empty label per color, so the spinner rows show only the color drawables; this list
        // and the colors list must keep the same length and order.
        ArrayList<String> values = new ArrayList<String>() {{
            add("");
            add("");
            add("");
            add("");
            add("");
            add("");
            add("");
            add("");
            add("");
            add("");
            add("");
            }
        };

        // Position i holds the drawable for color key i+1; the fallback colors in the save handler
        // follow the same order.
        ArrayList<Integer> colors = new ArrayList<Integer>() {{
            add(R.drawable.event_colorkey_1);
            add(R.drawable.event_colorkey_2);
            add(R.drawable.event_colorkey_3);
            add(R.drawable.event_colorkey_4);
            add(R.drawable.event_colorkey_5);
            add(R.drawable.event_colorkey_6);
            add(R.drawable.event_colorkey_7);
            add(R.drawable.event_colorkey_8);
            add(R.drawable.event_colorkey_9);
            add(R.drawable.event_colorkey_10);
            add(R.drawable.event_colorkey_11);
        }};

        SpinnerCategoryAdapter arrayAdapter = new SpinnerCategoryAdapter(getActivity(),values,colors);
        colorSpinner.setAdapter(arrayAdapter);

        // A stored key selects position key-1, for example "3" selects position 2.
        // Integer.parseInt throws if the key is not numeric.
        if(colorKey != null && !colorKey.equals("")){
            colorSpinner.setSelection(Integer.parseInt(colorKey)-1,true);
        }
        // Without a color key, derive it from the event color
        if((colorKey == null || colorKey.equals("")) && color != null && !color.equals("")) {
            // The color argument is parsed as a decimal int and compared with each parsed hex
            // value in the same order as the drawables.
            if (Integer.parseInt(color) == Color.parseColor("#A4BDfC")) {//Blue
                colorKey = "1";
                colorSpinner.setSelection(0,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#7AE7BF")) {//Green
                colorKey = "2";
                colorSpinner.setSelection(1,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#DBADFF")) {
                colorKey = "3";
                colorSpinner.setSelection(2,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#FF887C")) {//Orange
                colorKey = "4";
                colorSpinner.setSelection(3,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#FBD75B")) {//Banana
                colorKey = "5";
                colorSpinner.setSelection(4,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#FFB878")) {//Tangerine
                colorKey = "6";
                colorSpinner.setSelection(5,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#46D6DB")) {
                colorKey = "7";
                colorSpinner.setSelection(6,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#E1E1E1")) {//Light Grey
                colorKey = "8";
                colorSpinner.setSelection(7,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#5484ED")) {//Blueberry
                colorKey = "9";
                colorSpinner.setSelection(8,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#51B749")) {//Green
                colorKey = "10";
                colorSpinner.setSelection(9,true);
            } else if (Integer.parseInt(color) == Color.parseColor("#DC2127")) {//Red
                colorKey = "11";
                colorSpinner.setSelection(10,true);
            }
        }

        // Any later spinner choice overwrites colorKey with the one-based key, for example
        // position 0 gives "1".
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                colorKey = String.valueOf(pos+1);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click animation plays before the recognizer starts; the result arrives in
                // onActivityResult.
                Animation imageClick = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
                v.startAnimation(imageClick);
                startVoiceInput();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilds start and end from the edited fields on the selected day. Calendar.set
                // with five fields leaves seconds and milliseconds at those of the current time.
                Calendar startTime = Calendar.getInstance();
                startTime.set(selectedYear, selectedMonth, selectedDay, startHour, startMinute);
                Calendar endTime = Calendar.getInstance();
                endTime.set(selectedYear, selectedMonth, selectedDay, endHour, endMinute);
                Uri updateUri = null;

                // Reads the calendar id of the existing event row, so the updated values keep the
                // event in the same calendar.
                String[] projection = new String[] {CalendarContract.Events.CALENDAR_ID};
                Uri calendars = ContentUris.withAppendedId( CalendarContract.Events.CONTENT_URI, eventRowId);

                Cursor cursor = getActivity().getContentResolver().query(calendars,projection,
                        null,
                        null,
                        null);

                int calendarId = 0;

                // A row-id URI normally returns one row; if it returns none, calendarId stays 0
                // and that value is written.
                if (cursor.moveToFirst()) {
                    do {
                        calendarId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
                    } while (cursor.moveToNext());
                }
                // The cursor is closed before the update so it is not held open; query can also
                // return null, which this code does not check.
                cursor.close();

                ContentValues event = new ContentValues();

                event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                // The trimmed patient text becomes the event title, so a name picked from the
                // search list is saved as the appointment title.
                event.put(CalendarContract.Events.TITLE, patientInput.getText().toString().trim());
                event.put(CalendarContract.Events.DESCRIPTION, notesInput.getText().toString());
                // The device's current time zone id is stored with the event, matching the
                // Calendar objects used for DTSTART and DTEND.
                String timeZone = Calendar.getInstance().getTimeZone().getID();
                event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);

                event.put(CalendarContract.Events.DTSTART, startTime.getTimeInMillis());
                event.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
                // DURATION is cleared because DTEND is given; the calendar provider expects one or
                // the other for a non-recurring event.
                event.put(CalendarContract.Events.DURATION, (Integer) null);
                event.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                // First attempt: store only the color key, which the provider resolves against the
                // calendar's color table.
                event.put(CalendarContract.Events.EVENT_COLOR_KEY,colorKey);


                // The update targets the same row id that was read above, with no selection, so
                // exactly that event is changed.
                try {
                    updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventRowId);

                    getActivity().getContentResolver().update(updateUri, event, null,null);

                }catch(Exception e){
                    // Calendar without color keys: store the color itself
                    event.put(CalendarContract.Events.EVENT_COLOR_KEY,"");
                    // Keys outside 1 to 11 add no EVENT_COLOR, and a non-numeric key makes
                    // parseInt throw inside this catch block.
                    switch (Integer.parseInt(colorKey)){
                        case 1:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#A4BDfC"));
                            break;
                        case 2:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#7AE7BF"));
                            break;
                        case 3:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#DBADFF"));
                            break;
                        case 4:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#FF887C"));
                            break;
                        case 5:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#FBD75B"));
                            break;
                        case 6:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#FFB878"));
                            break;
                        case 7:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#46D6DB"));
                            break;
                        case 8:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#E1E1E1"));
                            break;
                        case 9:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#5484ED"));
                            break;
                        case 10:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#51B749"));
                            break;
                        case 11:
                            event.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor("#DC2127"));
                            break;
                    }
                    updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventRowId);

                    // The retry is not wrapped in a try, so a second failure propagates out of the
                    // click handler.
                    getActivity().getContentResolver().update(updateUri, event, null,null);

                }

                // The toast appears after either update path has returned.
                Toast.makeText(getActivity(), getString(R.string.saved),Toast.LENGTH_SHORT).show();

                // parentActivity decides which host to refresh, and each cast must match the
                // activity hosting this fragment. "h" refreshes nothing, and any other value is
                // treated as AppointmentsListActivity.
                if(parentActivity.equalsIgnoreCase("Appointments60Activity")){
                    ((Appointments60Activity) getActivity()).showWeekOf(startTime);
                }else if(parentActivity.equalsIgnoreCase("Appointments20Activity")){
                    ((Appointments20Activity) getActivity()).showWeek(startTime);
                }else if(parentActivity.equalsIgnoreCase("Appointments30Activity")){
                    ((Appointments30Activity) getActivity()).showWeek(startTime);
                }else if(parentActivity.equalsIgnoreCase("h")){

                }else{
                    ((AppointmentsListActivity)getActivity()).init();
                }

                // Dismissing after the refresh closes the edit dialog only when the save did not
                // throw.
                dismiss();
            }
        });

        // The confirmation has only a positive button; back or an outside touch cancels it without
        // deleting.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
                builder.setMessage(R.string.dialog_delete_appointment_confirm)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_delete_patient_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // Runs the provider delete and the host refresh, which may also
                                // close this dialog.
                                deleteAppointment();
                            }
                        });
                builder.show();
            }
        });

        // Records a missed visit for the patient whose name exactly matches the text field, after
        // a confirmation.
        missedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation imageClick = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
                v.startAnimation(imageClick);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
                    builder.setMessage(R.string.dialog_missed_appointment_confirm)
                            .setCancelable(true)
                            .setTitle(R.string.dialog_missed_appointment_title)
                            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {

                                    // The patient is found by exact, case-sensitive equality with
                                    // the loaded names, so typed text that differs in case finds
                                    // nothing.
                                    String patientName = patientInput.getText().toString();
                                    int size = patientNameList.size();
                                    for(int i=0;i<size;i++){
                                        if(patientNameList.get(i).equals(patientName)){

                                            String patientId = patientIdList.get(i);
                                            // A match with an empty id writes nothing, and the
                                            // return below stops the search anyway.
                                            if(patientId != null && !patientId.equals("")){
                                                // The missed record stores the original begin date,
                                                // not any date edited in this dialog.
                                                String date = dateFormatter.formatDefaultDate(beginMillis);

                                                FirebaseFirestore db = FirebaseFirestore.getInstance();
                                                // document() with no argument creates a new random
                                                // id locally, and it is copied into the object so
                                                // the stored record carries its own id.
                                                DocumentReference docRef = db.collection("users/" + getUserId() + "/missedappointments").document();
                                                MissedAppointment missedAppointment = new MissedAppointment(patientId,date);
                                                missedAppointment.id = docRef.getId();
                                                docRef.set(missedAppointment).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        // On success the button is disabled and dimmed so
                                                        // the same visit is not recorded twice in this
                                                        // dialog.
                                                        if(task.isSuccessful()) {
                                                            Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
                                                            missedButton.setEnabled(false);
                                                            missedButton.setAlpha(0.4f);
                                                        }
                                                        else
                                                            Toast.makeText(getActivity(),"Save error",Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            return;
                                        }
                                        // The not-found snackbar shows only when the loop reaches
                                        // the last patient without returning; with an empty
                                        // patient list the loop never runs and nothing is shown.
                                        if(i == size-1){
                                            Snackbar snack = Snackbar.make(patientInput, patientInput.getText().toString()+": "+getString(R.string.patient_not_found), Snackbar.LENGTH_LONG);
                                            ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setSingleLine(false);
                                            snack.show();
                                        }
                                    }
                                }
                            });
                    // builder.show() returns the dialog so its title divider can be recolored
                    // afterwards.
                    Dialog dialog = builder.show();
                    try {
                        // Looks up a platform view id by name; when the id or view is missing the
                        // null check skips it, and any other error is swallowed.
                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                        View divider = dialog.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                        }

                    }catch (Exception e){
                    }

            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looks up the patient's phones directly in Firestore instead of the loaded lists,
                // so it works even before the full patient load has finished.
                String patientName = patientInput.getText().toString();

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                Source source = Source.DEFAULT;
                // First letters of the first two words kept, the rest in lower case
                String capitalizedName = "dummy";
                // Builds a title-case variant from the first two words. For example, "AB CD"
                // becomes "Ab Cd". A name with no space, or an empty name, throws here and keeps
                // the placeholder value.
                try {
                    capitalizedName = patientName.charAt(0)+patientName.substring(1,patientName.indexOf(" ")+1).toLowerCase()+patientName.charAt(patientName.indexOf(" ")+1)+patientName.substring(patientName.indexOf(" ")+2).toLowerCase();
                }catch (Exception e){
                }
                // Matches the name as typed, all lower case, all upper case, or title case, and
                // takes at most one patient.
                db.collection("users/" + getUserId() + "/patients")
                        .whereIn("name", Arrays.asList(patientName, patientName.toLowerCase(), patientName.toUpperCase(), capitalizedName))
                        .limit(1).get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        if(queryDocumentSnapshots != null) {

                            String phone1 = "";
                            String phone2 = "";

                            // With limit(1) the loop runs at most once; with no match both phones
                            // stay empty and the snackbar below is shown.
                            for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots ) {
                                Patient patient = documentSnapshot.toObject(Patient.class);
                                phone1 = patient.phone1 != null ? patient.phone1 : "";
                                phone2 = patient.phone2 != null ? patient.phone2 : "";
                            }
                            // Only non-empty phones are offered, so the chooser has one or two
                            // items and indexes line up with sequences.
                            List<String> listTel = new ArrayList<String>();
                            if(!phone1.equals(""))
                                listTel.add(phone1);
                            if(!phone2.equals(""))
                                listTel.add(phone2);
                            final CharSequence[] sequences = listTel.toArray(new CharSequence[listTel.size()]);

                            // With no phone at all, the user gets a snackbar over the activity's
                            // content view and the chooser is skipped.
                            if(phone1.equals("") && phone2.equals("")){
                                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),patientInput.getText().toString() +" "+ getString(R.string.not_found_phone), Snackbar.LENGTH_LONG);
                                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setSingleLine(false);
                                snackbar.show();
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
                            builder.setCancelable(true)
                                    .setTitle(R.string.select_phone)
                                    .setItems(sequences, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Spaces, dashes, parentheses and dots are removed
                                            // before the tel: prefix is used. For example, "(01)
                                            // 23-45" becomes "tel:012345".
                                            String phoneNumber = "tel:"+sequences[which].toString().
                                                    replace(" ","").replace("-","").
                                                    replace("(","").replace(")","").replace(".","");
                                            if(phoneNumber != null && !phoneNumber.equals("")){
                                                try{
                                                    // ACTION_CALL dials directly and needs the call
                                                    // permission; a SecurityException shows the
                                                    // no-permission toast, and other failures show their
                                                    // own messages.
                                                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber)));
                                                }catch (ActivityNotFoundException activityException){
                                                    Toast.makeText(getActivity(),getActivity().getString(R.string.application_not_found),Toast.LENGTH_LONG).show();
                                                }catch (SecurityException se){
                                                    Toast.makeText(getActivity(),getActivity().getString(R.string.no_permission),Toast.LENGTH_LONG).show();
                                                }catch (Exception e){
                                                    Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            // The chooser is recolored the same way as the missed-visit dialog.
                            Dialog dialog = builder.show();
                            try {
                                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                                View divider = dialog.findViewById(dividerId);
                                if (divider != null) {
                                    divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                                }

                            }catch (Exception e){
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if(!isGuestMode())
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

        sendSMSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looks up the patient by exact name only, with limit(1), then loads the user's
                // SMS template before opening the send dialog.
                String patientName = patientInput.getText().toString();

                FirebaseFirestore db = FirebaseFirestore.getInstance();
                Source source = Source.DEFAULT;
                db.collection("users/" + getUserId() + "/patients")
                        .whereEqualTo("name", patientName)
                        .limit(1).get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        if(queryDocumentSnapshots != null) {

                            String phone1 = "";
                            String phone2 = "";
                            String patientId = "";
                            // At most one patient is read, and its id is kept for the message
                            // item.
                            for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots ) {
                                Patient patient = documentSnapshot.toObject(Patient.class);
                                phone1 = patient.phone1 != null ? patient.phone1 : "";
                                phone2 = patient.phone2 != null ? patient.phone2 : "";
                                patientId = patient.id;
                            }
                            // Trimming first means a phone that holds only spaces counts as
                            // missing.
                            phone1 = phone1.trim();
                            phone2 = phone2.trim();

                            if(phone1.equals("") && phone2.equals("")){
                                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),patientInput.getText().toString() +" "+ getString(R.string.not_found_phone), Snackbar.LENGTH_LONG);
                                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setSingleLine(false);
                                snackbar.show();
                                return;
                            }

                            String finalPhone = phone1;
                            String finalPhone1 = phone2;
                            String finalPatientId = patientId;
                            FirebaseFirestore db = FirebaseFirestore.getInstance();
                            Source source = Source.DEFAULT;
                            // The user document is read only after a patient with a phone is
                            // found, so the template load depends on the patient lookup
                            // succeeding.
                            db.collection("users").document(getUserId()).get(source)
                                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                        @Override
                                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                                            if (documentSnapshot != null) {
                                                User user = documentSnapshot.toObject(User.class);
                                                String template = user != null ? user.smsMessage : null;
                                                // Use only the first template of a multi-template message
                                                if(template != null && template.contains("*template1*") && template.indexOf("*template2*") >= template.indexOf("*template1*") + 11){
                                                    template = template.substring(template.indexOf("*template1*")+11,template.indexOf("*template2*"));
                                                }
                                                // The template falls back to a string resource when
                                                // the user has no template, or when the user
                                                // document could not be mapped to a User object.
                                                if (template == null){
                                                    template = getString(R.string.sms_default_message);
                                                }

                                                Calendar dateCal = Calendar.getInstance();
                                                // The message ends with the edited start date and
                                                // time, not the original begin time, so unsaved
                                                // edits appear in the text.
                                                dateCal.set(selectedYear,selectedMonth,selectedDay,startHour,startMinute);
                                                String message = template + " " +  dateFormatter.formatDefaultDate(dateCal.getTimeInMillis());

                                                // Both phones and the patient id go into a single
                                                // message item, and the first entry of
                                                // R.array.message_methods is passed as its method.
                                                MessageItem messageItem = new MessageItem(patientInput.getText().toString(),
                                                        finalPhone, finalPhone1,"",
                                                        getResources().getStringArray(R.array.message_methods)[0],
                                                        message,
                                                        finalPatientId,
                                                        dateView.getText().toString(),"");
                                                ArrayList<MessageItem> messageItemArrayList = new ArrayList<>();
                                                messageItemArrayList.add(messageItem);

                                                // The send dialog is shown through the activity's
                                                // fragment manager and is told it came from this
                                                // screen through the "from" argument.
                                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                                SendMessageDialog sendMessageDialog = new SendMessageDialog();

                                                Bundle bundle = new Bundle();
                                                bundle.putParcelableArrayList("messageitems",messageItemArrayList);
                                                bundle.putString("from", "editappointment");
                                                sendMessageDialog.setArguments(bundle);
                                                sendMessageDialog.show(fm, "dialog");

                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if(!isGuestMode())
                                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if(!isGuestMode())
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation imageClick = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
                v.startAnimation(imageClick);
                // Opens the patient folder for the first exact name match that has a non-empty id,
                // using the lists filled by the initial patient load.
                String patientName = patientInput.getText().toString();
                int size = patientNameList.size();
                for(int i=0;i<size;i++){
                    if(patientNameList.get(i).equals(patientName)){
                        String patientId = patientIdList.get(i);
                        // A match with an empty id does not return, so the loop goes on and may
                        // end by showing the not-found snackbar.
                        if(patientId != null && !patientId.equals("")){
                            Intent intent = new Intent(getActivity(), PatientFolderActivity.class);
                            intent.putExtra("pid", patientId);
                            getActivity().startActivity(intent);
                            return;
                        }
                    }
                    // This runs only after the last index is checked without a return; with an
                    // empty list nothing is shown.
                    if(i == size-1){
                        Snackbar snack = Snackbar.make(patientInput, patientInput.getText().toString() + ": "+getString(R.string.patient_not_found), Snackbar.LENGTH_LONG);
                        ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setSingleLine(false);
                        snack.show();
                    }
                }
            }
        });


        // The dialog is already shown and fully wired when the framework receives it.
        return alertDialog;
    }

    /**
     * Sets the end to the start plus extraMinutes on the selected day, letting Calendar carry
     * minutes into hours. For example, a start of 9:50 with 30 extra minutes gives 10:20, shown as
     * "10:20".
     */
    public void updateEndTime(){
        Calendar startDate = Calendar.getInstance();
        startDate.set(selectedYear, selectedMonth, selectedDay, startHour, startMinute);
        startDate.add(Calendar.MINUTE, extraMinutes);
        endHour = startDate.get(Calendar.HOUR_OF_DAY);
        endMinute = startDate.get(Calendar.MINUTE);
        String mMinute = endMinute.toString();
        if(endMinute < 10)mMinute = "0"+endMinute.toString();
        endTimeView.setText( endHour+":"+mMinute);
    }

    /**
     * Formats epoch milliseconds with the given pattern in the default locale and time zone; for
     * example, "HH:mm" gives two-digit 24-hour text such as "14:05".
     */
    public String formatTime( long millis,String format) {

        DateFormat formatter = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return formatter.format(cal.getTime());
    }

    /**
     * Asks for free-form speech in the device's language. When no recognizer app exists, a toast
     * is shown instead of crashing.
     */
    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        try {
            startActivityForResult(intent, speechRequestCode);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getActivity(),
                    "Your device cannot do this.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the speech request code is handled; other codes and cancelled results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case speechRequestCode: {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Appends the first recognized phrase after the trimmed notes with one space.
                    // The second trim removes the leading space when the notes were empty; for
                    // example, "" and "hello" give " hello", then "hello".
                    notesInput.setText(notesInput.getText().toString().trim() +" " + result.get(0));
                    notesInput.setText(notesInput.getText().toString().trim());
                }
                break;
            }
        }
    }

    /**
     * Deletes the event row from the calendar provider, then refreshes the host and closes the
     * dialog. It is called from the delete confirmation.
     */
    public void deleteAppointment(){
        // A null or zero row id skips the delete and shows an error toast, but the host refresh
        // below still runs.
        if(eventRowId != null && eventRowId != 0) {
            try {
                Uri deleteUri = null;
                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventRowId);
                // Provider errors are caught and shown as a toast; the refresh below runs in
                // either case.
                getActivity().getContentResolver().delete(deleteUri, null, null);
                Toast.makeText(getActivity(), getString(R.string.deleted), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }else {
            Toast.makeText(getActivity(), getString(R.string.sorry_error), Toast.LENGTH_LONG).show();
        }
        // The hosts are refreshed with a null week, and the dialog is dismissed only when
        // parentActivity is non-empty; with an empty value the dialog stays open.
        if(parentActivity != null && !parentActivity.equals("")) {
            if (parentActivity.equalsIgnoreCase("Appointments60Activity")) {
                ((Appointments60Activity) getActivity()).showWeekOf(null);
            } else if (parentActivity.equalsIgnoreCase("Appointments20Activity")) {
                ((Appointments20Activity) getActivity()).showWeek(null);
            } else if (parentActivity.equalsIgnoreCase("Appointments30Activity")) {
                ((Appointments30Activity)getActivity()).showWeek(null);
            } else if (parentActivity.equalsIgnoreCase("h")) {

            }else{
                ((AppointmentsListActivity)getActivity()).init();
            }
            // Dismissing here closes the edit dialog after the host has been refreshed.
            dismiss();
        }
    }
}
