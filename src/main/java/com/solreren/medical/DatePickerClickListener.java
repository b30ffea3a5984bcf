/*
 * Opens a date picker on today's date each time the certificate's date field is tapped, and first
 * resets the dialog's shared calendar to the current time. The chosen date goes to a
 * DatePickerDateListener, which reads this listener's dialog and formatter to write the date back.
 */
package com.solreren.medical;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;

class DatePickerClickListener implements android.view.View.OnClickListener {
	MedicalCertificateDialog dialog;
	DateFormatter dateFormatter;

	DatePickerClickListener(MedicalCertificateDialog dialog, DateFormatter dateFormatter) {
		this.dialog = dialog;
		this.dateFormatter = dateFormatter;
	}

	@Override
	public void onClick(View v) {
		dialog.calendar = Calendar.getInstance();
		int year = dialog.calendar.get(Calendar.YEAR);
		int month = dialog.calendar.get(Calendar.MONTH);
		int day = dialog.calendar.get(Calendar.DAY_OF_MONTH);

		// Set up the picker
		DatePickerDialog datePickerDialog = new DatePickerDialog(dialog.getActivity(), new DatePickerDateListener(this), year, month, day);
		datePickerDialog.setTitle(R.string.select_date);
		datePickerDialog.show();
	}

}
