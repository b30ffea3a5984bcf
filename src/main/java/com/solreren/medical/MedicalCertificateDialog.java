/*
 * Shows a full-screen dialog fragment for filling in and printing a medical certificate, with the
 * patient name taken from the "name" argument and the date field starting on today. Printing reads
 * the stored user's Firestore document from the local cache, then passes the form fields and the
 * user's infoprint text to MedicalCertificatePrintAdapter through the print service. The printed
 * flag decides whether Done asks before closing, and Back must be pressed twice. The preference
 * helpers read the context saved in onAttach.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.util.Calendar;

import model.User;

public class MedicalCertificateDialog extends AppCompatDialogFragment {
	/**
	 * Set in onAttach and read by the preference helpers.
	 */
	Context context;
	/**
	 * Set once a print job has been handed to the print service and checked by the Done button.
	 */
	boolean printed = false;
	EditText dateField;
	/**
	 * Set by the first Back press and never cleared, so any later Back press closes the dialog.
	 */
	boolean exitPending = false;
	/**
	 * Reset to the current time on creation and on every tap of the date field.
	 */
	Calendar calendar;

	/**
	 * Returns an empty string when no id is stored, and the print button then does nothing.
	 */
	private String getStoredUserId() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("userid", "");
	}

	/**
	 * In guest mode, print errors are not shown.
	 */
	private boolean isGuestMode() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("guest_mode", false);
	}

	/**
	 * Expects arguments that hold a "name" entry, which is shown as the patient.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String patientLabel = getArguments().getString("name");
		final Dialog dialog = new AppCompatDialog(getActivity());
		// Dialog without a title bar
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.medical_certificate_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Button doneButton = (Button) dialog.findViewById(R.id.button_mc_done);
		ImageButton printButton = (ImageButton) dialog.findViewById(R.id.button_mc_print);
		EditText diagnosis = (EditText) dialog.findViewById(R.id.mc_diagnosis_edittext);
		final EditText patient = (EditText) dialog.findViewById(R.id.mc_patient_edittext);
		EditText daysoff = (EditText) dialog.findViewById(R.id.mc_daysoff_edittext);
		EditText info = (EditText) dialog.findViewById(R.id.mc_additional_info);
		dateField = (EditText) dialog.findViewById(R.id.mc_date_edittext);

		// Back must be pressed twice to close the dialog
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
								 KeyEvent event) {
				// Only key-down events of Back count. The first press shows a hint and sets
				// exitPending, and a press after that dismisses. Any other key returns false and
				// gets default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& getActivity() != null && exitPending) {
					// User pressed back again. Exit.
					dialog.dismiss();
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
					// User pressed back 1st time
					if (exitPending == false) {
						Toast.makeText(getActivity(),
								getString(R.string.press_again_to_close),
								Toast.LENGTH_SHORT).show();
						exitPending = true;
						return true;
					}
				}
				return false;
			}
		});

		// Show today's date
		calendar = Calendar.getInstance();
		// Builds the start of today, with hours, minutes and seconds zeroed, and formats it the
		// same way DatePickerDateListener formats a picked date.
		int yearNow = calendar.get(Calendar.YEAR);
		int monthNow = calendar.get(Calendar.MONTH);
		int dayNow = calendar.get(Calendar.DAY_OF_MONTH);
		Calendar dateButtonCalendar= Calendar.getInstance();
		dateButtonCalendar.set(yearNow, monthNow, dayNow, 0,0,0);
		DateFormatter dateFormatter = new DateFormatter();
		dateField.setText(dateFormatter.formatDayMonthYear(dateButtonCalendar.getTimeInMillis(),false));

		patient.setText(patientLabel);

		// Prepare the calendar and date picker and catch onClick
		dateField.setOnClickListener(new DatePickerClickListener(this, dateFormatter));

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If nothing was printed, the dialog closes only through the confirmation's
				// positive button.
				if(!printed) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
					builder.setMessage(R.string.close_without_printing).setCancelable(true)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dismiss();
								}
							});
					builder.show();
				} else {
					dismiss();
				}
			}

		});

		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a stored user id there is no user document to read, so nothing is
				// printed.
				if (getStoredUserId().isEmpty()) {
					return;
				}
				// Source.CACHE reads only the locally cached copy of the user document and does
				// not contact the server.
				FirebaseFirestore.getInstance().collection("users").document(getStoredUserId()).get(Source.CACHE)
						.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
							@Override
							public void onSuccess(DocumentSnapshot documentSnapshot) {
								if (documentSnapshot != null && documentSnapshot.exists()) {
									User user = documentSnapshot.toObject(User.class);
									String terms = user.terms;
									// Set the info in print
									String infoprint = user.infoprint;
									PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
									// The job name is the certificate title, an underscore, and
									// the date text currently in the field.
									String jobName = getActivity().getString(R.string.medical_certificate_title) + "_" + dateField.getText().toString();
									printManager.print(jobName, new MedicalCertificatePrintAdapter(getActivity(), patient.getText().toString(),
													diagnosis.getText().toString(), daysoff.getText().toString(), info.getText().toString(), dateField.getText().toString(), infoprint)
											, null);
									// Set as soon as the job is handed to the print service,
									// before the user finishes the print screen, so Done then
									// closes without asking.
									printed = true;
								}
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								// In guest mode the failure is silent.
								if(!isGuestMode()) {
									Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
								}
							}
						});
			}
		});
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the dialog exists. It makes the window background transparent and stretches
		// the window to fill the screen, where -1 means MATCH_PARENT for both width and height.
		try {
			// Normal Dialog with blank background and no border
			Window window = getDialog().getWindow();
			android.view.WindowManager.LayoutParams params = window.getAttributes();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(-1, -1);
		}
		catch (Exception e) {
			// Any failure here, such as a missing window, only shows a toast.
			Toast.makeText(getActivity(), "Cannot show this window full screen!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Kept so that the preference lookups have a context.
		this.context = activity;
	}
}
