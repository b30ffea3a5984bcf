/*
 * Collects a new appointment (patient name, date, start and end times, notes and a colour) in a
 * dialog and writes it as an event into a device calendar chosen earlier in preferences.
 * onCreateDialog builds the form and wires every listener. Those listeners share the fragment's
 * date, time, colour and duration fields, which the Done handler finally reads to build the start
 * and end instants. Patient names and phones are fetched from Firestore into parallel lists that
 * drive the autocomplete box. The event goes either straight into the calendar provider or, when
 * the checkbox is ticked, to an external insert screen; after a direct insert the hosting activity
 * named in the arguments is refreshed. Speech results come back through onActivityResult and are
 * appended to the notes.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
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
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import model.Patient;

/**
 * Expects arguments carrying "title", "notes", "parentActivity" and "selectedDateMillis". The
 * title must not be null because it is compared with equals. parentActivity selects both the
 * default appointment length and which host gets refreshed after a direct insert.
 */
public class NewAppointmentDialog extends AppCompatDialogFragment
{
    /**
     * Reads the signed-in user's id from default preferences and splices it into the Firestore
     * path users/<id>/patients. It relies on the context saved in onAttach, so it only works once
     * the fragment is attached.
     */
    private String getUserId()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("userid", "");
    }

    /**
     * Guest mode is read only to silence the error toast when the patient fetch fails.
     */
    private boolean isGuestMode()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("guest_mode", false);
    }

    /**
     * Asks any installed speech recognizer for free-form dictation in the device's default
     * language tag. The result arrives in onActivityResult tagged with speechRequestCode. If no
     * app can handle the intent, a short toast appears and nothing else changes.
     */
    private void startVoiceInput()
    {
        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());

        try
        {
            startActivityForResult(voiceIntent, speechRequestCode);
        } catch (ActivityNotFoundException e)
        {
            Toast.makeText(getActivity(),
                    "Your device cannot do this.",
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Set in onAttach. It is used by the preference helpers and by the Firestore failure toast.
     */
    Context context;
    LocalDatabase appointmentHelper;
    AutoCompleteTextView patientInput;
    /**
     * Names of the fetched patients that have a non-null name, in fetch order, so index k here is
     * patient k.
     */
    ArrayList<String> patientNames = new ArrayList<>();
    /**
     * Holds three entries per named patient: name, phone1 and phone2, with an empty string where a
     * phone is null. Entry i therefore always belongs to patientNames.get(i / 3).
     */
    ArrayList<String> patientSuggestions = new ArrayList<>();
    AutoCompleteTextView notesInput;
    TextView dateView;
    TextView startTimeView;
    TextView endTimeView;
    CheckBox alternativeInsertCheckbox;
    /**
     * Boxed time fields that stay 0 until a tapped slot or a picker sets them. endHour can reach
     * 24 through the one-hour defaults; Calendar is lenient, so set() rolls such an hour into the
     * next day.
     */
    Integer startHour = 0;
    Integer startMinute = 0;
    Integer endHour = 0;
    Integer endMinute = 0;
    /**
     * Date parts in Calendar convention, so month is 0-based. They stay null until onCreateDialog
     * fills them from the tapped slot or from today.
     */
    Integer year;
    Integer month;
    Integer dayOfMonth;
    String title = "";
    String notes = "";
    /**
     * Name of the calling screen. It is compared case-insensitively both for the default slot
     * length and for the refresh after saving.
     */
    String parentActivity = "";
    /**
     * Marks speech results in onActivityResult. The calendar insert screen is started with request
     * code 0, so its result is never mistaken for dictation.
     */
    private final int speechRequestCode = 1003;
    DateFormatter dateFormatter = new DateFormatter();
    /**
     * Epoch millis of a tapped grid slot. A value of 0 means no slot was tapped, and the time
     * labels are then left as the layout defines them.
     */
    long selectedDateMillis = 0;
    /**
     * One-based colour index, set to spinner position + 1, so it ranges from 1 to 11. It serves
     * both as EVENT_COLOR_KEY and as the case of the fallback colour switch.
     */
    int colorIndex = 1;
    /**
     * Minutes added by the +10/+20/+30 buttons. They are counted from the start time and
     * accumulate across presses, and the total is reset to 0 when an end time is picked by hand.
     */
    int extraMinutes = 0;
    /**
     * Armed by the first Back press so that a later Back press dismisses the dialog.
     */
    boolean exitPending = false;

    /**
     * Reads the arguments first, because title, notes and slot millis decide the initial field
     * contents, then builds and shows the dialog and wires every control.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        appointmentHelper = new LocalDatabase(getActivity());
        Bundle b = getArguments();
        // getLong returns 0 when the key is absent, which takes the no-slot path below.
        title = b.getString("title");
        notes = b.getString("notes");
        parentActivity = b.getString("parentActivity");
        selectedDateMillis = b.getLong("selectedDateMillis");

        AppCompatDialog newAppointmentDialog = new AppCompatDialog(getActivity());
        // A window feature has to be requested before setContentView adds content, so this call
        // must come first.
        newAppointmentDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        newAppointmentDialog.setContentView(R.layout.new_appointment_dialog);
        newAppointmentDialog.setCancelable(true);
        newAppointmentDialog.setCanceledOnTouchOutside(false);
        newAppointmentDialog.show();
        // ADJUST_RESIZE keeps the form above the keyboard, and STATE_VISIBLE opens the keyboard as
        // soon as the dialog appears.
        newAppointmentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        //εισαγωγή σε μεταβλητές των widget που υπάρχουν στη φόρμα
        patientInput = newAppointmentDialog.findViewById(R.id.txt_new_appointment_patient);
        patientInput.setHint(getString(R.string.namesphonenumbers));
        Button doneButton = newAppointmentDialog.findViewById(R.id.btn_new_appointment_done);
        final Spinner spinner = newAppointmentDialog.findViewById(R.id.event_colors_spinner);

        final Button add10 = newAppointmentDialog.findViewById(R.id.btn_add_10_min);
        final Button add20 = newAppointmentDialog.findViewById(R.id.btn_add_20_min);
        final Button add30 = newAppointmentDialog.findViewById(R.id.btn_add_30_min);

        dateView = newAppointmentDialog.findViewById(R.id.txt_new_appointment_select_date);
        startTimeView = newAppointmentDialog.findViewById(R.id.txt_new_appointment_select_start_time);
        endTimeView = newAppointmentDialog.findViewById(R.id.txt_new_appointment_select_end_time);
        notesInput = newAppointmentDialog.findViewById(R.id.txt_new_appointment_notes);
        ImageButton micButton = newAppointmentDialog.findViewById(R.id.new_appointment_mic);
        alternativeInsertCheckbox = newAppointmentDialog.findViewById(R.id.alternative_insert_checkbox);

        notesInput.setText(notes);
        // An empty title keeps the hint with its search icon visible.
        if (!title.equals(""))
            patientInput.setText(title);

        // Back is handled on ACTION_DOWN only. The first press shows a toast and arms exitPending,
        // and a second press dismisses. Returning true suppresses the default cancel. With no
        // activity attached, the key falls through to the default handling.
        newAppointmentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (getActivity() != null ) {
                                if (exitPending) {
                                    newAppointmentDialog.dismiss();
                                    return true;
                                }

                                Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                                exitPending = true;
                                return true;
                            }
                            return false;
                    }
                }
                return false;
            }
        });


        //textview patient's name hint with icon
        try{
            // Puts a search icon in front of the hint. The hint is prefixed with three spaces, and
            // an ImageSpan replaces the middle one (index 1 to 2). The icon is sized at 1.25 times
            // the text size, e.g. int(25.6 × 1.25) = 32 px. Any exception leaves the plain hint in
            // place.
            String userText = patientInput.getHint().toString() ;
            int size =  (int) (patientInput.getTextSize() * 1.25);
            Drawable drawMe =  getResources().getDrawable( android.R.drawable.ic_menu_search);
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder( "   " );
            stringBuilder.append( userText );
            drawMe.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(drawMe);
            stringBuilder.setSpan(imageSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            patientInput.setHint(stringBuilder);
        }catch (Exception e){}




        //retrieve all patient names and phones from firestore
        FirebaseFirestore.getInstance().collection("users/" + getUserId() + "/patients")
                .get(Source.DEFAULT)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    // Runs asynchronously after onCreateDialog has returned. The suggestion lists
                    // and the adapter are only filled here, so until the fetch succeeds the box
                    // offers no suggestions.
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots)
                    {
                        //first we check if the snapshot is not null
                        if (queryDocumentSnapshots == null)
                            return;

                        for (QueryDocumentSnapshot ds : queryDocumentSnapshots)
                        {
                            // Only name, phone1 and phone2 of the mapped Patient are read. A
                            // document without a name is skipped completely, which keeps the
                            // three-per-patient layout aligned with patientNames.
                            Patient p = ds.toObject(Patient.class);
                            if (p.name != null)
                            {
                                patientSuggestions.add(p.name);
                                patientNames.add(p.name);
                                if(p.phone1 != null)
                                    patientSuggestions.add(p.phone1);
                                else
                                    patientSuggestions.add("");
                                if(p.phone2 != null)
                                    patientSuggestions.add(p.phone2);
                                else
                                    patientSuggestions.add("");
                            }
                        }

                        // Fill the suggestions list
                        SearchableListAdapter adapter = new SearchableListAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, patientSuggestions);
                        // A successful fetch replaces the adapter. A failed fetch leaves the box
                        // without suggestions.
                        patientInput.setAdapter(adapter);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e)
                    {
                        // Outside guest mode the raw exception text is shown in a long toast.
                        if(!isGuestMode())
                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });


        patientInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3)
                    {
                        // The box now holds the clicked suggestion, which may be a phone number.
                        // The scan finds that text in patientSuggestions and swaps in the owning
                        // name. Example: the second patient's phone2 sits at index 5, and 5 / 3 =
                        // 1 gives patientNames.get(1). The loop does not stop at the first hit, so
                        // with duplicate entries the last match wins.
                        String clickedItem = patientInput.getText().toString();
                        for (int i = 0; i < patientSuggestions.size(); i++)
                            if (patientSuggestions.get(i).equals(clickedItem))
                                patientInput.setText(patientNames.get(i / 3));
                    }
                }
        );


        //if user clicked time of current day
        //we set this time as start time
        //and we compute a default end time
        final Calendar calendar = Calendar.getInstance();
        if (selectedDateMillis != 0)
        {
            // calendar also supplies the date read below, while c yields only the start hour and
            // minute.
            calendar.setTimeInMillis(selectedDateMillis);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(selectedDateMillis);
            startHour = c.get(Calendar.HOUR_OF_DAY);
            startMinute = c.get(Calendar.MINUTE);
            // Default length of a tapped slot depends on the caller: 20 minutes for the 20-minute
            // grid, 30 for the 30-minute grid, one hour otherwise. Example: 9:40 + 20 gives 60,
            // which rolls over to 10:00.
            if (parentActivity.equalsIgnoreCase("Appointments20Activity"))
            {
                endMinute = startMinute + 20;
                endHour = startHour;
                if (endMinute == 60)
                {
                    endMinute = 0;
                    endHour = startHour + 1;
                }
            } else
            if (parentActivity.equalsIgnoreCase("Appointments30Activity"))
            {
                endMinute = startMinute + 30;
                endHour = startHour;
                if (endMinute == 60)
                {
                    endMinute = 0;
                    endHour = startHour + 1;
                }
            }else
            {
                endHour = startHour + 1;
                endMinute = startMinute;
            }
            // Minutes are zero-padded by hand, so 5 becomes "05" and the label reads 9:05. Hours
            // are not padded.
            String startMinuteString = startMinute.toString();
            if (startMinute < 10)
                startMinuteString = "0" + startMinuteString;
            startTimeView.setText(startHour + ":" + startMinuteString);
            String endMinuteString = endMinute.toString();
            if (endMinute < 10)
                endMinuteString = "0" + endMinuteString;
            endTimeView.setText(endHour + ":" + endMinuteString);
        }

        //we set curent date
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // calendar1 is the chosen day at midnight and is used only to format the date label. With
        // no slot tapped, calendar holds the current time, so today's date is shown.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.set(year, month, dayOfMonth, 0, 0, 0);
        dateView.setText(dateFormatter.formatDayMonthYear(calendar1.getTimeInMillis(), true));
        dateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens on the current date fields. Choosing a date rewrites only year,
                // month and dayOfMonth and the label; start and end times are kept.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        month = monthOfYear;
                        // The callback's year and dayOfMonth parameters shadow the fields, so the
                        // outer instance is named explicitly. month has no clash.
                        NewAppointmentDialog.this.year = year;
                        NewAppointmentDialog.this.dayOfMonth = dayOfMonth;
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        dateView.setText(dateFormatter.formatDayMonthYear(calendar1.getTimeInMillis(), true));
                    }
                }, year, month, dayOfMonth);
                datePickerDialog.setTitle(R.string.select_date);
                datePickerDialog.show();
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens on the current start time, and 24-hour mode follows the device
                // setting.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute)
                    {
                        startHour = hour;
                        startMinute = minute;
                        String minutesString = startMinute.toString();
                        if (startMinute < 10)
                            minutesString = "0" + minutesString;
                        startTimeView.setText(startHour + ":" + minutesString);
                        // Reuses the padded start minutes for the end label because the minutes
                        // are equal, e.g. a start of 14:05 gives an end of 15:05.
                        endHour = startHour + 1; // default end time should be one hour after start time
                        endMinute = startMinute;
                        endTimeView.setText(endHour + ":" + minutesString);
                    }
                }, startHour, startMinute, DateFormat.is24HourFormat(getActivity()));
                timePickerDialog.setTitle(R.string.select_time);
                timePickerDialog.show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute)
                    {
                        endHour = hour;
                        endMinute = minute;
                        String minutesString = endMinute.toString();
                        // An end before the start is rejected with a toast. The fields fall back
                        // to one hour (or one minute) after the start, the label is rewritten to
                        // match, and the method returns.
                        if (endHour < startHour)
                        {
                            Toast.makeText(getActivity(), getString(R.string.wrong_end_time), Toast.LENGTH_SHORT).show();
                            endHour = startHour + 1;
                            endMinute = startMinute;
                            endTimeView.setText(endHour + ":" + (endMinute < 10 ? "0" : "") + endMinute);
                            return;
                        }
                        // Within the same hour the end must be at least one minute later. Example:
                        // start 10:30 and a picked 10:30 give an end of 10:31.
                        if (endHour.equals(startHour))
                        {
                            if (endMinute <= startMinute)
                            {
                                Toast.makeText(getActivity(), getString(R.string.wrong_end_time), Toast.LENGTH_SHORT).show();
                                endMinute = startMinute + 1;
                                endTimeView.setText(endHour + ":" + (endMinute < 10 ? "0" : "") + endMinute);
                                return;
                            }
                        }
                        if (endMinute < 10)
                            minutesString = "0" + minutesString;
                        endTimeView.setText(endHour + ":" + minutesString);
                        // A hand-picked end discards any accumulated button minutes, so the next
                        // +10 counts from the start again.
                        extraMinutes = 0;
                    }
                }, endHour, endMinute, DateFormat.is24HourFormat(getActivity()));
                timePickerDialog.setTitle(R.string.select_time);
                timePickerDialog.show();
            }
        });


        add10.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each press adds to the running total rather than to the current end. Two +10
                // presses on a 9:00 start give 9:20.
                extraMinutes = extraMinutes + 10;
                updateEndTimeFromDuration();
            }
        });

        add20.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                extraMinutes = extraMinutes + 20;
                updateEndTimeFromDuration();
            }
        });

        add30.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                extraMinutes = extraMinutes + 30;
                updateEndTimeFromDuration();
            }
        });


        //time spinner - for calendar colors
        ArrayList<String> intervals = new ArrayList<String>()
        {{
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
        }};
        // Eleven empty labels are paired with eleven drawables, so the spinner shows only the
        // colour images. Position order fixes which colour key each choice saves.
        ArrayList<Integer> images = new ArrayList<Integer>()
        {{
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
        SpinnerCategoryAdapter intervalsAdapter = new SpinnerCategoryAdapter(getActivity(), intervals, images);
        spinner.setAdapter(intervalsAdapter);
        // Starts on the first colour, which matches the initial colorIndex of 1.
        spinner.setSelection(0, true);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions 0 to 10 become keys 1 to 11.
                colorIndex = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });



        alternativeInsertCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

            }
        });

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        //done button listener
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //first we check if user filled the neccessary fields
                if (patientInput.getText().toString().equals(""))
                {
                    // Checks run in the order name, time order, then empty labels. Each failure
                    // shows a toast and returns, leaving the dialog open with its fields intact.
                    Toast.makeText(getActivity(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Repeats the same-hour ordering check right before anything is written.
                if ((endHour == startHour) && (endMinute <= startMinute))
                {
                    Toast.makeText(getActivity(), getString(R.string.wrong_end_time), Toast.LENGTH_SHORT).show();
                    return;
                }


                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());


                if ((startTimeView.getText().toString().equals("")) || (endTimeView.getText().toString().equals("")))
                {
                    Toast.makeText(getActivity(), getString(R.string.empty_times), Toast.LENGTH_SHORT).show();
                    return;
                }

                //now we create java calendar objects
                Calendar startCal = Calendar.getInstance();
                // clear() zeroes seconds and milliseconds, so the event starts exactly on the
                // minute. The fields are interpreted in the default time zone.
                startCal.clear();
                startCal.set(year, month, dayOfMonth, startHour, startMinute);
                Calendar endCal = Calendar.getInstance();
                endCal.clear();
                endCal.set(year, month, dayOfMonth, endHour, endMinute);

                //now we retrieve the calendars installed on this device
                Uri calendarUri = Uri.parse("content://com.android.calendar/calendars");
                // The column order ID, account name, display name fixes the indices 0, 1 and 2
                // read in the loop below.
                String projection[] = new String[]{BaseColumns._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
                Cursor caCursor = getActivity().getContentResolver().query(calendarUri, projection, null, null, null);

                if ((caCursor != null) && (caCursor.getCount() > 0))
                {
                    caCursor.moveToFirst();

                    int i = 0;
                    Integer[] associatedCalendarsId = new Integer[caCursor.getCount()];
                    final String[] associatedCalendarsDispName = new String[caCursor.getCount()];
                    String[] associatedCalendarsAccName = new String[caCursor.getCount()];
                    // Copies every calendar row into three parallel arrays, so the same index
                    // always refers to one calendar.
                    while (i < associatedCalendarsDispName.length)
                    {
                        associatedCalendarsId[i] = caCursor.getInt(0);
                        associatedCalendarsDispName[i] = caCursor.getString(2);
                        associatedCalendarsAccName[i] = caCursor.getString(1);
                        caCursor.moveToNext();
                        i++;
                    }
                    caCursor.close();

                    String defaultCalendar = "none";
                    try
                    {
                        // The stored value must match the key built below exactly, e.g. Home(acct)
                        // id:3. A missing preference yields "none".
                        defaultCalendar = sharedPref.getString("selectedCalendarName", "none");
                    }catch (Exception e){Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();}
                    // checking if the user has not selected the right calendar
                    int calendarFound = -1;
                    for (i = 0; i < associatedCalendarsDispName.length; i++)
                    {
                        // Rebuilds each calendar's key as display(account) id:N and stops at the
                        // first calendar whose key matches the stored value.
                        String currentCalendar = associatedCalendarsDispName[i] + "(" + associatedCalendarsAccName[i] + ") id:" + associatedCalendarsId[i];
                        if (currentCalendar.equals(defaultCalendar))
                        {
                            calendarFound = i;
                            break;
                        }
                    }

                    // With no stored choice, or a choice whose calendar is no longer listed, the
                    // picker fragment opens. This dialog stays open, so Done can be pressed again.
                    if (defaultCalendar.equals("none") || calendarFound == -1)
                    {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        CalendarPickerDialogFragment d = new CalendarPickerDialogFragment();
                        d.show(fm, "dialog");
                        return;
                    }

                    //if user checked the alternative insertion checkbox
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String operatory = "";
                    try { operatory = prefs.getString("operatory", ""); } catch (Exception e) {}
                    // With the checkbox ticked, the event is handed to an external calendar app
                    // through ACTION_INSERT, carrying the same data as extras, including the
                    // colour index. Nothing is written here, and no host refresh happens on this
                    // path.
                    if (alternativeInsertCheckbox.isChecked())
                    {
                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setData(CalendarContract.Events.CONTENT_URI);
                        intent.putExtra(CalendarContract.Events.DTSTART, startCal.getTimeInMillis());
                        intent.putExtra("beginTime", startCal.getTimeInMillis());
                        intent.putExtra("endTime", endCal.getTimeInMillis());
                        intent.putExtra(CalendarContract.Events.DTEND, endCal.getTimeInMillis());
                        // calendar_id is the matched calendar's provider id, the same value the
                        // direct path stores in CALENDAR_ID.
                        intent.putExtra("calendar_id", associatedCalendarsId[calendarFound]);
                        intent.putExtra("eventLocation", "FOLDA" + operatory);
                        intent.putExtra("title", patientInput.getText().toString().trim());
                        intent.putExtra("description", notesInput.getText().toString());
                        // Uses the ID of the device's default zone, the same zone in which
                        // startCal and endCal were built.
                        intent.putExtra(CalendarContract.EventsEntity.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
                        intent.putExtra("eventColor_index", colorIndex);
                        try {
                            startActivityForResult(intent, 0);
                        }
                        catch (android.content.ActivityNotFoundException ex){ Toast.makeText(getActivity(), getString(R.string.application_not_found) + " (Google Calendar App).", Toast.LENGTH_LONG).show(); dismiss();}
                        catch (Exception e){ Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show(); dismiss();}
                        // The dialog closes whether or not the external screen could be started.
                        dismiss();
                        return;
                    }
                    //if alternativeInsertCheckbox is not checked follow normal procedure for event insertion
                    else
                    {
                        // Writes the event directly into the calendar provider. The location joins
                        // the fixed prefix with the stored operatory preference, which is empty
                        // when unset.
                        ContentValues values = new ContentValues();
                        values.put(CalendarContract.Events.CALENDAR_ID, associatedCalendarsId[calendarFound]);
                        values.put(CalendarContract.Events.EVENT_LOCATION, "FOLDA"+operatory);
                        values.put(CalendarContract.Events.TITLE, patientInput.getText().toString().trim());
                        values.put(CalendarContract.Events.DESCRIPTION, notesInput.getText().toString());
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.Calendar.getInstance().getTimeZone().getID());
                        values.put(CalendarContract.Events.DTSTART, startCal.getTimeInMillis());
                        values.put(CalendarContract.Events.DTEND, endCal.getTimeInMillis());
                        // The event is bounded by DTEND, so DURATION is stored as null.
                        values.put(CalendarContract.Events.DURATION, (Integer) null);
                        values.put(CalendarContract.Events.EVENT_COLOR_KEY, colorIndex);

                        Uri EventsUri = Uri.parse("content://com.android.calendar/events");
                        String id = null;
                        try
                        {
                            // The provider returns the new event's URI. Its last path segment is
                            // the event id, which is used below only to choose the toast.
                            id = getActivity().getContentResolver().insert(EventsUri, values).getLastPathSegment();
                        } catch (Exception e)
                        {
                            // A failure whose message mentions colour is retried once. The retry
                            // blanks the colour key and sets an explicit EVENT_COLOR, parsed from
                            // a fixed hex string chosen by colorIndex. Any other failure, or a
                            // failed retry, leaves id null after a long error toast.
                            if(e.toString().contains("Color") || e.toString().contains("color"))
                            {
                                values.put(CalendarContract.Events.EVENT_COLOR_KEY, "");
                                String hex;

                                switch(colorIndex)
                                {
                                    case 1:
                                        hex = "#A4BDfC";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 2:
                                        hex = "#7AE7BF";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 3:
                                        hex = "#DBADFF";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 4:
                                        hex = "#FF887C";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 5:
                                        hex = "#FBD75B";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 6:
                                        hex = "#FFB878";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 7:
                                        hex = "#46D6DB";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 8:
                                        hex = "#E1E1E1";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 9:
                                        hex = "#5484ED";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 10:
                                        hex = "#51B749";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                    case 11:
                                        hex = "#DC2127";
                                        values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(hex));
                                        break;
                                }
                                try
                                {
                                    id = getActivity().getContentResolver().insert(EventsUri, values).getLastPathSegment();
                                }catch (Exception e1)
                                {
                                    Toast.makeText(getActivity(), "Error insert event." + e1, Toast.LENGTH_LONG).show();
                                }
                            }
                            else { Toast.makeText(getActivity(), "Error insert event." + e, Toast.LENGTH_LONG).show();}
                        }
                        // "Saved" is reported only when an id came back. Otherwise a longer error
                        // toast appears, but the flow still goes on to refresh the host and
                        // dismiss.
                        Toast.makeText(getActivity(), id != null ? getString(R.string.saved) : (getString(R.string.error) + " id is NULL"), id != null ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();


                        // parentActivity decides which host gets refreshed, and each branch casts
                        // the hosting activity to that type: the week grids show the week of the
                        // new appointment, "h" (the patient folder) refreshes nothing, and any
                        // other value is the appointment list.
                        if (parentActivity.equalsIgnoreCase("Appointments60Activity")) {
                            ((Appointments60Activity) getActivity()).showWeekOf(startCal); //callback to Appointments60Activity method
                        }
                        else
                        if (parentActivity.equalsIgnoreCase("Appointments20Activity"))
                        {
                            ((Appointments20Activity) getActivity()).showWeek(startCal);
                        }else
                        if (parentActivity.equalsIgnoreCase("Appointments30Activity"))
                        {
                            ((Appointments30Activity) getActivity()).showWeek(startCal);
                        }else
                        if(parentActivity.equalsIgnoreCase("h")){}
                        else
                            ((AppointmentsListActivity) getActivity()).init();
                        dismiss();
                    }
                }
                else
                {
                    // The cursor can be non-null yet empty, so it is closed here too before the
                    // toast reports that no calendar was found.
                    if (caCursor != null)
                        caCursor.close();
                    Toast.makeText(getActivity(), getString(R.string.calendar_not_found), Toast.LENGTH_LONG).show();
                }
            }
        });




        ////for microphone voice input for appointment note
        micButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Plays the click animation, then starts dictation for the notes.
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.image_click));
                startVoiceInput();
            }
        });



        return newAppointmentDialog;
    }


    /**
     * Sets the end to the start plus extraMinutes and lets Calendar carry minutes into hours, e.g.
     * 9:50 + 30 gives 10:20, and 23:50 + 20 gives 0:10. Only endHour, endMinute and the end label
     * change; the stored date just gives the arithmetic a day to run on.
     */
    public void updateEndTimeFromDuration()
    {
        Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth, startHour, startMinute);
        c.add(Calendar.MINUTE, extraMinutes);
        endHour = c.get(Calendar.HOUR_OF_DAY);
        endMinute = c.get(Calendar.MINUTE);
        String minutesString = endMinute.toString();
        if (endMinute < 10)
            minutesString = "0" + minutesString;
        endTimeView.setText(endHour + ":" + minutesString);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only successful speech results are handled. The calendar insert screen's result arrives
        // with code 0 and is ignored here.
        if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK && data != null)
        {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Appends the top recognition result after a space, then trims again so that an empty
            // note does not start with a space: "" becomes " hello", then "hello".
            notesInput.setText(notesInput.getText().toString().trim() + " " + results.get(0));
            notesInput.setText(notesInput.getText().toString().trim());
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The saved context serves getUserId, isGuestMode and the asynchronous Firestore
        // callbacks. The framework attaches a fragment before it creates the dialog.
        this.context = context;
    }
}
