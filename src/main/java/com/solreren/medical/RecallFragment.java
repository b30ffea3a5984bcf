/*
 * Shows and edits a patient's recall date, recall notes and SMS reminder state, reading and
 * writing those values straight on fields of the host PatientFolderActivity, so the fragment only
 * works when attached to that activity and the casts would fail elsewhere. onCreateView fills the
 * views from the host's recallDate2, recallNotes, recallDate and smsStatus, then wires listeners
 * that write changes back as they happen. Every path that changes the date resets smsStatus to "0"
 * and unchecks the reminder box. The checkbox schedules or clears a reminder, and a microphone
 * button appends recognised speech to the notes.
 */
package com.solreren.medical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RecallFragment extends Fragment {

	/**
	 * Converts between the stored compact date strings or millisecond times and the text shown in
	 * dateEditText.
	 */
	DateFormatter dateFormatter = new DateFormatter();
	/**
	 * Bound to this instance's views each time the layout is inflated.
	 */
	EditText dateEditText,	notesEditText;
	CheckBox smsCheckBox;
	Button yearButton,monthButton,threeMonthsButton,sixMonthsButton; 
	TextView smsStatusView;
	/**
	 * Request code passed to startActivityForResult so onActivityResult only handles results
	 * coming back from the speech recogniser.
	 */
	private final int speechRequestCode = 1007;

	/**
	 * Asks any installed speech recogniser for free-form text in the device's default language;
	 * the result arrives later in onActivityResult.
	 */
	private void startVoiceInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
		try {
			startActivityForResult(intent, speechRequestCode);
		} catch (ActivityNotFoundException e) {
			// No activity on the device handles the recognise-speech intent, so a short toast is
			// shown instead of crashing.
			Toast.makeText(getActivity(), "Your device cannot do this.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resets the host's smsStatus to "0" and puts the status label and checkbox back to their
	 * unset look, matching what onCreateView shows for status "0".
	 */
	public void clearSmsReminder(){

		((PatientFolderActivity)getActivity()).smsStatus = "0";

		smsStatusView.setText(R.string.sms_not_set);
		smsStatusView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.darker_gray));

		//deactivate sms reminder checkbox
		smsCheckBox.setChecked(false);
	}

	/**
	 * Marks a reminder as wanted ("1") only when the host has at least one non-empty phone and the
	 * date field holds text; otherwise it unchecks the box, keeps status "0" and explains why in a
	 * snackbar.
	 */
	public void scheduleSmsReminder() {

		// if no phone number provided, don't schedule SMS
		String phone1 = ((PatientFolderActivity)getActivity()).phone1;
		String phone2 = ((PatientFolderActivity)getActivity()).phone2;

		// A phone counts as missing when it is null or empty, so a reminder needs phone1 or phone2
		// to hold text.
		boolean noPhone1 = phone1 == null || phone1.equals("");
		boolean noPhone2 = phone2 == null || phone2.equals("");

		if ((noPhone1) && (noPhone2)) {
			smsCheckBox.setChecked(false);
			((PatientFolderActivity)getActivity()).smsStatus = "0";
			// Snackbar text is allowed to wrap so longer translated messages are not cut to a
			// single line.
			Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.please_provide_a_phone), Snackbar.LENGTH_LONG);
			TextView tv = (TextView)snackBar.getView().findViewById(R.id.snackbar_text);
			tv.setSingleLine(false);
			snackBar.show();

		} else if (dateEditText.getText().toString().equals("")) {
			smsCheckBox.setChecked(false);
			((PatientFolderActivity)getActivity()).smsStatus = "0";
			Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.please_provide_a_date), Snackbar.LENGTH_LONG);
			TextView tv = (TextView)snackBar.getView().findViewById(R.id.snackbar_text);
			tv.setSingleLine(false);
			snackBar.show();

		} else {

			// Only a confirmation message; the status is set to "1" whether or not the dialog is
			// dismissed.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
			dialogBuilder.setMessage(getString(R.string.recall_message_is_set)).setCancelable(true);
			dialogBuilder.show();

			// Same green "to be sent" look that onCreateView uses for status "1" or "2".
			smsStatusView.setText(R.string.sms_to_be_sent);
			smsStatusView.setBackgroundColor(Color.parseColor("#58D68D"));

			((PatientFolderActivity)getActivity()).smsStatus = "1";
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores cancelled recognition and results for other request codes.
		if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK) {
			if (null != data) {
				ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Appends the first recognised phrase to the existing notes; with empty notes and
				// a result of "fever", this produces " fever" before the next line trims it to
				// "fever".
				notesEditText.setText(notesEditText.getText().toString().trim() + " " + result.get(0));
				// Trimming again drops the leading space added when the notes were empty; each
				// setText also fires the notes TextWatcher, which copies the text into the host's
				// recallNotes.
				notesEditText.setText(notesEditText.getText().toString().trim());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are looked up from this freshly inflated layout, so the fields point at the
        // current view hierarchy each time.
        View v = inflater.inflate(R.layout.recall_fragment, container, false);

        dateEditText = (EditText)v.findViewById(R.id.txt_patient_recall);
        notesEditText = (EditText)v.findViewById(R.id.txt_patient_recall_notes);

		// recallDate2 holds the stored compact date; the formatter turns it into the displayed
		// form.
		dateEditText.setText(dateFormatter.formatIsoDateLong(((PatientFolderActivity)getActivity()).recallDate2, true));
		notesEditText.setText(((PatientFolderActivity)getActivity()).recallNotes);

		yearButton = (Button)v.findViewById(R.id.btn_recall_year);
		monthButton = (Button)v.findViewById(R.id.btn_recall_month);
		sixMonthsButton = (Button)v.findViewById(R.id.btn_recall_months6);
		threeMonthsButton = (Button)v.findViewById(R.id.btn_recall_months3);
		smsCheckBox = (CheckBox)v.findViewById(R.id.checkbox_recall_sms);
        smsStatusView = (TextView)v.findViewById(R.id.sms_status);

		ImageButton voiceInput = (ImageButton) v.findViewById(R.id.recall_notes_mic);

		// disable edit text from being keyboard editable
		dateEditText.setInputType(android.text.InputType.TYPE_NULL);
		
	    // Restores the spinner from the host's recallDate: "5" selects position 0, "3" position 1
	    // and "1" position 2, the inverse of the mapping in the selection listener below.
	    Spinner smsDays = (Spinner) v.findViewById(R.id.sms_days_spinner);
	    	
		   	 // Passing false to setSelection sets the position without animating it.
		   	 if ((((PatientFolderActivity)getActivity()).recallDate != null) && ((PatientFolderActivity)getActivity()).recallDate.equals("1")){
		    	 smsDays.setSelection(2,false);	 	    	 
		     }
		   	 
			 if ((((PatientFolderActivity)getActivity()).recallDate != null) && ((PatientFolderActivity)getActivity()).recallDate.equals("3")){
					smsDays.setSelection(1,false);	
			 }
			 
			 if ((((PatientFolderActivity)getActivity()).recallDate != null) && ((PatientFolderActivity)getActivity()).recallDate.equals("5")){
					smsDays.setSelection(0,false);	
			 }
   	 
	   	
	   	 // Any status other than "0" counts as an active reminder and shows the box as checked.
	   	 if ((!(((PatientFolderActivity)getActivity()).smsStatus.equals("0")))) {
			 smsCheckBox.setChecked(true);
		 } 
	   	 
	   	 // Status colours: "0" grey unset, "1" or "2" green to be sent, "3" blue sent; any other
	   	 // value leaves the label as laid out.
	   	 if (((PatientFolderActivity)getActivity()).smsStatus.equals("0")) {

			 smsStatusView.setText(R.string.sms_not_set);
			 smsStatusView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.darker_gray));

		 } else if (((PatientFolderActivity)getActivity()).smsStatus.equals("1") || (((PatientFolderActivity)getActivity()).smsStatus.equals("2"))) {

			 smsStatusView.setText(R.string.sms_to_be_sent);
			 smsStatusView.setBackgroundColor(Color.parseColor("#58D68D"));

		 } else if (((PatientFolderActivity)getActivity()).smsStatus.equals("3")) {

			 smsStatusView.setText(R.string.sms_sent);
			 smsStatusView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_blue_dark));
		 }

		// The field has no keyboard input, so tapping it opens a date picker, which starts on
		// today's date rather than on the stored recall date.
		dateEditText.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {	
					 
					 Calendar newCalendar = Calendar.getInstance();
					 int year = newCalendar.get(Calendar.YEAR);
					 int month = newCalendar.get(Calendar.MONTH);
					 int day = newCalendar.get(Calendar.DAY_OF_MONTH);
						
	        	// The callback's parameters shadow the outer year, month and day variables, so the
	        	// lines inside use the picked values.
	        	DatePickerDialog fromDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
	        	        		
	        	            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {				        	                
	        	                // monthOfYear is zero-based, so picking 5 March 2025 gives day
	        	                // "05", month "02" and the string "20250205".
	        	                String day = Integer.toString(dayOfMonth);
	        	                String month = Integer.toString(monthOfYear);	 
	        	                String year2 = Integer.toString(year);
				        	
		        		  		      // Add leading zeros if necessary        	
				        			
					        			if(day.length() < 2) {
					        				day = "0" + day;
					    		  	        }	 
					        			
					        			if(month.length() < 2) {
					        				month = "0" + month;	 
					    		        } 
					    		
				    		      // The day and month are padded to two digits so the string
				    		      // always has eight characters, YYYYMMDD.
				    		      String dateSelected = year2 + month + day;
		        		  		  dateEditText.setText(dateFormatter.formatIsoDateLong(dateSelected, true));
		        		  		  
		        		  		  // store in YYYYMMDD format
		        		  		  ((PatientFolderActivity)getActivity()).recallDate2 = year + month + day;

		        		  		  //changing the recall date deactivates a scheduled sms reminder
								  ((PatientFolderActivity)getActivity()).smsStatus = "0";
		        		  		  
		        		  		  // Only when the box was checked is the label reset and a
		        		  		  // snackbar shown; smsStatus has already been set to "0" either
		        		  		  // way.
		        		  		  if (smsCheckBox.isChecked()) {
										  smsCheckBox.setChecked(false);

									      smsStatusView.setText(R.string.sms_not_set);
										  smsStatusView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.darker_gray));

										  Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.sms_reminder_deactivated), Snackbar.LENGTH_LONG);
										  TextView tv = (TextView)snackBar.getView().findViewById(R.id.snackbar_text);
										  tv.setSingleLine(false);
										  snackBar.show();
			        		  		  }
		        		  		  
	        	            }	            
	        	        },year,month,day);	        	      
	        	 
						fromDatePickerDialog.setTitle(R.string.select_date);

						fromDatePickerDialog.show();	 	             
			 		} 
	        }); 

		// Gives the non-editable field focus on the first touch; returning false lets the touch go
		// on to produce the click that opens the picker.
		dateEditText.setOnTouchListener(new View.OnTouchListener() {
			 
			 @Override
			 public boolean onTouch(View v, MotionEvent event) {
			        if (event.getAction() == MotionEvent.ACTION_DOWN) 
			            v.requestFocus();
			        	return false;
			 		} 
	        }); 

		// Sets the recall date to one year from today, shows it and stores it in the same compact
		// form as the picker.
		yearButton.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
													
				 Calendar newCalendar = Calendar.getInstance();
	 			 // Calendar.add handles month lengths, so 29 February plus one year becomes 28
	 			 // February.
	 			 newCalendar.add(Calendar.YEAR, 1);
	        	 dateEditText.setText(dateFormatter.formatDayMonthYear(newCalendar.getTimeInMillis(),true));

	 			 // store in YYYYMMDD format

	 			 String day;
	 			 String month;

				 // Days below 10 get a leading zero, so the 7th becomes "07".
				 if (newCalendar.get(Calendar.DAY_OF_MONTH) < 10) {
					 day = "0" + newCalendar.get(Calendar.DAY_OF_MONTH);
				 } else {
					 day = Integer.toString(newCalendar.get(Calendar.DAY_OF_MONTH));
				 }

				 // Calendar.MONTH is zero-based (0 to 11), so December stores "11" and January
				 // "00", matching the picker's stored form.
				 if (newCalendar.get(Calendar.MONTH) < 10) {
					 month = "0" + newCalendar.get(Calendar.MONTH);
				 } else {
					 month = Integer.toString(newCalendar.get(Calendar.MONTH));
				 }
	 					 
	 		     ((PatientFolderActivity)getActivity()).recallDate2 = newCalendar.get(Calendar.YEAR) + month + day;


				 //changing the recall date deactivates a scheduled sms reminder
				 ((PatientFolderActivity)getActivity()).smsStatus = "0";

				 // Changing the date cancels any scheduled reminder; the snackbar only appears
				 // when one was checked.
				 if (smsCheckBox.isChecked()) {
					 smsCheckBox.setChecked(false);

					 smsStatusView.setText(R.string.sms_not_set);
					 smsStatusView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.darker_gray));

					 Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.sms_reminder_deactivated), Snackbar.LENGTH_LONG);
					 TextView tv = (TextView)snackBar.getView().findViewById(R.id.snackbar_text);
					 tv.setSingleLine(false);
					 snackBar.show();
				 }

				}
				
	        }); 

		// Same steps as the one-year shortcut, but one month ahead; for example, 31 January plus
		// one month becomes the last day of February.
		monthButton.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
														 
				 Calendar newCalendar = Calendar.getInstance();
				 newCalendar.add(Calendar.MONTH, 1);
				 dateEditText.setText(dateFormatter.formatDayMonthYear(newCalendar.getTimeInMillis(),true));

				 // store in YYYYMMDD format

				 String day;
				 String month;

				 if (newCalendar.get(Calendar.DAY_OF_MONTH) < 10) {
					 day = "0" + newCalendar.get(Calendar.DAY_OF_MONTH);
				 } else {
					 day = Integer.toString(newCalendar.get(Calendar.DAY_OF_MONTH));
				 }

				 if (newCalendar.get(Calendar.MONTH) < 10) {
					 month = "0" + newCalendar.get(Calendar.MONTH);
				 } else {
					 month = Integer.toString(newCalendar.get(Calendar.MONTH));
				 }

				 ((PatientFolderActivity)getActivity()).recallDate2 = newCalendar.get(Calendar.YEAR) + month + day;

				 //changing the recall date deactivates a scheduled sms reminder
				 ((PatientFolderActivity)getActivity()).smsStatus = "0";

				 if (smsCheckBox.isChecked()) {
					 smsCheckBox.setChecked(false);

					 smsStatusView.setText(R.string.sms_not_set);
					 smsStatusView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.darker_gray));

					 Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.sms_reminder_deactivated), Snackbar.LENGTH_LONG);
					 TextView tv = (TextView)snackBar.getView().findViewById(R.id.snackbar_text);
					 tv.setSingleLine(false);
					 snackBar.show();
				 }

				}
				
	        }); 

		// Same steps as the one-year shortcut, with the date three months ahead of today.
		threeMonthsButton.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
														 
				 Calendar newCalendar = Calendar.getInstance();
				 newCalendar.add(Calendar.MONTH, 3);
				 dateEditText.setText(dateFormatter.formatDayMonthYear(newCalendar.getTimeInMillis(),true));

				 // store in YYYYMMDD format

				 String day;
				 String month;

				 if (newCalendar.get(Calendar.DAY_OF_MONTH) < 10) {
					 day = "0" + newCalendar.get(Calendar.DAY_OF_MONTH);
				 } else {
					 day = Integer.toString(newCalendar.get(Calendar.DAY_OF_MONTH));
				 }

				 if (newCalendar.get(Calendar.MONTH) < 10) {
					 month = "0" + newCalendar.get(Calendar.MONTH);
				 } else {
					 month = Integer.toString(newCalendar.get(Calendar.MONTH));
				 }

				 ((PatientFolderActivity)getActivity()).recallDate2 = newCalendar.get(Calendar.YEAR) + month + day;

				 //changing the recall date deactivates a scheduled sms reminder
				 ((PatientFolderActivity)getActivity()).smsStatus = "0";

				 if (smsCheckBox.isChecked()) {
					 smsCheckBox.setChecked(false);

					 smsStatusView.setText(R.string.sms_not_set);
					 smsStatusView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.darker_gray));

					 Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.sms_reminder_deactivated), Snackbar.LENGTH_LONG);
					 TextView tv = (TextView)snackBar.getView().findViewById(R.id.snackbar_text);
					 tv.setSingleLine(false);
					 snackBar.show();
				 }

				}
				
	        }); 

		// Same steps as the one-year shortcut, with the date six months ahead of today.
		sixMonthsButton.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
														 
				 Calendar newCalendar = Calendar.getInstance();
				 newCalendar.add(Calendar.MONTH, 6);
				 dateEditText.setText(dateFormatter.formatDayMonthYear(newCalendar.getTimeInMillis(),true));

				 // store in YYYYMMDD format

				 String day;
				 String month;

				 if (newCalendar.get(Calendar.DAY_OF_MONTH) < 10) {
					 day = "0" + newCalendar.get(Calendar.DAY_OF_MONTH);
				 } else {
					 day = Integer.toString(newCalendar.get(Calendar.DAY_OF_MONTH));
				 }

				 if (newCalendar.get(Calendar.MONTH) < 10) {
					 month = "0" + newCalendar.get(Calendar.MONTH);
				 } else {
					 month = Integer.toString(newCalendar.get(Calendar.MONTH));
				 }

				((PatientFolderActivity)getActivity()).recallDate2 = newCalendar.get(Calendar.YEAR) + month + day;

				 //changing the recall date deactivates a scheduled sms reminder
				 ((PatientFolderActivity)getActivity()).smsStatus = "0";

				 if (smsCheckBox.isChecked()) {
					 smsCheckBox.setChecked(false);

					 smsStatusView.setText(R.string.sms_not_set);
					 smsStatusView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.darker_gray));

					 Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.sms_reminder_deactivated), Snackbar.LENGTH_LONG);
					 TextView tv = (TextView)snackBar.getView().findViewById(R.id.snackbar_text);
					 tv.setSingleLine(false);
					 snackBar.show();
				 }
	 				
	        	}
				
	        }); 
		
		// Writes the chosen spinner position into the host's recallDate as "5", "3" or "1" for
		// positions 0, 1 and 2; any other position leaves the value unchanged.
		smsDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		          switch (pos) {
	               case 0:        	                    
	        	    ((PatientFolderActivity)getActivity()).recallDate = "5";
	                break;
	               
	               case 1:
	            	((PatientFolderActivity)getActivity()).recallDate = "3";
	                break;
	               
	               case 2:
	            	((PatientFolderActivity)getActivity()).recallDate = "1";
	                break;             
		        }
		    }
		    
		 
		    public void onNothingSelected(AdapterView<?> parent) {
		        // Do nothing.
		    }
	
		});
		
			 // The box has already toggled its checked state when onClick runs, but the decision
			 // uses the host's smsStatus: "0" tries to schedule, anything else clears.
			 smsCheckBox.setOnClickListener(new View.OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 
					 // An empty, non-null patientId marks a patient not yet saved, and a reminder
					 // is refused until saving; a null patientId falls through to the
					 // existing-patient branch.
					 if ((((PatientFolderActivity)getActivity()).patientId != null)
								&&	(((PatientFolderActivity)getActivity()).patientId.equals(""))){ //new patient
							smsCheckBox.setChecked(false);
							Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.save_patient_first), Snackbar.LENGTH_LONG);
		        			TextView tv = (TextView)snackBar.getView().findViewById(R.id.snackbar_text);
		        			tv.setSingleLine(false);
		                    snackBar.show();
					 } else { // existing patient
						 if (((PatientFolderActivity)getActivity()).smsStatus.equals("0")) {
						 	scheduleSmsReminder();
						 } else {
							 clearSmsReminder();
						 }
					 }
				 }
	        }); 

		// Keeps the host's recallNotes equal to the notes text after every edit, including text
		// set by voice input.
		notesEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence c, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence c, int start, int count, int after) {
				// this space intentionally left blank
			}

			// the user's changes are saved here
			public void afterTextChanged(Editable c) {
				if (c != null) {
					((PatientFolderActivity)getActivity()).recallNotes = c.toString();
				}
			}
		});

		// Plays the click animation on the button, then launches the speech recogniser.
		voiceInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
				v.startAnimation(animation);

				startVoiceInput();
			}
		});

		// Returns the inflated layout, with its views already filled from the host's fields and
		// every listener attached.
		return v;
    }
}
