/*
 * Takes the date picked in the picker, builds a calendar at the start of that day with hours,
 * minutes and seconds zeroed, and writes it into the certificate dialog's date field using the
 * click listener's formatter. The month from the picker is zero-based, like Calendar's.
 */
package com.solreren.medical;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class DatePickerDateListener implements DatePickerDialog.OnDateSetListener {
	DatePickerClickListener clickListener;
	DatePickerDateListener(DatePickerClickListener clickListener){
		this.clickListener = clickListener;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar dateButtonCalendar= Calendar.getInstance();
		dateButtonCalendar.set(year, month, day,0,0,0);
		clickListener.dialog.dateField.setText(clickListener.dateFormatter.formatDayMonthYear(dateButtonCalendar.getTimeInMillis(),false));
	}
}
