/*
 * Shows one week of device calendar instances as buttons in seven day columns, filtered by
 * location values built from the "operatory" preference unless all events are requested. init, the
 * next and previous buttons, swipes and showWeek each move currentDate to the first day of a week,
 * redraw the headers, remove old buttons through clearEventViews and start a LoadWeekEventsTask.
 * That task queries the Instances provider off the main thread, then places buttons through
 * createEventButton on the main thread. The static slots list links each button id to its event
 * id, height, top and column, and both overlap placement and slotClickListener read it. Tapping an
 * empty twenty-minute square opens a new-appointment dialog, tapping a button opens an edit
 * dialog, and further tasks delete the instances in a range or search instances by a patient name
 * read from Firestore.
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
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Patient;

public class WeekViewActivity extends AppCompatActivity {

	/**
	 * Column list shared by every provider query in this class. onCreate appends the columns, and
	 * the index constants below depend on the order of those appends: position 5 holds the event
	 * location and position 7 the calendar id, which no constant names.
	 */
	public static final ArrayList<String> PROJECTION_COLUMNS = new ArrayList<String>();
	// The indices for the projection array above.
	private static final int PROJECTION_ID_INDEX = 0;
	private static final int PROJECTION_BEGIN_INDEX = 1;
	private static final int PROJECTION_TITLE_INDEX = 2;
	private static final int PROJECTION_DESCRIPTION_INDEX = 3;
	private static final int PROJECTION_END_INDEX = 4;
	private static final int PROJECTION_HAS_ALARM_INDEX = 6;
	private static final int PROJECTION_COLOR_ID_INDEX = 8;
	private static final int PROJECTION_COLORKEY_ID_INDEX = 9;
	/**
	 * Records for the buttons currently placed, in placement order. createSlot stores the event id
	 * in timeMillis, the button id in year, the height in hour, the top offset in minute and the
	 * column value in month. createEventButton reads it for overlap and appends to it,
	 * slotClickListener searches it by button id, and clearEventViews removes the views it names
	 * and empties it. Being static, it is shared by every instance of this activity.
	 */
	public static ArrayList<DateParts> slots = new ArrayList<DateParts>();
	/**
	 * Pairs of a column value (month) and a button id (day), added beside each placed button and
	 * cleared together with slots.
	 */
	public static ArrayList<DateParts> daySlots = new ArrayList<DateParts>();
	/**
	 * Passed to both appointment dialogs as "parentActivity"; the week-view menu entry stores this
	 * same value under "appointmentsActivity".
	 */
	final String activityKey = "j";
	/**
	 * The list from the newest completed load, one record per instance in begin order. The button
	 * with id 1000 + i shows entry i, which slotClickListener relies on when it reads the tapped
	 * button's weekday.
	 */
	public ArrayList<ProcedureRecord> events;
	Toolbar toolbar;
	Context context;
	/**
	 * First day of the displayed week at midnight once any navigation path has run;
	 * LoadWeekEventsTask, updateDayHeaders and squareClicked read it.
	 */
	Calendar currentDate;
	/**
	 * Scratch values the load task writes for each row before building its record, so after a load
	 * they hold the last row's top and height in pixels.
	 */
	int eventTopPx;
	int eventHeightPx;
	/**
	 * Bounds of the loaded week in milliseconds, written by LoadWeekEventsTask on its background
	 * thread; slotClickListener uses them to pick the instance that lies in the displayed week.
	 */
	long weekStartMillis = 0;
	long weekEndMillis = 0;
	/**
	 * Start time handed to the new-appointment dialog. squareClicked sets it from the tapped
	 * square and showWeek resets it to 0.
	 */
	long selectedDateMillis = 0;
	/**
	 * Value of the "operatory" preference. When empty, init accepts all seventeen listed location
	 * spellings; otherwise only the three prefixes with this value appended.
	 */
	String operatory = "";
	/**
	 * Selection arguments and clause for the week and delete queries, rebuilt by init. Both tasks
	 * set them to null while showAllEvents is 1, and a null selection makes the provider return
	 * all instances in the range.
	 */
	String[] locationFilters;
	String eventFilterClause = "";
	/**
	 * X position of the last ACTION_DOWN, compared with the ACTION_UP position in onTouchEvent to
	 * detect a horizontal swipe.
	 */
	float touchDownX = 0;
	float touchX = 0;
	public int sectionIndex = 0;
	/**
	 * 1 while all calendar events are shown and 0 while the location filter applies; the menu
	 * toggles it and then calls init.
	 */
	int showAllEvents = 0;
	/**
	 * Counts started week loads. Only the newest load places its buttons.
	 */
	private int loadGeneration = 0;
	private TextView dateText;
	private TextView sundayHeader;
	private TextView mondayHeader;
	private TextView tuesdayHeader;
	private TextView wednesdayHeader;
	private TextView thursdayHeader;
	private TextView fridayHeader;
	private TextView saturdayHeader;
	private TextView eightAmLabel;
	private RelativeLayout sundayLayout;
	private RelativeLayout mondayLayout;
	private RelativeLayout tuesdayLayout;
	private RelativeLayout wednesdayLayout;
	private RelativeLayout thursdayLayout;
	private RelativeLayout fridayLayout;
	private RelativeLayout saturdayLayout;
	private Menu optionsMenu;
	private ScrollView weekScroll;
	/**
	 * Source for the Firestore patient read; DEFAULT asks the server and falls back to the local
	 * cache when it cannot be reached.
	 */
	Source fetchSource = Source.DEFAULT;


	/**
	 * Reads the "userid" preference that forms the Firestore path of the patients collection in
	 * queryPatientsClick; returns the empty string when the key is unset.
	 */
	private String getStoredUserId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString("userid", "");
	}

	/**
	 * True when the "guest_mode" preference is set; queryPatientsClick then does not show
	 * Firestore failures.
	 */
	private boolean isGuestMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("guest_mode", false);
	}

	/**
	 * Packs a column value into month and a button id into day, the same pairing the load adds
	 * beside each button.
	 */
	public static DateParts createDaySlot(int dayNumber, int slotId) {
		DateParts daySlot = new DateParts();
		daySlot.month = dayNumber;
		daySlot.day = slotId;
		return daySlot;
	}

	/**
	 * Builds the slots record for one button; the field mapping must match what createEventButton,
	 * slotClickListener and clearEventViews read back.
	 */
	public static DateParts createSlot(long startMillis, int viewId, int durationMinutes, int startMinute, int dayNumber) {
		DateParts slot = new DateParts();
		slot.timeMillis = startMillis;
		slot.year = viewId;
		slot.hour = durationMinutes;
		slot.minute = startMinute;
		slot.month = dayNumber;
		return slot;
	}

	/**
	 * Builds the record for one loaded instance. The load task passes the begin weekday number as
	 * text for name, the event id for timestamp, the button text for notes, the top and height in
	 * pixels for quantity and cost, and the color as decimal text for unit; onPostExecute reads
	 * the fields back in this meaning.
	 */
	public static ProcedureRecord createEvent(String title, long eventId, String summary, int top, int height, String colorKey) {
		ProcedureRecord event = new ProcedureRecord();
		event.name = title;
		event.timestamp = eventId;
		event.notes = summary;
		event.quantity = top;
		event.cost = height;
		event.unit = colorKey;
		return event;
	}

	/**
	 * Opens the new-appointment dialog with an empty title and notes and the start time in
	 * selectedDateMillis. squareClicked calls it with a null view after setting that time; the
	 * view argument is not read.
	 */
	public void addAppointmentClick(View v) {
		FragmentManager fm = getSupportFragmentManager();
		NewAppointmentDialog dialog = new NewAppointmentDialog();
		Bundle args = new Bundle();
		args.putString("title", "");
		args.putString("notes", "");
		args.putString("parentActivity", activityKey);
		args.putLong("selectedDateMillis", selectedDateMillis);
		dialog.setArguments(args);
		dialog.show(fm, "dialog");
	}

/**
 * Every event that a child consumes is also passed to onTouchEvent, so a swipe is seen even when
 * it starts on a button or inside the scroll view. Events that no child consumes already reach
 * onTouchEvent through the superclass.
 */
@Override public boolean dispatchTouchEvent(MotionEvent me){
	boolean handled = super.dispatchTouchEvent(me);
	if (handled) {
		// onTouchEvent only records positions and may trigger the week buttons; its return value
		// is ignored and handled is returned unchanged.
		this.onTouchEvent(me);
	}
	return handled;
		}

	/**
	 * Returns to the current week, rebuilds the location filter from the "operatory" preference,
	 * then redraws title and headers, scrolls to the 8 am row and starts a load. onCreate calls it
	 * once the permissions pass, and the menu calls it again after an operatory or show-all
	 * change, so either change also brings the display back to the current week.
	 */
	public void init() {

		currentDate = Calendar.getInstance();

		// Old buttons go first because the new load numbers its buttons from 1000 again, and
		// findViewById would otherwise find an old button with the same id.
		clearEventViews();
		resetToToday();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// getString throws ClassCastException when the key holds a non-string value; the filter
		// then falls back to the full list of location spellings.
		try {
			operatory = prefs.getString("operatory", "");
		} catch (Exception ex) {
			operatory = "";
		}
		if (operatory.equals("")) {
			// The selection compares with "=", which is exact and case-sensitive, so every
			// accepted spelling is listed separately. The seventeen values match the seventeen
			// placeholders below.
			locationFilters = new String[]{"FOLDA", "folda", "Folda", "FOLDA1", "folda1", "Folda1", "FOLDA2", "folda2", "Folda2", "FOLDA3", "folda3", "Folda3", "Folda 3", "FOLDA4", "folda4", "Folda4", "Folda 4"};
			this.eventFilterClause = "eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ? OR eventLocation = ?";
		} else {
			// With an operatory set, only three capitalisations of the prefix are accepted, each
			// with the operatory value appended; for operatory "2" each prefix gets "2" at its
			// end.
			locationFilters = new String[]{"FOLDA" + operatory, "folda" + operatory, "Folda" + operatory};
			this.eventFilterClause = "eventLocation = ? OR eventLocation = ? OR eventLocation = ?";
		}
		this.toolbar = (Toolbar) findViewById(R.id.appointments_20_toolbar);
		setSupportActionBar(toolbar);
		// The title names the operatory so the active location filter is visible in the action
		// bar.
		if (toolbar != null) {
			if (operatory.equals("")) {
				getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
			} else {
				getSupportActionBar().setTitle(getString(R.string.operatory) + " " + operatory);
			}
		}
		// Setting the plain title above replaced the earlier text with its icon span, so the icon
		// is added again.
		setTitleWithIcon();

		// currentDate was just moved to the first day of the week, so its day of month starts the
		// header row.
		updateDayHeaders(currentDate.get(Calendar.DAY_OF_MONTH));

		// Posting waits for the layout pass; before it the label's top is 0 and the scroll would
		// stay at midnight.
		weekScroll.post(new Runnable() {
			@Override
			public void run() {
				weekScroll.smoothScrollTo(0, eightAmLabel.getTop());
			}
		});

		// An exception while starting the task becomes a toast, and the week stays without
		// buttons.
		try {
			// load the events from the calendar
			new LoadWeekEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} catch (Exception ex) {
			Toast.makeText(this.context, ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Prefixes the action bar title with three spaces and puts the calendar icon over the middle
	 * one, so a space separates the icon from both the edge and the text. The icon is 25 by 21 dp
	 * converted with the display density, for example 50 by 42 pixels at density 2.0. Any
	 * exception, such as a missing action bar, leaves the title as it was.
	 */
	public void setTitleWithIcon() {

		try {
			Drawable image = this.getResources().getDrawable(R.drawable.calendar_icon);
			final float scale = this.getResources().getDisplayMetrics().density;
			int pixels = Math.round(25f * scale);
			int pixels2 = Math.round(21f * scale);
			image.setBounds(0, 0, pixels, pixels2);

			SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
			ssb.append(getSupportActionBar().getTitle().toString());
			ssb.setSpan(new ImageSpan(image), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			getSupportActionBar().setTitle(ssb);

		} catch (Exception ex) {
		}
	}

	/**
	 * Any result, whatever its request code, only shows a toast that calendar sync takes a while;
	 * nothing is reloaded here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Toast.makeText(this, this.getString(R.string.sync_from_calendar_delay), Toast.LENGTH_LONG).show();
	}

	/**
	 * Applies the stored language, inflates the layout, fills the projection list, sets up the
	 * toolbar and view references, then checks the contacts, calendar and accounts permissions.
	 * Only when that check passes does it run init and attach the week navigation listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the locale from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The locale is applied before setContentView so the inflated layout and its strings use
		// it; "Auto" keeps the system language.
		try {
			String appLanguage =  prefs.getString("appLanguage", "Auto");
			if(!appLanguage.equals("Auto")){
				Locale myLocale = new Locale(appLanguage);
				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = myLocale;
				Locale.setDefault(myLocale);
				conf.setLayoutDirection(myLocale);
				res.updateConfiguration(conf, dm);
			}
		} catch (Exception ex) {
			Toast.makeText(this, getString(R.string.error_change_language) + ex, Toast.LENGTH_LONG).show();
		}

		setContentView(R.layout.d);

		// The order of these appends fixes the positions the index constants use: id 0, begin 1,
		// title 2, description 3, end 4, location 5, alarm flag 6, calendar id 7, display color 8
		// and color key 9.
		PROJECTION_COLUMNS.add(CalendarContract.Instances.EVENT_ID);
		PROJECTION_COLUMNS.add(CalendarContract.Instances.BEGIN);
		PROJECTION_COLUMNS.add(CalendarContract.Events.TITLE);
		PROJECTION_COLUMNS.add(CalendarContract.Events.DESCRIPTION);
		PROJECTION_COLUMNS.add(CalendarContract.Instances.END);
		PROJECTION_COLUMNS.add(CalendarContract.Events.EVENT_LOCATION);
		PROJECTION_COLUMNS.add(CalendarContract.Events.HAS_ALARM);
		PROJECTION_COLUMNS.add(CalendarContract.Events.CALENDAR_ID);
		// Read once here; the permission block below only runs from Android 6.0 on, where runtime
		// permissions exist.
		int sdkVersion = Build.VERSION.SDK_INT;
		PROJECTION_COLUMNS.add(CalendarContract.Events.DISPLAY_COLOR);
		PROJECTION_COLUMNS.add(CalendarContract.Events.EVENT_COLOR_KEY);

		// Kept for toasts and dialogs built inside listeners and tasks, where this refers to
		// another object.
		context = this;

		// Home-as-up is enabled here; init sets the title again later with the operatory name.
		toolbar = (Toolbar) findViewById(R.id.appointments_20_toolbar);
		setSupportActionBar(toolbar);
		if (toolbar != null) {
			getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitleWithIcon();
		}

		ImageButton buttonNextDate = findViewById(R.id.buttonNextDate);
		ImageButton buttonPrevDate = findViewById(R.id.buttonPrevDate);
		dateText = (TextView) findViewById(R.id.textViewDate);
		//for week view
		sundayHeader = (TextView) findViewById(R.id.textViewSun);
		mondayHeader = (TextView) findViewById(R.id.textViewMon);
		tuesdayHeader = (TextView) findViewById(R.id.textViewTue);
		wednesdayHeader = (TextView) findViewById(R.id.textViewWed);
		thursdayHeader = (TextView) findViewById(R.id.textViewThu);
		fridayHeader = (TextView) findViewById(R.id.textViewFri);
		saturdayHeader = (TextView) findViewById(R.id.textViewSat);

		eightAmLabel = (TextView) findViewById(R.id.textView8am);
		sundayLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSunday);
		mondayLayout = (RelativeLayout) findViewById(R.id.relativeLayoutMonDay);
		tuesdayLayout = (RelativeLayout) findViewById(R.id.relativeLayoutTueDay);
		wednesdayLayout = (RelativeLayout) findViewById(R.id.relativeLayoutWedDay);
		thursdayLayout = (RelativeLayout) findViewById(R.id.relativeLayoutThuDay);
		fridayLayout = (RelativeLayout) findViewById(R.id.relativeLayoutFriDay);
		saturdayLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSatDay);

		weekScroll = (ScrollView) findViewById(R.id.scrollViewWeekView);
		// Permissions
		if (sdkVersion >= Build.VERSION_CODES.M) {
			// The view stops here when any of the four permissions is missing or a rationale is
			// due for any of them. The dialog's only button finishes the activity. Returning early
			// also skips init and the listeners on the week buttons below.
			if ((this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
					|| (this.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
					|| (this.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
					|| (this.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
					|| (this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
					|| (this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR))
					|| (this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR))
					|| (this.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
				builder.setMessage(getString(R.string.permissions) + "\n" + getString(R.string.permissions_denied))
					.setPositiveButton("Return",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								WeekViewActivity.this.finish();
							}
						});
				builder.show();
				return;
			}
		}

			// init runs before the listeners are attached, so the first load always shows the
			// current week.
			init();

		// Moves currentDate to the first day of its week, adds one week and zeroes the time, then
		// redraws the headers, removes the old buttons and loads the new week. Adding one
		// WEEK_OF_MONTH moves the date by seven days, across month and year ends as well. A left
		// swipe runs this listener through callOnClick.
		buttonNextDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				currentDate.set(Calendar.DAY_OF_WEEK, currentDate.getFirstDayOfWeek());
				currentDate.add(Calendar.WEEK_OF_MONTH, 1);
				currentDate.set(Calendar.HOUR_OF_DAY, 0);
				currentDate.set(Calendar.MINUTE, 0);
				currentDate.set(Calendar.SECOND, 0);
				currentDate.set(Calendar.MILLISECOND, 0);

				final int dayNumber = currentDate.get(Calendar.DAY_OF_MONTH);
				updateDayHeaders(dayNumber);

				clearEventViews();

				try {
					new LoadWeekEventsTask(WeekViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

				} catch (Exception ex) {
					Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Same steps as the next-week listener with one week subtracted; a right swipe runs it.
		buttonPrevDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				currentDate.set(Calendar.DAY_OF_WEEK, currentDate.getFirstDayOfWeek());
				currentDate.add(Calendar.WEEK_OF_MONTH, -1);
				currentDate.set(Calendar.HOUR_OF_DAY, 0);
				currentDate.set(Calendar.MINUTE, 0);
				currentDate.set(Calendar.SECOND, 0);
				currentDate.set(Calendar.MILLISECOND, 0);

				final int dayNumber = currentDate.get(Calendar.DAY_OF_MONTH);
				updateDayHeaders(dayNumber);

				clearEventViews();

				try {
					new LoadWeekEventsTask(WeekViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

				} catch (Exception ex) {
					Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * MenuBuilder is the appcompat menu class; enabling optional icons also shows icons for items
	 * in the overflow list. The menu is kept in optionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.g, menu);
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back finishes the activity and then still passes the key to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Operatory items store the choice and call init, which rebuilds the filter and reloads the
	 * current week. View items store a key under "appointmentsActivity", start the matching
	 * activity and finish this one; the week item stores this view's own key and stays. Other
	 * items jump to the current week, toggle the location filter, open the range-delete dialog,
	 * show help or open an external page through ACTION_VIEW.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.action_operatory_1: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("operatory", "1").apply();
				init();
				return true;
			}

			case R.id.action_operatory_2: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("operatory", "2").apply();
				init();
				return true;
			}

			case R.id.action_operatory_3: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("operatory", "3").apply();
				init();
				return true;
			}

			case R.id.action_operatory_4: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("operatory", "4").apply();
				init();
				return true;
			}

			// An empty operatory makes init accept every listed location spelling.
			case R.id.action_operatory_all: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("operatory", "").apply();
				init();
				return true;
			}


			case R.id.action_show_list:

					PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "m").apply();
					startActivity(new Intent(this, AppointmentsMonthActivity.class));
					this.finish();

				return true;

			// Stores this view's own key; no other activity starts and the screen stays as it is.
			case R.id.action_20:
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "j").apply();

				return true;

			case R.id.action_30:

					PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "k").apply();
					startActivity(new Intent(this, MonthViewActivity.class));
					this.finish();

				return true;

case R.id.action_60:

		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("appointmentsActivity", "l").apply();
	startActivity(new Intent(this, DayViewActivity.class));
	this.finish();

	return true;

			case R.id.action_show_this_week:
				showWeek(null);
				return true;

			// init rebuilds the location filter each time, so switching back to 0 restores the
			// selection that the tasks set to null while showAllEvents was 1.
			case R.id.action_show_all_events:
					if (showAllEvents == 0) {
						showAllEvents = 1;
						Toast.makeText(this, "All calendar events.", Toast.LENGTH_LONG).show();
					} else {
						showAllEvents = 0;
						Toast.makeText(this, "Only Folda events.", Toast.LENGTH_LONG).show();
					}
					init();

				return true;


			case R.id.action_delete_multiple_events:
					FragmentManager fm = getSupportFragmentManager();
					DateRangeDialogFragment dialog = new DateRangeDialogFragment();
					dialog.show(fm, "dialog");

				return true;

			case R.id.appointments_action_help:
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				builder.setMessage(R.string.help_appointments);
				builder.show();
				return true;

			case R.id.appointments_action_sync_instructions:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/7toxNfrIvHk")));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	/**
	 * A swipe is measured along x only, from ACTION_DOWN to ACTION_UP. The threshold is 200 pixels
	 * plus 6 dp, so at density 2.0 the finger must move 212 pixels. A move right by at least that
	 * shows the previous week, one left by at least that the next week; shorter moves and taps
	 * change nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = me.getX();
				break;
			case MotionEvent.ACTION_UP:
				float dpi = this.getResources().getDisplayMetrics().density;
				touchX = me.getX();
				float deltaX = touchX - touchDownX;
				if (deltaX >= 200.0f + 6.0f * dpi) {
					ImageButton buttonPrevDate = findViewById(R.id.buttonPrevDate);
					buttonPrevDate.callOnClick();
				} else if (deltaX <= -200.0f - 6.0f * dpi) {
					ImageButton buttonNextDate = findViewById(R.id.buttonNextDate);
					buttonNextDate.callOnClick();
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(me);
	}

	/**
	 * Builds the button for one event and records it in slots, shifting it right when it fully
	 * overlaps buttons already placed in the same column. eventDurationPx and top come from
	 * eventHeightPx and eventTopPx, statusColor is a color integer written as decimal text,
	 * buttonId is 1000 plus the event's index in events, and weekDay only groups buttons for the
	 * overlap check. The caller adds the returned button to the column layout.
	 */
	public Button createEventButton(int eventDurationPx, int top, String buttonText, long timeInMillis, int buttonId, String statusColor, int weekDay) {

		boolean hasOverlap = false;
		int numberOfEvents = 0;

			// slots holds only the buttons placed before this one, because this button's own
			// record is appended at the end.
			for (DateParts slot : slots) {

				int slotDuration = slot.hour;
				int slotTop = slot.minute;

				// Example in pixels: an existing button at top 100 with height 200 spans 100 to
				// 300. A new one at 150 with height 100 lies inside it and counts as full overlap;
				// one at 250 with height 100 only partly overlaps, which changes its color below
				// but not its position.
				if (weekDay == slot.month) {
					// same start or end, or one event contains the other
					if ((top == slotTop) ||
							(top + eventDurationPx == slotTop + slotDuration) ||
							((slotTop < top) && (top + eventDurationPx < slotTop + slotDuration)) ||
							((top < slotTop) && (top + eventDurationPx > slotTop + slotDuration))
							) {
						numberOfEvents++;
						hasOverlap = true;
					} else if (((top < slotTop) && (top + eventDurationPx < slotTop + slotDuration) && (top + eventDurationPx > slotTop)) ||
							((top > slotTop) && (top + eventDurationPx > slotTop + slotDuration) && (top < slotTop + slotDuration))
							) {
						// partial overlap
						hasOverlap = true;
					}
				}
			}


		// The height is the event's pixel height; the 1-pixel margins keep a thin gap between
		// neighbouring buttons.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, eventDurationPx);
		params.setMargins(1, top + 1, 2, 0);

		// shift the position by amount proportional to the weekView's width
		int weekViewWidth = saturdayLayout.getWidth();
		// The last column's width is used for every column. The left margin is width * n / (n + 1)
		// for n full overlaps: with a 300-pixel column, one overlap starts the button at 150 and
		// two at 200, and the later button is drawn over the right part of the earlier ones.
		// getWidth is 0 before the first layout pass, which leaves the margin at 0.
		if (numberOfEvents > 0) {
			params.setMargins((weekViewWidth * numberOfEvents) / (numberOfEvents + 1), top + 1, 2, 0);
		}
		Button tv1 = new Button(this);
		tv1.setLayoutParams(params);
		// Integer.parseInt throws on text that is not a decimal integer; the exception leaves this
		// method and is caught by the try in onPostExecute.
		tv1.setBackgroundColor(Integer.parseInt(statusColor));
		// check if overlap
		if (hasOverlap) {
			// Any overlap, full or partial, swaps a color from this fixed list for its paired
			// shade so overlapping buttons can be told apart; a color not in the list keeps its
			// own value.
			int colorKey = Integer.parseInt(statusColor);
			if (colorKey == Color.parseColor("#A4BDfC")) {
				tv1.setBackgroundColor(Color.parseColor("#B9Cefd"));
			} else if (colorKey == Color.parseColor("#7AE7BF")) {
				tv1.setBackgroundColor(Color.parseColor("#6Ad7af"));
			} else if (colorKey == Color.parseColor("#DBADFF")) {
				tv1.setBackgroundColor(Color.parseColor("#eBbDff"));
			} else if (colorKey == Color.parseColor("#FF887C")) {
				tv1.setBackgroundColor(Color.parseColor("#FF988c"));
			} else if (colorKey == Color.parseColor("#FBD75B")) {
				tv1.setBackgroundColor(Color.parseColor("#ebc74b"));
			} else if (colorKey == Color.parseColor("#FFB878")) {
				tv1.setBackgroundColor(Color.parseColor("#FFc989"));
			} else if (colorKey == Color.parseColor("#46D6DB")) {
				tv1.setBackgroundColor(Color.parseColor("#56e6cf"));
			} else if (colorKey == Color.parseColor("#E1E1E1")) {
				tv1.setBackgroundColor(Color.parseColor("#d1d1d1"));
			} else if (colorKey == Color.parseColor("#5484ED")) {
				tv1.setBackgroundColor(Color.parseColor("#6594fe"));
			} else if (colorKey == Color.parseColor("#51B749")) {
				tv1.setBackgroundColor(Color.parseColor("#62c860"));
			} else if (colorKey == Color.parseColor("#DC2127")) {
				tv1.setBackgroundColor(Color.parseColor("#ed4139"));
			}

		}

		tv1.setText(buttonText);
		tv1.setTextSize(10);
		//negative padding cuts off top and bottom
		tv1.setPadding(0, -3, 0, 0);
		tv1.setTextColor(Color.parseColor("#FFFFFF"));
		// The id lets clearEventViews find and remove the button and lets slotClickListener find
		// its record in slots.
		tv1.setId(buttonId);
		tv1.setOnClickListener(slotClickListener);
		//Store event button for identification
		slots.add(createSlot(timeInMillis, buttonId, eventDurationPx, top, weekDay));

		return tv1;
	}

	/**
	 * Formats a time in the default time zone and default locale with the given pattern;
	 * SimpleDateFormat throws IllegalArgumentException for an invalid pattern.
	 */
	public String formatTime(long timeMillis, String formatString) {

		DateFormat df = new SimpleDateFormat(formatString);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		return df.format(calendar.getTime());
	}

	/**
	 * Reads the documents of the user's patients collection, lists their name fields in a popup
	 * anchored at the tapped view, and starts a SearchEventsTask for the chosen name. Item ids and
	 * order run from 1 in the order the documents arrive. An empty collection shows a toast, and a
	 * failed read shows the error unless guest mode is on. The listeners run later on the main
	 * thread, after this method has returned.
	 */
	public void queryPatientsClick(final View view) {
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		final ArrayList<String> patientNames = new ArrayList<>();
		try {
			FirebaseFirestore db = FirebaseFirestore.getInstance();
			db.collection("users/" + this.getStoredUserId() + "/patients").get(fetchSource)
					.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
						@Override
						public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

							if (queryDocumentSnapshots != null) {
								for (QueryDocumentSnapshot patientDocument : queryDocumentSnapshots) {
									Patient patient = patientDocument.toObject(Patient.class);
									patientNames.add(patient.name);
								}
								if (patientNames.size() > 0) {
									// Creating the instance of PopupMenu
									final PopupMenu popupMenu = new PopupMenu(WeekViewActivity.this, view);

									int numberItem = 1;
									for (String s : patientNames) {
										popupMenu.getMenu().add(0, numberItem, numberItem, s);
										numberItem++;
									}

									popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
										public boolean onMenuItemClick(MenuItem item) {

											// The item title is the patient name itself, so the
											// search compares event titles with exactly this text.
											String patientName = item.getTitle().toString();

											new SearchEventsTask(WeekViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, patientName);

											return true;
										}
									});

									popupMenu.show();

								} else {
									Toast.makeText(context, WeekViewActivity.this.getString(R.string.empty), Toast.LENGTH_LONG).show();
								}
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							if (!isGuestMode()) {
								Toast.makeText(WeekViewActivity.this, e.toString(), Toast.LENGTH_LONG).show();
							}
						}
					});

		} catch (Exception ex) {
			Toast.makeText(this.context, ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the edit dialog for a tapped event button. It finds the button's slot by id to get the
	 * event id, reads that event's instances from the provider, and copies the chosen instance's
	 * fields into the dialog arguments, with empty strings and default color values for missing
	 * ones.
	 */
	public View.OnClickListener slotClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			Button button = (Button) view;

			view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));

			// If no slot carries the tapped id, index 0 stays and the first placed button's event
			// is opened.
			int slotIndex = 0;
			for (int i = 0; i < slots.size(); i++) {

				DateParts slot = slots.get(i);
				int slotId = slot.year;

				if (button.getId() == slotId) {
					slotIndex = i;
					break;
				}
			}
			// timeMillis in a slot holds the event id, not a time, as createSlot stores it.
			Long eventID = slots.get(slotIndex).timeMillis;
			String title = "";
			String description = "";
			String hasAlarm = "";
			String colorKey = "1";
			String color = String.valueOf(Color.parseColor("#ACACAA"));
			Long eventBegin = Long.valueOf(0);
			Long eventEnd = Long.valueOf(0);

			// the ID of the record
			String eventIDstring = eventID.toString();

			// Get the event data
			ContentResolver cr;
			cr = WeekViewActivity.this.getContentResolver();
			String selection = CalendarContract.Instances.EVENT_ID + " = ?";
			String[] selectionArgs = new String[]{eventIDstring};

			// search from 2013 until ten years after the current year
			Calendar mCalendar = Calendar.getInstance();
			int currentYear = mCalendar.get(Calendar.YEAR);
			mCalendar.set(2013, 0, 1);
			// These locals shadow the activity's week range fields, which keep the displayed week
			// for the instance match below.
			long weekStartMillis = mCalendar.getTimeInMillis();
			mCalendar.set(currentYear + 10, 0, 1);

			long weekEndMillis = mCalendar.getTimeInMillis();
			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
					.buildUpon();
			ContentUris.appendId(builder, weekStartMillis);
			ContentUris.appendId(builder, weekEndMillis);

			String[] eventsList = (String[]) PROJECTION_COLUMNS.toArray(new String[PROJECTION_COLUMNS.size()]);
			Cursor events2 = cr.query(builder.build(), eventsList, selection, selectionArgs, null);

			if (events2 != null) {
				// For a recurring event, every instance in the window has the same EVENT_ID. The
				// loop stops at the instance on the tapped button's day of the displayed week, or
				// else keeps the values of the last row returned.
				String shownDay = events.get(button.getId() - 1000).name;
				if (events2.moveToFirst()) do {

					eventBegin = events2.getLong(PROJECTION_BEGIN_INDEX);
					eventEnd = events2.getLong(PROJECTION_END_INDEX);
					description = events2.getString(PROJECTION_DESCRIPTION_INDEX);
					title = events2.getString(PROJECTION_TITLE_INDEX);
					hasAlarm = events2.getString(PROJECTION_HAS_ALARM_INDEX);
					colorKey = events2.getString(PROJECTION_COLORKEY_ID_INDEX);
					color = events2.getString(PROJECTION_COLOR_ID_INDEX);

					mCalendar.setTimeInMillis(eventBegin);
					// shownDay is the begin weekday number, as text, of the instance the button
					// was built from: button id minus 1000 is its index in events. An instance
					// qualifies when it overlaps the displayed week and begins on that weekday, so
					// for a weekly series spanning years only the instance in this week passes,
					// for example the one whose DAY_OF_WEEK is "3" for a Tuesday button.
					if (eventEnd >= WeekViewActivity.this.weekStartMillis && eventBegin < WeekViewActivity.this.weekEndMillis
							&& Integer.toString(mCalendar.get(Calendar.DAY_OF_WEEK)).equals(shownDay)) {
						break;
					}

				} while (events2.moveToNext());

				events2.close();
			}

			// prepare data for edit event box
			if (description == null) {
				// Null text columns become empty strings so the dialog gets non-null values.
				description = "";
			}

			if (title == null) {
				title = "";
			}

			if (hasAlarm == null) {
				hasAlarm = "";
			}

			FragmentManager fm = getSupportFragmentManager();
			// open edit event dialog
			EditAppointmentDialog dialog = new EditAppointmentDialog();

			final Bundle args = new Bundle();

			// The dialog receives the event id as text, title, description, begin and end in
			// milliseconds and the alarm flag. A missing color key falls back to "1" and a missing
			// color to the same default the load task applies to events without a color.
			args.putString("eventID", eventIDstring);
			args.putString("description", description);
			args.putString("title", title);
			args.putLong("begin", eventBegin);
			args.putLong("end", eventEnd);
			args.putString("has_alarm", hasAlarm);
			args.putString("parentActivity", activityKey);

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

				dialog.setArguments(args);
				dialog.show(fm, "dialog");
		}

	};

	/**
	 * Converts a span on one day to pixels at 210 dp per hour, that is 3.5 dp per minute, with the
	 * minute parts truncated by integer division before the density scale. Example at density 2.0:
	 * 9:00 to 9:30 gives 1890 and 1995 dp, a difference of 105 dp, so 210 pixels.
	 */
	public int eventHeightPx(int beginHour, int beginMinutes, int endHour, int endMinutes) {

		float scale = this.getResources().getDisplayMetrics().density;

		int begin = beginHour * 70 * 3 + ((beginMinutes * 70 * 3) / 60);
		int end = endHour * 70 * 3 + ((endMinutes * 70 * 3) / 60);

		int pixels = Math.round((end - begin) * scale);

		return pixels;
	}

	/**
	 * Handles a tap on one of the empty twenty-minute squares: it flashes the square, computes the
	 * square's start time within the displayed week and opens the new-appointment dialog for that
	 * time. Each square id maps to a day offset from the week's first day, an hour and a minute of
	 * 0, 20 or 40; an id outside the table does nothing.
	 */
	public void squareClicked(final View view) {

		// The gray background is set back to 0, which is transparent, one millisecond later on the
		// main thread.
		view.setBackgroundColor(Color.parseColor("#D8D8D8"));
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setBackgroundColor(0);
			}
		}, 1);

		// The copy keeps currentDate unchanged while the offsets are added.
		Calendar dayCalendar = Calendar.getInstance();

		// The activity was just created and the calendar is not ready
		try {
			dayCalendar.setTimeInMillis(currentDate.getTimeInMillis());
		} catch (Exception ex) {
			Toast.makeText(this, "Resetting Calendar...", Toast.LENGTH_LONG).show();
			showWeek(null);
			return;
		}

		// Starting from the first day of the week at midnight makes the offsets below relative to
		// the displayed week even if currentDate holds another day of it.
		dayCalendar.set(Calendar.DAY_OF_WEEK, currentDate.getFirstDayOfWeek());
		dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		dayCalendar.set(Calendar.MINUTE, 0);
		dayCalendar.set(Calendar.SECOND, 0);
		dayCalendar.set(Calendar.MILLISECOND, 0);

		new DateFormatter();

		// each square is named after its day of the week and its twenty minute time range
		int dayOffset;
		int hour;
		int minute;
			// Each day has one case per twenty-minute step from 00:00 to 23:40. Example:
			// square_third_day_940_10 gives offset 2, hour 9 and minute 40, so the time is the
			// third day of the displayed week at 09:40.
			switch (view.getId()) {
				case R.id.square_first_day_0_020: dayOffset = 0; hour = 0; minute = 0; break;
				case R.id.square_first_day_020_040: dayOffset = 0; hour = 0; minute = 20; break;
				case R.id.square_first_day_040_1: dayOffset = 0; hour = 0; minute = 40; break;
				case R.id.square_first_day_1_120: dayOffset = 0; hour = 1; minute = 0; break;
				case R.id.square_first_day_120_140: dayOffset = 0; hour = 1; minute = 20; break;
				case R.id.square_first_day_140_2: dayOffset = 0; hour = 1; minute = 40; break;
				case R.id.square_first_day_2_220: dayOffset = 0; hour = 2; minute = 0; break;
				case R.id.square_first_day_220_240: dayOffset = 0; hour = 2; minute = 20; break;
				case R.id.square_first_day_240_3: dayOffset = 0; hour = 2; minute = 40; break;
				case R.id.square_first_day_3_320: dayOffset = 0; hour = 3; minute = 0; break;
				case R.id.square_first_day_320_340: dayOffset = 0; hour = 3; minute = 20; break;
				case R.id.square_first_day_340_4: dayOffset = 0; hour = 3; minute = 40; break;
				case R.id.square_first_day_4_420: dayOffset = 0; hour = 4; minute = 0; break;
				case R.id.square_first_day_420_440: dayOffset = 0; hour = 4; minute = 20; break;
				case R.id.square_first_day_440_5: dayOffset = 0; hour = 4; minute = 40; break;
				case R.id.square_first_day_5_520: dayOffset = 0; hour = 5; minute = 0; break;
				case R.id.square_first_day_520_540: dayOffset = 0; hour = 5; minute = 20; break;
				case R.id.square_first_day_540_6: dayOffset = 0; hour = 5; minute = 40; break;
				case R.id.square_first_day_6_620: dayOffset = 0; hour = 6; minute = 0; break;
				case R.id.square_first_day_620_640: dayOffset = 0; hour = 6; minute = 20; break;
				case R.id.square_first_day_640_7: dayOffset = 0; hour = 6; minute = 40; break;
				case R.id.square_first_day_7_720: dayOffset = 0; hour = 7; minute = 0; break;
				case R.id.square_first_day_720_740: dayOffset = 0; hour = 7; minute = 20; break;
				case R.id.square_first_day_740_8: dayOffset = 0; hour = 7; minute = 40; break;
				case R.id.square_first_day_8_820: dayOffset = 0; hour = 8; minute = 0; break;
				case R.id.square_first_day_820_840: dayOffset = 0; hour = 8; minute = 20; break;
				case R.id.square_first_day_840_9: dayOffset = 0; hour = 8; minute = 40; break;
				case R.id.square_first_day_9_920: dayOffset = 0; hour = 9; minute = 0; break;
				case R.id.square_first_day_920_940: dayOffset = 0; hour = 9; minute = 20; break;
				case R.id.square_first_day_940_10: dayOffset = 0; hour = 9; minute = 40; break;
				case R.id.square_first_day_10_1020: dayOffset = 0; hour = 10; minute = 0; break;
				case R.id.square_first_day_1020_1040: dayOffset = 0; hour = 10; minute = 20; break;
				case R.id.square_first_day_1040_11: dayOffset = 0; hour = 10; minute = 40; break;
				case R.id.square_first_day_11_1120: dayOffset = 0; hour = 11; minute = 0; break;
				case R.id.square_first_day_1120_1140: dayOffset = 0; hour = 11; minute = 20; break;
				case R.id.square_first_day_1140_12: dayOffset = 0; hour = 11; minute = 40; break;
				case R.id.square_first_day_12_1220: dayOffset = 0; hour = 12; minute = 0; break;
				case R.id.square_first_day_1220_1240: dayOffset = 0; hour = 12; minute = 20; break;
				case R.id.square_first_day_1240_13: dayOffset = 0; hour = 12; minute = 40; break;
				case R.id.square_first_day_13_1320: dayOffset = 0; hour = 13; minute = 0; break;
				case R.id.square_first_day_1320_1340: dayOffset = 0; hour = 13; minute = 20; break;
				case R.id.square_first_day_1340_14: dayOffset = 0; hour = 13; minute = 40; break;
				case R.id.square_first_day_14_1420: dayOffset = 0; hour = 14; minute = 0; break;
				case R.id.square_first_day_1420_1440: dayOffset = 0; hour = 14; minute = 20; break;
				case R.id.square_first_day_1440_15: dayOffset = 0; hour = 14; minute = 40; break;
				case R.id.square_first_day_15_1520: dayOffset = 0; hour = 15; minute = 0; break;
				case R.id.square_first_day_1520_1540: dayOffset = 0; hour = 15; minute = 20; break;
				case R.id.square_first_day_1540_16: dayOffset = 0; hour = 15; minute = 40; break;
				case R.id.square_first_day_16_1620: dayOffset = 0; hour = 16; minute = 0; break;
				case R.id.square_first_day_1620_1640: dayOffset = 0; hour = 16; minute = 20; break;
				case R.id.square_first_day_1640_17: dayOffset = 0; hour = 16; minute = 40; break;
				case R.id.square_first_day_17_1720: dayOffset = 0; hour = 17; minute = 0; break;
				case R.id.square_first_day_1720_1740: dayOffset = 0; hour = 17; minute = 20; break;
				case R.id.square_first_day_1740_18: dayOffset = 0; hour = 17; minute = 40; break;
				case R.id.square_first_day_18_1820: dayOffset = 0; hour = 18; minute = 0; break;
				case R.id.square_first_day_1820_1840: dayOffset = 0; hour = 18; minute = 20; break;
				case R.id.square_first_day_1840_19: dayOffset = 0; hour = 18; minute = 40; break;
				case R.id.square_first_day_19_1920: dayOffset = 0; hour = 19; minute = 0; break;
				case R.id.square_first_day_1920_1940: dayOffset = 0; hour = 19; minute = 20; break;
				case R.id.square_first_day_1940_20: dayOffset = 0; hour = 19; minute = 40; break;
				case R.id.square_first_day_20_2020: dayOffset = 0; hour = 20; minute = 0; break;
				case R.id.square_first_day_2020_2040: dayOffset = 0; hour = 20; minute = 20; break;
				case R.id.square_first_day_2040_21: dayOffset = 0; hour = 20; minute = 40; break;
				case R.id.square_first_day_21_2120: dayOffset = 0; hour = 21; minute = 0; break;
				case R.id.square_first_day_2120_2140: dayOffset = 0; hour = 21; minute = 20; break;
				case R.id.square_first_day_2140_22: dayOffset = 0; hour = 21; minute = 40; break;
				case R.id.square_first_day_22_2220: dayOffset = 0; hour = 22; minute = 0; break;
				case R.id.square_first_day_2220_2240: dayOffset = 0; hour = 22; minute = 20; break;
				case R.id.square_first_day_2240_23: dayOffset = 0; hour = 22; minute = 40; break;
				case R.id.square_first_day_23_2320: dayOffset = 0; hour = 23; minute = 0; break;
				case R.id.square_first_day_2320_2340: dayOffset = 0; hour = 23; minute = 20; break;
				case R.id.square_first_day_2340_24: dayOffset = 0; hour = 23; minute = 40; break;

				case R.id.square_second_day_0_020: dayOffset = 1; hour = 0; minute = 0; break;
				case R.id.square_second_day_020_040: dayOffset = 1; hour = 0; minute = 20; break;
				case R.id.square_second_day_040_1: dayOffset = 1; hour = 0; minute = 40; break;
				case R.id.square_second_day_1_120: dayOffset = 1; hour = 1; minute = 0; break;
				case R.id.square_second_day_120_140: dayOffset = 1; hour = 1; minute = 20; break;
				case R.id.square_second_day_140_2: dayOffset = 1; hour = 1; minute = 40; break;
				case R.id.square_second_day_2_220: dayOffset = 1; hour = 2; minute = 0; break;
				case R.id.square_second_day_220_240: dayOffset = 1; hour = 2; minute = 20; break;
				case R.id.square_second_day_240_3: dayOffset = 1; hour = 2; minute = 40; break;
				case R.id.square_second_day_3_320: dayOffset = 1; hour = 3; minute = 0; break;
				case R.id.square_second_day_320_340: dayOffset = 1; hour = 3; minute = 20; break;
				case R.id.square_second_day_340_4: dayOffset = 1; hour = 3; minute = 40; break;
				case R.id.square_second_day_4_420: dayOffset = 1; hour = 4; minute = 0; break;
				case R.id.square_second_day_420_440: dayOffset = 1; hour = 4; minute = 20; break;
				case R.id.square_second_day_440_5: dayOffset = 1; hour = 4; minute = 40; break;
				case R.id.square_second_day_5_520: dayOffset = 1; hour = 5; minute = 0; break;
				case R.id.square_second_day_520_540: dayOffset = 1; hour = 5; minute = 20; break;
				case R.id.square_second_day_540_6: dayOffset = 1; hour = 5; minute = 40; break;
				case R.id.square_second_day_6_620: dayOffset = 1; hour = 6; minute = 0; break;
				case R.id.square_second_day_620_640: dayOffset = 1; hour = 6; minute = 20; break;
				case R.id.square_second_day_640_7: dayOffset = 1; hour = 6; minute = 40; break;
				case R.id.square_second_day_7_720: dayOffset = 1; hour = 7; minute = 0; break;
				case R.id.square_second_day_720_740: dayOffset = 1; hour = 7; minute = 20; break;
				case R.id.square_second_day_740_8: dayOffset = 1; hour = 7; minute = 40; break;
				case R.id.square_second_day_8_820: dayOffset = 1; hour = 8; minute = 0; break;
				case R.id.square_second_day_820_840: dayOffset = 1; hour = 8; minute = 20; break;
				case R.id.square_second_day_840_9: dayOffset = 1; hour = 8; minute = 40; break;
				case R.id.square_second_day_9_920: dayOffset = 1; hour = 9; minute = 0; break;
				case R.id.square_second_day_920_940: dayOffset = 1; hour = 9; minute = 20; break;
				case R.id.square_second_day_940_10: dayOffset = 1; hour = 9; minute = 40; break;
				case R.id.square_second_day_10_1020: dayOffset = 1; hour = 10; minute = 0; break;
				case R.id.square_second_day_1020_1040: dayOffset = 1; hour = 10; minute = 20; break;
				case R.id.square_second_day_1040_11: dayOffset = 1; hour = 10; minute = 40; break;
				case R.id.square_second_day_11_1120: dayOffset = 1; hour = 11; minute = 0; break;
				case R.id.square_second_day_1120_1140: dayOffset = 1; hour = 11; minute = 20; break;
				case R.id.square_second_day_1140_12: dayOffset = 1; hour = 11; minute = 40; break;
				case R.id.square_second_day_12_1220: dayOffset = 1; hour = 12; minute = 0; break;
				case R.id.square_second_day_1220_1240: dayOffset = 1; hour = 12; minute = 20; break;
				case R.id.square_second_day_1240_13: dayOffset = 1; hour = 12; minute = 40; break;
				case R.id.square_second_day_13_1320: dayOffset = 1; hour = 13; minute = 0; break;
				case R.id.square_second_day_1320_1340: dayOffset = 1; hour = 13; minute = 20; break;
				case R.id.square_second_day_1340_14: dayOffset = 1; hour = 13; minute = 40; break;
				case R.id.square_second_day_14_1420: dayOffset = 1; hour = 14; minute = 0; break;
				case R.id.square_second_day_1420_1440: dayOffset = 1; hour = 14; minute = 20; break;
				case R.id.square_second_day_1440_15: dayOffset = 1; hour = 14; minute = 40; break;
				case R.id.square_second_day_15_1520: dayOffset = 1; hour = 15; minute = 0; break;
				case R.id.square_second_day_1520_1540: dayOffset = 1; hour = 15; minute = 20; break;
				case R.id.square_second_day_1540_16: dayOffset = 1; hour = 15; minute = 40; break;
				case R.id.square_second_day_16_1620: dayOffset = 1; hour = 16; minute = 0; break;
				case R.id.square_second_day_1620_1640: dayOffset = 1; hour = 16; minute = 20; break;
				case R.id.square_second_day_1640_17: dayOffset = 1; hour = 16; minute = 40; break;
				case R.id.square_second_day_17_1720: dayOffset = 1; hour = 17; minute = 0; break;
				case R.id.square_second_day_1720_1740: dayOffset = 1; hour = 17; minute = 20; break;
				case R.id.square_second_day_1740_18: dayOffset = 1; hour = 17; minute = 40; break;
				case R.id.square_second_day_18_1820: dayOffset = 1; hour = 18; minute = 0; break;
				case R.id.square_second_day_1820_1840: dayOffset = 1; hour = 18; minute = 20; break;
				case R.id.square_second_day_1840_19: dayOffset = 1; hour = 18; minute = 40; break;
				case R.id.square_second_day_19_1920: dayOffset = 1; hour = 19; minute = 0; break;
				case R.id.square_second_day_1920_1940: dayOffset = 1; hour = 19; minute = 20; break;
				case R.id.square_second_day_1940_20: dayOffset = 1; hour = 19; minute = 40; break;
				case R.id.square_second_day_20_2020: dayOffset = 1; hour = 20; minute = 0; break;
				case R.id.square_second_day_2020_2040: dayOffset = 1; hour = 20; minute = 20; break;
				case R.id.square_second_day_2040_21: dayOffset = 1; hour = 20; minute = 40; break;
				case R.id.square_second_day_21_2120: dayOffset = 1; hour = 21; minute = 0; break;
				case R.id.square_second_day_2120_2140: dayOffset = 1; hour = 21; minute = 20; break;
				case R.id.square_second_day_2140_22: dayOffset = 1; hour = 21; minute = 40; break;
				case R.id.square_second_day_22_2220: dayOffset = 1; hour = 22; minute = 0; break;
				case R.id.square_second_day_2220_2240: dayOffset = 1; hour = 22; minute = 20; break;
				case R.id.square_second_day_2240_23: dayOffset = 1; hour = 22; minute = 40; break;
				case R.id.square_second_day_23_2320: dayOffset = 1; hour = 23; minute = 0; break;
				case R.id.square_second_day_2320_2340: dayOffset = 1; hour = 23; minute = 20; break;
				case R.id.square_second_day_2340_24: dayOffset = 1; hour = 23; minute = 40; break;

				case R.id.square_third_day_0_020: dayOffset = 2; hour = 0; minute = 0; break;
				case R.id.square_third_day_020_040: dayOffset = 2; hour = 0; minute = 20; break;
				case R.id.square_third_day_040_1: dayOffset = 2; hour = 0; minute = 40; break;
				case R.id.square_third_day_1_120: dayOffset = 2; hour = 1; minute = 0; break;
				case R.id.square_third_day_120_140: dayOffset = 2; hour = 1; minute = 20; break;
				case R.id.square_third_day_140_2: dayOffset = 2; hour = 1; minute = 40; break;
				case R.id.square_third_day_2_220: dayOffset = 2; hour = 2; minute = 0; break;
				case R.id.square_third_day_220_240: dayOffset = 2; hour = 2; minute = 20; break;
				case R.id.square_third_day_240_3: dayOffset = 2; hour = 2; minute = 40; break;
				case R.id.square_third_day_3_320: dayOffset = 2; hour = 3; minute = 0; break;
				case R.id.square_third_day_320_340: dayOffset = 2; hour = 3; minute = 20; break;
				case R.id.square_third_day_340_4: dayOffset = 2; hour = 3; minute = 40; break;
				case R.id.square_third_day_4_420: dayOffset = 2; hour = 4; minute = 0; break;
				case R.id.square_third_day_420_440: dayOffset = 2; hour = 4; minute = 20; break;
				case R.id.square_third_day_440_5: dayOffset = 2; hour = 4; minute = 40; break;
				case R.id.square_third_day_5_520: dayOffset = 2; hour = 5; minute = 0; break;
				case R.id.square_third_day_520_540: dayOffset = 2; hour = 5; minute = 20; break;
				case R.id.square_third_day_540_6: dayOffset = 2; hour = 5; minute = 40; break;
				case R.id.square_third_day_6_620: dayOffset = 2; hour = 6; minute = 0; break;
				case R.id.square_third_day_620_640: dayOffset = 2; hour = 6; minute = 20; break;
				case R.id.square_third_day_640_7: dayOffset = 2; hour = 6; minute = 40; break;
				case R.id.square_third_day_7_720: dayOffset = 2; hour = 7; minute = 0; break;
				case R.id.square_third_day_720_740: dayOffset = 2; hour = 7; minute = 20; break;
				case R.id.square_third_day_740_8: dayOffset = 2; hour = 7; minute = 40; break;
				case R.id.square_third_day_8_820: dayOffset = 2; hour = 8; minute = 0; break;
				case R.id.square_third_day_820_840: dayOffset = 2; hour = 8; minute = 20; break;
				case R.id.square_third_day_840_9: dayOffset = 2; hour = 8; minute = 40; break;
				case R.id.square_third_day_9_920: dayOffset = 2; hour = 9; minute = 0; break;
				case R.id.square_third_day_920_940: dayOffset = 2; hour = 9; minute = 20; break;
				case R.id.square_third_day_940_10: dayOffset = 2; hour = 9; minute = 40; break;
				case R.id.square_third_day_10_1020: dayOffset = 2; hour = 10; minute = 0; break;
				case R.id.square_third_day_1020_1040: dayOffset = 2; hour = 10; minute = 20; break;
				case R.id.square_third_day_1040_11: dayOffset = 2; hour = 10; minute = 40; break;
				case R.id.square_third_day_11_1120: dayOffset = 2; hour = 11; minute = 0; break;
				case R.id.square_third_day_1120_1140: dayOffset = 2; hour = 11; minute = 20; break;
				case R.id.square_third_day_1140_12: dayOffset = 2; hour = 11; minute = 40; break;
				case R.id.square_third_day_12_1220: dayOffset = 2; hour = 12; minute = 0; break;
				case R.id.square_third_day_1220_1240: dayOffset = 2; hour = 12; minute = 20; break;
				case R.id.square_third_day_1240_13: dayOffset = 2; hour = 12; minute = 40; break;
				case R.id.square_third_day_13_1320: dayOffset = 2; hour = 13; minute = 0; break;
				case R.id.square_third_day_1320_1340: dayOffset = 2; hour = 13; minute = 20; break;
				case R.id.square_third_day_1340_14: dayOffset = 2; hour = 13; minute = 40; break;
				case R.id.square_third_day_14_1420: dayOffset = 2; hour = 14; minute = 0; break;
				case R.id.square_third_day_1420_1440: dayOffset = 2; hour = 14; minute = 20; break;
				case R.id.square_third_day_1440_15: dayOffset = 2; hour = 14; minute = 40; break;
				case R.id.square_third_day_15_1520: dayOffset = 2; hour = 15; minute = 0; break;
				case R.id.square_third_day_1520_1540: dayOffset = 2; hour = 15; minute = 20; break;
				case R.id.square_third_day_1540_16: dayOffset = 2; hour = 15; minute = 40; break;
				case R.id.square_third_day_16_1620: dayOffset = 2; hour = 16; minute = 0; break;
				case R.id.square_third_day_1620_1640: dayOffset = 2; hour = 16; minute = 20; break;
				case R.id.square_third_day_1640_17: dayOffset = 2; hour = 16; minute = 40; break;
				case R.id.square_third_day_17_1720: dayOffset = 2; hour = 17; minute = 0; break;
				case R.id.square_third_day_1720_1740: dayOffset = 2; hour = 17; minute = 20; break;
				case R.id.square_third_day_1740_18: dayOffset = 2; hour = 17; minute = 40; break;
				case R.id.square_third_day_18_1820: dayOffset = 2; hour = 18; minute = 0; break;
				case R.id.square_third_day_1820_1840: dayOffset = 2; hour = 18; minute = 20; break;
				case R.id.square_third_day_1840_19: dayOffset = 2; hour = 18; minute = 40; break;
				case R.id.square_third_day_19_1920: dayOffset = 2; hour = 19; minute = 0; break;
				case R.id.square_third_day_1920_1940: dayOffset = 2; hour = 19; minute = 20; break;
				case R.id.square_third_day_1940_20: dayOffset = 2; hour = 19; minute = 40; break;
				case R.id.square_third_day_20_2020: dayOffset = 2; hour = 20; minute = 0; break;
				case R.id.square_third_day_2020_2040: dayOffset = 2; hour = 20; minute = 20; break;
				case R.id.square_third_day_2040_21: dayOffset = 2; hour = 20; minute = 40; break;
				case R.id.square_third_day_21_2120: dayOffset = 2; hour = 21; minute = 0; break;
				case R.id.square_third_day_2120_2140: dayOffset = 2; hour = 21; minute = 20; break;
				case R.id.square_third_day_2140_22: dayOffset = 2; hour = 21; minute = 40; break;
				case R.id.square_third_day_22_2220: dayOffset = 2; hour = 22; minute = 0; break;
				case R.id.square_third_day_2220_2240: dayOffset = 2; hour = 22; minute = 20; break;
				case R.id.square_third_day_2240_23: dayOffset = 2; hour = 22; minute = 40; break;
				case R.id.square_third_day_23_2320: dayOffset = 2; hour = 23; minute = 0; break;
				case R.id.square_third_day_2320_2340: dayOffset = 2; hour = 23; minute = 20; break;
				case R.id.square_third_day_2340_24: dayOffset = 2; hour = 23; minute = 40; break;

				case R.id.square_fourth_day_0_020: dayOffset = 3; hour = 0; minute = 0; break;
				case R.id.square_fourth_day_020_040: dayOffset = 3; hour = 0; minute = 20; break;
				case R.id.square_fourth_day_040_1: dayOffset = 3; hour = 0; minute = 40; break;
				case R.id.square_fourth_day_1_120: dayOffset = 3; hour = 1; minute = 0; break;
				case R.id.square_fourth_day_120_140: dayOffset = 3; hour = 1; minute = 20; break;
				case R.id.square_fourth_day_140_2: dayOffset = 3; hour = 1; minute = 40; break;
				case R.id.square_fourth_day_2_220: dayOffset = 3; hour = 2; minute = 0; break;
				case R.id.square_fourth_day_220_240: dayOffset = 3; hour = 2; minute = 20; break;
				case R.id.square_fourth_day_240_3: dayOffset = 3; hour = 2; minute = 40; break;
				case R.id.square_fourth_day_3_320: dayOffset = 3; hour = 3; minute = 0; break;
				case R.id.square_fourth_day_320_340: dayOffset = 3; hour = 3; minute = 20; break;
				case R.id.square_fourth_day_340_4: dayOffset = 3; hour = 3; minute = 40; break;
				case R.id.square_fourth_day_4_420: dayOffset = 3; hour = 4; minute = 0; break;
				case R.id.square_fourth_day_420_440: dayOffset = 3; hour = 4; minute = 20; break;
				case R.id.square_fourth_day_440_5: dayOffset = 3; hour = 4; minute = 40; break;
				case R.id.square_fourth_day_5_520: dayOffset = 3; hour = 5; minute = 0; break;
				case R.id.square_fourth_day_520_540: dayOffset = 3; hour = 5; minute = 20; break;
				case R.id.square_fourth_day_540_6: dayOffset = 3; hour = 5; minute = 40; break;
				case R.id.square_fourth_day_6_620: dayOffset = 3; hour = 6; minute = 0; break;
				case R.id.square_fourth_day_620_640: dayOffset = 3; hour = 6; minute = 20; break;
				case R.id.square_fourth_day_640_7: dayOffset = 3; hour = 6; minute = 40; break;
				case R.id.square_fourth_day_7_720: dayOffset = 3; hour = 7; minute = 0; break;
				case R.id.square_fourth_day_720_740: dayOffset = 3; hour = 7; minute = 20; break;
				case R.id.square_fourth_day_740_8: dayOffset = 3; hour = 7; minute = 40; break;
				case R.id.square_fourth_day_8_820: dayOffset = 3; hour = 8; minute = 0; break;
				case R.id.square_fourth_day_820_840: dayOffset = 3; hour = 8; minute = 20; break;
				case R.id.square_fourth_day_840_9: dayOffset = 3; hour = 8; minute = 40; break;
				case R.id.square_fourth_day_9_920: dayOffset = 3; hour = 9; minute = 0; break;
				case R.id.square_fourth_day_920_940: dayOffset = 3; hour = 9; minute = 20; break;
				case R.id.square_fourth_day_940_10: dayOffset = 3; hour = 9; minute = 40; break;
				case R.id.square_fourth_day_10_1020: dayOffset = 3; hour = 10; minute = 0; break;
				case R.id.square_fourth_day_1020_1040: dayOffset = 3; hour = 10; minute = 20; break;
				case R.id.square_fourth_day_1040_11: dayOffset = 3; hour = 10; minute = 40; break;
				case R.id.square_fourth_day_11_1120: dayOffset = 3; hour = 11; minute = 0; break;
				case R.id.square_fourth_day_1120_1140: dayOffset = 3; hour = 11; minute = 20; break;
				case R.id.square_fourth_day_1140_12: dayOffset = 3; hour = 11; minute = 40; break;
				case R.id.square_fourth_day_12_1220: dayOffset = 3; hour = 12; minute = 0; break;
				case R.id.square_fourth_day_1220_1240: dayOffset = 3; hour = 12; minute = 20; break;
				case R.id.square_fourth_day_1240_13: dayOffset = 3; hour = 12; minute = 40; break;
				case R.id.square_fourth_day_13_1320: dayOffset = 3; hour = 13; minute = 0; break;
				case R.id.square_fourth_day_1320_1340: dayOffset = 3; hour = 13; minute = 20; break;
				case R.id.square_fourth_day_1340_14: dayOffset = 3; hour = 13; minute = 40; break;
				case R.id.square_fourth_day_14_1420: dayOffset = 3; hour = 14; minute = 0; break;
				case R.id.square_fourth_day_1420_1440: dayOffset = 3; hour = 14; minute = 20; break;
				case R.id.square_fourth_day_1440_15: dayOffset = 3; hour = 14; minute = 40; break;
				case R.id.square_fourth_day_15_1520: dayOffset = 3; hour = 15; minute = 0; break;
				case R.id.square_fourth_day_1520_1540: dayOffset = 3; hour = 15; minute = 20; break;
				case R.id.square_fourth_day_1540_16: dayOffset = 3; hour = 15; minute = 40; break;
				case R.id.square_fourth_day_16_1620: dayOffset = 3; hour = 16; minute = 0; break;
				case R.id.square_fourth_day_1620_1640: dayOffset = 3; hour = 16; minute = 20; break;
				case R.id.square_fourth_day_1640_17: dayOffset = 3; hour = 16; minute = 40; break;
				case R.id.square_fourth_day_17_1720: dayOffset = 3; hour = 17; minute = 0; break;
				case R.id.square_fourth_day_1720_1740: dayOffset = 3; hour = 17; minute = 20; break;
				case R.id.square_fourth_day_1740_18: dayOffset = 3; hour = 17; minute = 40; break;
				case R.id.square_fourth_day_18_1820: dayOffset = 3; hour = 18; minute = 0; break;
				case R.id.square_fourth_day_1820_1840: dayOffset = 3; hour = 18; minute = 20; break;
				case R.id.square_fourth_day_1840_19: dayOffset = 3; hour = 18; minute = 40; break;
				case R.id.square_fourth_day_19_1920: dayOffset = 3; hour = 19; minute = 0; break;
				case R.id.square_fourth_day_1920_1940: dayOffset = 3; hour = 19; minute = 20; break;
				case R.id.square_fourth_day_1940_20: dayOffset = 3; hour = 19; minute = 40; break;
				case R.id.square_fourth_day_20_2020: dayOffset = 3; hour = 20; minute = 0; break;
				case R.id.square_fourth_day_2020_2040: dayOffset = 3; hour = 20; minute = 20; break;
				case R.id.square_fourth_day_2040_21: dayOffset = 3; hour = 20; minute = 40; break;
				case R.id.square_fourth_day_21_2120: dayOffset = 3; hour = 21; minute = 0; break;
				case R.id.square_fourth_day_2120_2140: dayOffset = 3; hour = 21; minute = 20; break;
				case R.id.square_fourth_day_2140_22: dayOffset = 3; hour = 21; minute = 40; break;
				case R.id.square_fourth_day_22_2220: dayOffset = 3; hour = 22; minute = 0; break;
				case R.id.square_fourth_day_2220_2240: dayOffset = 3; hour = 22; minute = 20; break;
				case R.id.square_fourth_day_2240_23: dayOffset = 3; hour = 22; minute = 40; break;
				case R.id.square_fourth_day_23_2320: dayOffset = 3; hour = 23; minute = 0; break;
				case R.id.square_fourth_day_2320_2340: dayOffset = 3; hour = 23; minute = 20; break;
				case R.id.square_fourth_day_2340_24: dayOffset = 3; hour = 23; minute = 40; break;

				case R.id.square_fifth_day_0_020: dayOffset = 4; hour = 0; minute = 0; break;
				case R.id.square_fifth_day_020_040: dayOffset = 4; hour = 0; minute = 20; break;
				case R.id.square_fifth_day_040_1: dayOffset = 4; hour = 0; minute = 40; break;
				case R.id.square_fifth_day_1_120: dayOffset = 4; hour = 1; minute = 0; break;
				case R.id.square_fifth_day_120_140: dayOffset = 4; hour = 1; minute = 20; break;
				case R.id.square_fifth_day_140_2: dayOffset = 4; hour = 1; minute = 40; break;
				case R.id.square_fifth_day_2_220: dayOffset = 4; hour = 2; minute = 0; break;
				case R.id.square_fifth_day_220_240: dayOffset = 4; hour = 2; minute = 20; break;
				case R.id.square_fifth_day_240_3: dayOffset = 4; hour = 2; minute = 40; break;
				case R.id.square_fifth_day_3_320: dayOffset = 4; hour = 3; minute = 0; break;
				case R.id.square_fifth_day_320_340: dayOffset = 4; hour = 3; minute = 20; break;
				case R.id.square_fifth_day_340_4: dayOffset = 4; hour = 3; minute = 40; break;
				case R.id.square_fifth_day_4_420: dayOffset = 4; hour = 4; minute = 0; break;
				case R.id.square_fifth_day_420_440: dayOffset = 4; hour = 4; minute = 20; break;
				case R.id.square_fifth_day_440_5: dayOffset = 4; hour = 4; minute = 40; break;
				case R.id.square_fifth_day_5_520: dayOffset = 4; hour = 5; minute = 0; break;
				case R.id.square_fifth_day_520_540: dayOffset = 4; hour = 5; minute = 20; break;
				case R.id.square_fifth_day_540_6: dayOffset = 4; hour = 5; minute = 40; break;
				case R.id.square_fifth_day_6_620: dayOffset = 4; hour = 6; minute = 0; break;
				case R.id.square_fifth_day_620_640: dayOffset = 4; hour = 6; minute = 20; break;
				case R.id.square_fifth_day_640_7: dayOffset = 4; hour = 6; minute = 40; break;
				case R.id.square_fifth_day_7_720: dayOffset = 4; hour = 7; minute = 0; break;
				case R.id.square_fifth_day_720_740: dayOffset = 4; hour = 7; minute = 20; break;
				case R.id.square_fifth_day_740_8: dayOffset = 4; hour = 7; minute = 40; break;
				case R.id.square_fifth_day_8_820: dayOffset = 4; hour = 8; minute = 0; break;
				case R.id.square_fifth_day_820_840: dayOffset = 4; hour = 8; minute = 20; break;
				case R.id.square_fifth_day_840_9: dayOffset = 4; hour = 8; minute = 40; break;
				case R.id.square_fifth_day_9_920: dayOffset = 4; hour = 9; minute = 0; break;
				case R.id.square_fifth_day_920_940: dayOffset = 4; hour = 9; minute = 20; break;
				case R.id.square_fifth_day_940_10: dayOffset = 4; hour = 9; minute = 40; break;
				case R.id.square_fifth_day_10_1020: dayOffset = 4; hour = 10; minute = 0; break;
				case R.id.square_fifth_day_1020_1040: dayOffset = 4; hour = 10; minute = 20; break;
				case R.id.square_fifth_day_1040_11: dayOffset = 4; hour = 10; minute = 40; break;
				case R.id.square_fifth_day_11_1120: dayOffset = 4; hour = 11; minute = 0; break;
				case R.id.square_fifth_day_1120_1140: dayOffset = 4; hour = 11; minute = 20; break;
				case R.id.square_fifth_day_1140_12: dayOffset = 4; hour = 11; minute = 40; break;
				case R.id.square_fifth_day_12_1220: dayOffset = 4; hour = 12; minute = 0; break;
				case R.id.square_fifth_day_1220_1240: dayOffset = 4; hour = 12; minute = 20; break;
				case R.id.square_fifth_day_1240_13: dayOffset = 4; hour = 12; minute = 40; break;
				case R.id.square_fifth_day_13_1320: dayOffset = 4; hour = 13; minute = 0; break;
				case R.id.square_fifth_day_1320_1340: dayOffset = 4; hour = 13; minute = 20; break;
				case R.id.square_fifth_day_1340_14: dayOffset = 4; hour = 13; minute = 40; break;
				case R.id.square_fifth_day_14_1420: dayOffset = 4; hour = 14; minute = 0; break;
				case R.id.square_fifth_day_1420_1440: dayOffset = 4; hour = 14; minute = 20; break;
				case R.id.square_fifth_day_1440_15: dayOffset = 4; hour = 14; minute = 40; break;
				case R.id.square_fifth_day_15_1520: dayOffset = 4; hour = 15; minute = 0; break;
				case R.id.square_fifth_day_1520_1540: dayOffset = 4; hour = 15; minute = 20; break;
				case R.id.square_fifth_day_1540_16: dayOffset = 4; hour = 15; minute = 40; break;
				case R.id.square_fifth_day_16_1620: dayOffset = 4; hour = 16; minute = 0; break;
				case R.id.square_fifth_day_1620_1640: dayOffset = 4; hour = 16; minute = 20; break;
				case R.id.square_fifth_day_1640_17: dayOffset = 4; hour = 16; minute = 40; break;
				case R.id.square_fifth_day_17_1720: dayOffset = 4; hour = 17; minute = 0; break;
				case R.id.square_fifth_day_1720_1740: dayOffset = 4; hour = 17; minute = 20; break;
				case R.id.square_fifth_day_1740_18: dayOffset = 4; hour = 17; minute = 40; break;
				case R.id.square_fifth_day_18_1820: dayOffset = 4; hour = 18; minute = 0; break;
				case R.id.square_fifth_day_1820_1840: dayOffset = 4; hour = 18; minute = 20; break;
				case R.id.square_fifth_day_1840_19: dayOffset = 4; hour = 18; minute = 40; break;
				case R.id.square_fifth_day_19_1920: dayOffset = 4; hour = 19; minute = 0; break;
				case R.id.square_fifth_day_1920_1940: dayOffset = 4; hour = 19; minute = 20; break;
				case R.id.square_fifth_day_1940_20: dayOffset = 4; hour = 19; minute = 40; break;
				case R.id.square_fifth_day_20_2020: dayOffset = 4; hour = 20; minute = 0; break;
				case R.id.square_fifth_day_2020_2040: dayOffset = 4; hour = 20; minute = 20; break;
				case R.id.square_fifth_day_2040_21: dayOffset = 4; hour = 20; minute = 40; break;
				case R.id.square_fifth_day_21_2120: dayOffset = 4; hour = 21; minute = 0; break;
				case R.id.square_fifth_day_2120_2140: dayOffset = 4; hour = 21; minute = 20; break;
				case R.id.square_fifth_day_2140_22: dayOffset = 4; hour = 21; minute = 40; break;
				case R.id.square_fifth_day_22_2220: dayOffset = 4; hour = 22; minute = 0; break;
				case R.id.square_fifth_day_2220_2240: dayOffset = 4; hour = 22; minute = 20; break;
				case R.id.square_fifth_day_2240_23: dayOffset = 4; hour = 22; minute = 40; break;
				case R.id.square_fifth_day_23_2320: dayOffset = 4; hour = 23; minute = 0; break;
				case R.id.square_fifth_day_2320_2340: dayOffset = 4; hour = 23; minute = 20; break;
				case R.id.square_fifth_day_2340_24: dayOffset = 4; hour = 23; minute = 40; break;

				case R.id.square_sixth_day_0_020: dayOffset = 5; hour = 0; minute = 0; break;
				case R.id.square_sixth_day_020_040: dayOffset = 5; hour = 0; minute = 20; break;
				case R.id.square_sixth_day_040_1: dayOffset = 5; hour = 0; minute = 40; break;
				case R.id.square_sixth_day_1_120: dayOffset = 5; hour = 1; minute = 0; break;
				case R.id.square_sixth_day_120_140: dayOffset = 5; hour = 1; minute = 20; break;
				case R.id.square_sixth_day_140_2: dayOffset = 5; hour = 1; minute = 40; break;
				case R.id.square_sixth_day_2_220: dayOffset = 5; hour = 2; minute = 0; break;
				case R.id.square_sixth_day_220_240: dayOffset = 5; hour = 2; minute = 20; break;
				case R.id.square_sixth_day_240_3: dayOffset = 5; hour = 2; minute = 40; break;
				case R.id.square_sixth_day_3_320: dayOffset = 5; hour = 3; minute = 0; break;
				case R.id.square_sixth_day_320_340: dayOffset = 5; hour = 3; minute = 20; break;
				case R.id.square_sixth_day_340_4: dayOffset = 5; hour = 3; minute = 40; break;
				case R.id.square_sixth_day_4_420: dayOffset = 5; hour = 4; minute = 0; break;
				case R.id.square_sixth_day_420_440: dayOffset = 5; hour = 4; minute = 20; break;
				case R.id.square_sixth_day_440_5: dayOffset = 5; hour = 4; minute = 40; break;
				case R.id.square_sixth_day_5_520: dayOffset = 5; hour = 5; minute = 0; break;
				case R.id.square_sixth_day_520_540: dayOffset = 5; hour = 5; minute = 20; break;
				case R.id.square_sixth_day_540_6: dayOffset = 5; hour = 5; minute = 40; break;
				case R.id.square_sixth_day_6_620: dayOffset = 5; hour = 6; minute = 0; break;
				case R.id.square_sixth_day_620_640: dayOffset = 5; hour = 6; minute = 20; break;
				case R.id.square_sixth_day_640_7: dayOffset = 5; hour = 6; minute = 40; break;
				case R.id.square_sixth_day_7_720: dayOffset = 5; hour = 7; minute = 0; break;
				case R.id.square_sixth_day_720_740: dayOffset = 5; hour = 7; minute = 20; break;
				case R.id.square_sixth_day_740_8: dayOffset = 5; hour = 7; minute = 40; break;
				case R.id.square_sixth_day_8_820: dayOffset = 5; hour = 8; minute = 0; break;
				case R.id.square_sixth_day_820_840: dayOffset = 5; hour = 8; minute = 20; break;
				case R.id.square_sixth_day_840_9: dayOffset = 5; hour = 8; minute = 40; break;
				case R.id.square_sixth_day_9_920: dayOffset = 5; hour = 9; minute = 0; break;
				case R.id.square_sixth_day_920_940: dayOffset = 5; hour = 9; minute = 20; break;
				case R.id.square_sixth_day_940_10: dayOffset = 5; hour = 9; minute = 40; break;
				case R.id.square_sixth_day_10_1020: dayOffset = 5; hour = 10; minute = 0; break;
				case R.id.square_sixth_day_1020_1040: dayOffset = 5; hour = 10; minute = 20; break;
				case R.id.square_sixth_day_1040_11: dayOffset = 5; hour = 10; minute = 40; break;
				case R.id.square_sixth_day_11_1120: dayOffset = 5; hour = 11; minute = 0; break;
				case R.id.square_sixth_day_1120_1140: dayOffset = 5; hour = 11; minute = 20; break;
				case R.id.square_sixth_day_1140_12: dayOffset = 5; hour = 11; minute = 40; break;
				case R.id.square_sixth_day_12_1220: dayOffset = 5; hour = 12; minute = 0; break;
				case R.id.square_sixth_day_1220_1240: dayOffset = 5; hour = 12; minute = 20; break;
				case R.id.square_sixth_day_1240_13: dayOffset = 5; hour = 12; minute = 40; break;
				case R.id.square_sixth_day_13_1320: dayOffset = 5; hour = 13; minute = 0; break;
				case R.id.square_sixth_day_1320_1340: dayOffset = 5; hour = 13; minute = 20; break;
				case R.id.square_sixth_day_1340_14: dayOffset = 5; hour = 13; minute = 40; break;
				case R.id.square_sixth_day_14_1420: dayOffset = 5; hour = 14; minute = 0; break;
				case R.id.square_sixth_day_1420_1440: dayOffset = 5; hour = 14; minute = 20; break;
				case R.id.square_sixth_day_1440_15: dayOffset = 5; hour = 14; minute = 40; break;
				case R.id.square_sixth_day_15_1520: dayOffset = 5; hour = 15; minute = 0; break;
				case R.id.square_sixth_day_1520_1540: dayOffset = 5; hour = 15; minute = 20; break;
				case R.id.square_sixth_day_1540_16: dayOffset = 5; hour = 15; minute = 40; break;
				case R.id.square_sixth_day_16_1620: dayOffset = 5; hour = 16; minute = 0; break;
				case R.id.square_sixth_day_1620_1640: dayOffset = 5; hour = 16; minute = 20; break;
				case R.id.square_sixth_day_1640_17: dayOffset = 5; hour = 16; minute = 40; break;
				case R.id.square_sixth_day_17_1720: dayOffset = 5; hour = 17; minute = 0; break;
				case R.id.square_sixth_day_1720_1740: dayOffset = 5; hour = 17; minute = 20; break;
				case R.id.square_sixth_day_1740_18: dayOffset = 5; hour = 17; minute = 40; break;
				case R.id.square_sixth_day_18_1820: dayOffset = 5; hour = 18; minute = 0; break;
				case R.id.square_sixth_day_1820_1840: dayOffset = 5; hour = 18; minute = 20; break;
				case R.id.square_sixth_day_1840_19: dayOffset = 5; hour = 18; minute = 40; break;
				case R.id.square_sixth_day_19_1920: dayOffset = 5; hour = 19; minute = 0; break;
				case R.id.square_sixth_day_1920_1940: dayOffset = 5; hour = 19; minute = 20; break;
				case R.id.square_sixth_day_1940_20: dayOffset = 5; hour = 19; minute = 40; break;
				case R.id.square_sixth_day_20_2020: dayOffset = 5; hour = 20; minute = 0; break;
				case R.id.square_sixth_day_2020_2040: dayOffset = 5; hour = 20; minute = 20; break;
				case R.id.square_sixth_day_2040_21: dayOffset = 5; hour = 20; minute = 40; break;
				case R.id.square_sixth_day_21_2120: dayOffset = 5; hour = 21; minute = 0; break;
				case R.id.square_sixth_day_2120_2140: dayOffset = 5; hour = 21; minute = 20; break;
				case R.id.square_sixth_day_2140_22: dayOffset = 5; hour = 21; minute = 40; break;
				case R.id.square_sixth_day_22_2220: dayOffset = 5; hour = 22; minute = 0; break;
				case R.id.square_sixth_day_2220_2240: dayOffset = 5; hour = 22; minute = 20; break;
				case R.id.square_sixth_day_2240_23: dayOffset = 5; hour = 22; minute = 40; break;
				case R.id.square_sixth_day_23_2320: dayOffset = 5; hour = 23; minute = 0; break;
				case R.id.square_sixth_day_2320_2340: dayOffset = 5; hour = 23; minute = 20; break;
				case R.id.square_sixth_day_2340_24: dayOffset = 5; hour = 23; minute = 40; break;

				case R.id.square_seventh_day_0_020: dayOffset = 6; hour = 0; minute = 0; break;
				case R.id.square_seventh_day_020_040: dayOffset = 6; hour = 0; minute = 20; break;
				case R.id.square_seventh_day_040_1: dayOffset = 6; hour = 0; minute = 40; break;
				case R.id.square_seventh_day_1_120: dayOffset = 6; hour = 1; minute = 0; break;
				case R.id.square_seventh_day_120_140: dayOffset = 6; hour = 1; minute = 20; break;
				case R.id.square_seventh_day_140_2: dayOffset = 6; hour = 1; minute = 40; break;
				case R.id.square_seventh_day_2_220: dayOffset = 6; hour = 2; minute = 0; break;
				case R.id.square_seventh_day_220_240: dayOffset = 6; hour = 2; minute = 20; break;
				case R.id.square_seventh_day_240_3: dayOffset = 6; hour = 2; minute = 40; break;
				case R.id.square_seventh_day_3_320: dayOffset = 6; hour = 3; minute = 0; break;
				case R.id.square_seventh_day_320_340: dayOffset = 6; hour = 3; minute = 20; break;
				case R.id.square_seventh_day_340_4: dayOffset = 6; hour = 3; minute = 40; break;
				case R.id.square_seventh_day_4_420: dayOffset = 6; hour = 4; minute = 0; break;
				case R.id.square_seventh_day_420_440: dayOffset = 6; hour = 4; minute = 20; break;
				case R.id.square_seventh_day_440_5: dayOffset = 6; hour = 4; minute = 40; break;
				case R.id.square_seventh_day_5_520: dayOffset = 6; hour = 5; minute = 0; break;
				case R.id.square_seventh_day_520_540: dayOffset = 6; hour = 5; minute = 20; break;
				case R.id.square_seventh_day_540_6: dayOffset = 6; hour = 5; minute = 40; break;
				case R.id.square_seventh_day_6_620: dayOffset = 6; hour = 6; minute = 0; break;
				case R.id.square_seventh_day_620_640: dayOffset = 6; hour = 6; minute = 20; break;
				case R.id.square_seventh_day_640_7: dayOffset = 6; hour = 6; minute = 40; break;
				case R.id.square_seventh_day_7_720: dayOffset = 6; hour = 7; minute = 0; break;
				case R.id.square_seventh_day_720_740: dayOffset = 6; hour = 7; minute = 20; break;
				case R.id.square_seventh_day_740_8: dayOffset = 6; hour = 7; minute = 40; break;
				case R.id.square_seventh_day_8_820: dayOffset = 6; hour = 8; minute = 0; break;
				case R.id.square_seventh_day_820_840: dayOffset = 6; hour = 8; minute = 20; break;
				case R.id.square_seventh_day_840_9: dayOffset = 6; hour = 8; minute = 40; break;
				case R.id.square_seventh_day_9_920: dayOffset = 6; hour = 9; minute = 0; break;
				case R.id.square_seventh_day_920_940: dayOffset = 6; hour = 9; minute = 20; break;
				case R.id.square_seventh_day_940_10: dayOffset = 6; hour = 9; minute = 40; break;
				case R.id.square_seventh_day_10_1020: dayOffset = 6; hour = 10; minute = 0; break;
				case R.id.square_seventh_day_1020_1040: dayOffset = 6; hour = 10; minute = 20; break;
				case R.id.square_seventh_day_1040_11: dayOffset = 6; hour = 10; minute = 40; break;
				case R.id.square_seventh_day_11_1120: dayOffset = 6; hour = 11; minute = 0; break;
				case R.id.square_seventh_day_1120_1140: dayOffset = 6; hour = 11; minute = 20; break;
				case R.id.square_seventh_day_1140_12: dayOffset = 6; hour = 11; minute = 40; break;
				case R.id.square_seventh_day_12_1220: dayOffset = 6; hour = 12; minute = 0; break;
				case R.id.square_seventh_day_1220_1240: dayOffset = 6; hour = 12; minute = 20; break;
				case R.id.square_seventh_day_1240_13: dayOffset = 6; hour = 12; minute = 40; break;
				case R.id.square_seventh_day_13_1320: dayOffset = 6; hour = 13; minute = 0; break;
				case R.id.square_seventh_day_1320_1340: dayOffset = 6; hour = 13; minute = 20; break;
				case R.id.square_seventh_day_1340_14: dayOffset = 6; hour = 13; minute = 40; break;
				case R.id.square_seventh_day_14_1420: dayOffset = 6; hour = 14; minute = 0; break;
				case R.id.square_seventh_day_1420_1440: dayOffset = 6; hour = 14; minute = 20; break;
				case R.id.square_seventh_day_1440_15: dayOffset = 6; hour = 14; minute = 40; break;
				case R.id.square_seventh_day_15_1520: dayOffset = 6; hour = 15; minute = 0; break;
				case R.id.square_seventh_day_1520_1540: dayOffset = 6; hour = 15; minute = 20; break;
				case R.id.square_seventh_day_1540_16: dayOffset = 6; hour = 15; minute = 40; break;
				case R.id.square_seventh_day_16_1620: dayOffset = 6; hour = 16; minute = 0; break;
				case R.id.square_seventh_day_1620_1640: dayOffset = 6; hour = 16; minute = 20; break;
				case R.id.square_seventh_day_1640_17: dayOffset = 6; hour = 16; minute = 40; break;
				case R.id.square_seventh_day_17_1720: dayOffset = 6; hour = 17; minute = 0; break;
				case R.id.square_seventh_day_1720_1740: dayOffset = 6; hour = 17; minute = 20; break;
				case R.id.square_seventh_day_1740_18: dayOffset = 6; hour = 17; minute = 40; break;
				case R.id.square_seventh_day_18_1820: dayOffset = 6; hour = 18; minute = 0; break;
				case R.id.square_seventh_day_1820_1840: dayOffset = 6; hour = 18; minute = 20; break;
				case R.id.square_seventh_day_1840_19: dayOffset = 6; hour = 18; minute = 40; break;
				case R.id.square_seventh_day_19_1920: dayOffset = 6; hour = 19; minute = 0; break;
				case R.id.square_seventh_day_1920_1940: dayOffset = 6; hour = 19; minute = 20; break;
				case R.id.square_seventh_day_1940_20: dayOffset = 6; hour = 19; minute = 40; break;
				case R.id.square_seventh_day_20_2020: dayOffset = 6; hour = 20; minute = 0; break;
				case R.id.square_seventh_day_2020_2040: dayOffset = 6; hour = 20; minute = 20; break;
				case R.id.square_seventh_day_2040_21: dayOffset = 6; hour = 20; minute = 40; break;
				case R.id.square_seventh_day_21_2120: dayOffset = 6; hour = 21; minute = 0; break;
				case R.id.square_seventh_day_2120_2140: dayOffset = 6; hour = 21; minute = 20; break;
				case R.id.square_seventh_day_2140_22: dayOffset = 6; hour = 21; minute = 40; break;
				case R.id.square_seventh_day_22_2220: dayOffset = 6; hour = 22; minute = 0; break;
				case R.id.square_seventh_day_2220_2240: dayOffset = 6; hour = 22; minute = 20; break;
				case R.id.square_seventh_day_2240_23: dayOffset = 6; hour = 22; minute = 40; break;
				case R.id.square_seventh_day_23_2320: dayOffset = 6; hour = 23; minute = 0; break;
				case R.id.square_seventh_day_2320_2340: dayOffset = 6; hour = 23; minute = 20; break;
				case R.id.square_seventh_day_2340_24: dayOffset = 6; hour = 23; minute = 40; break;

				// Views that are not squares reach here, and no dialog opens.
				default:
					return;
			}

			// Adding DAY_OF_WEEK moves forward by whole days and rolls into the next month or year
			// when needed.
			dayCalendar.add(Calendar.DAY_OF_WEEK, dayOffset);
			dayCalendar.add(Calendar.HOUR_OF_DAY, hour);
			dayCalendar.add(Calendar.MINUTE, minute);
			selectedDateMillis = dayCalendar.getTimeInMillis();

			// addAppointmentClick reads selectedDateMillis, so the time has to be stored before it
			// runs.
			addAppointmentClick(null);

	}

	/**
	 * Pixel offset of a start time from the top of a day column: 210 dp per hour plus 3.5 dp per
	 * minute plus 1 pixel, rounded once at the end. Example at density 2.0: 9:30 gives 3780 + 1 +
	 * 210 = 3991 pixels. With eventHeightPx using the same scale, twenty minutes span 70 dp in
	 * both.
	 */
	public int eventTopPx(int hour, int beginMinutes) {

		float scale = this.getResources().getDisplayMetrics().density;

		return Math.round(hour * scale * 70.0f * 3.0f + 1.0f + scale * beginMinutes * 70.0f / 20.0f);
	}

	/**
	 * Starts a DeleteEventsTask for the instances between the two times in milliseconds; the first
	 * argument is the range start and the second its end, read back as params[0] and params[1].
	 */
	public void deleteEventsInRange(long timeInMillis, long timeInMillis1) {

		Long[] arr = new Long[2];
		arr[0] = timeInMillis;
		arr[1] = timeInMillis1;
		new DeleteEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
	}

	/**
	 * Shows the week containing date, or the current week when date is null, and resets
	 * selectedDateMillis to 0. The passed Calendar itself becomes currentDate and is moved to its
	 * week's first day, so the caller's object changes too.
	 */
	public void showWeek(Calendar date) {

		currentDate = java.util.Calendar.getInstance();
		if (date != null) {
			currentDate = date;
		}
		// Setting DAY_OF_WEEK to the locale's first day keeps the date inside its own week, so the
		// columns start with that day.
		currentDate.set(Calendar.DAY_OF_WEEK, currentDate.getFirstDayOfWeek());
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);

		// A zero start time goes to the new-appointment dialog until a square is tapped again.
		selectedDateMillis = 0;

		final int dayNumber = currentDate.get(Calendar.DAY_OF_MONTH);

		updateDayHeaders(dayNumber);

		clearEventViews();

		try {
			new LoadWeekEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

		} catch (Exception ex) {
			Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes each placed button from its column and empties slots and daySlots; ids not found in
	 * the view tree are skipped. It has to run before a new load places buttons, because
	 * createEventButton both compares against and appends to slots.
	 */
	public void clearEventViews() {

		final int slotsSize = slots.size();
		for (int j = 0; j < slotsSize; j++) {
			View v = findViewById(slots.get(j).year);
			if (v != null) {
				// The parent is the column layout the button was added to in onPostExecute.
				ViewGroup viewGroup = (ViewGroup) v.getParent();
				viewGroup.removeView(v);
			}
		}

		slots.clear();
		daySlots.clear();
	}

	/**
	 * Sets currentDate to the first day of the current week at midnight, using the locale's first
	 * day of week.
	 */
	public void resetToToday() {

		currentDate = Calendar.getInstance();

		currentDate.set(Calendar.DAY_OF_WEEK, currentDate.getFirstDayOfWeek());
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Writes the seven column headers, starting from day dayNumber of currentDate's month and year
	 * with one day per column, and the range line above them. The header fields are named by
	 * weekday, but each column shows whatever day falls there: with a Monday-first locale the
	 * first header shows Monday. Today's header is bold on gray, the others plain and transparent.
	 */
	public void updateDayHeaders(int dayNumber) {

		Calendar tempDate = Calendar.getInstance();
		tempDate.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
		tempDate.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
		tempDate.set(Calendar.DAY_OF_MONTH, dayNumber);
		tempDate.set(Calendar.HOUR_OF_DAY, 0);
		tempDate.set(Calendar.MINUTE, 0);
		tempDate.set(Calendar.SECOND, 0);
		tempDate.set(Calendar.MILLISECOND, 0);

		Calendar tempDate1 = Calendar.getInstance();

		// getShortWeekdays is indexed by the Calendar constants 1 to 7 with index 0 empty, so
		// DAY_OF_WEEK picks a name directly; getShortMonths is indexed by MONTH from 0.
		final String[] days = (new DateFormatSymbols(Locale.getDefault())).getShortWeekdays();
		final String[] months = (new DateFormatSymbols(Locale.getDefault())).getShortMonths();

		final int firstDay = tempDate.get(Calendar.DAY_OF_MONTH);
		final String month = months[tempDate.get(Calendar.MONTH)];

		// update the day headers of the week view, today is shown in bold
		sundayHeader.setText(tempDate.get(Calendar.DAY_OF_MONTH) + "\n" + days[tempDate.get(Calendar.DAY_OF_WEEK)]);
		// Today is matched by day of year and year, so the same day in another year is not marked.
		if (tempDate.get(Calendar.DAY_OF_YEAR) == tempDate1.get(Calendar.DAY_OF_YEAR) && tempDate.get(Calendar.YEAR) == tempDate1.get(Calendar.YEAR)) {
			sundayHeader.setTypeface(Typeface.DEFAULT_BOLD);
			sundayHeader.setBackgroundColor(Color.GRAY);
		} else {
			sundayHeader.setTypeface(Typeface.DEFAULT);
			sundayHeader.setBackgroundColor(Color.TRANSPARENT);
		}

		// Adding one DAY_OF_WEEK moves to the next calendar day, rolling into the next month or
		// year when needed.
		tempDate.add(Calendar.DAY_OF_WEEK, 1);
		mondayHeader.setText(tempDate.get(Calendar.DAY_OF_MONTH) + "\n" + days[tempDate.get(Calendar.DAY_OF_WEEK)]);
		if (tempDate.get(Calendar.DAY_OF_YEAR) == tempDate1.get(Calendar.DAY_OF_YEAR) && tempDate.get(Calendar.YEAR) == tempDate1.get(Calendar.YEAR)) {
			mondayHeader.setTypeface(Typeface.DEFAULT_BOLD);
			mondayHeader.setBackgroundColor(Color.GRAY);
		} else {
			mondayHeader.setTypeface(Typeface.DEFAULT);
			mondayHeader.setBackgroundColor(Color.TRANSPARENT);
		}

		tempDate.add(Calendar.DAY_OF_WEEK, 1);
		tuesdayHeader.setText(tempDate.get(Calendar.DAY_OF_MONTH) + "\n" + days[tempDate.get(Calendar.DAY_OF_WEEK)]);
		if (tempDate.get(Calendar.DAY_OF_YEAR) == tempDate1.get(Calendar.DAY_OF_YEAR) && tempDate.get(Calendar.YEAR) == tempDate1.get(Calendar.YEAR)) {
			tuesdayHeader.setTypeface(Typeface.DEFAULT_BOLD);
			tuesdayHeader.setBackgroundColor(Color.GRAY);
		} else {
			tuesdayHeader.setTypeface(Typeface.DEFAULT);
			tuesdayHeader.setBackgroundColor(Color.TRANSPARENT);
		}

		tempDate.add(Calendar.DAY_OF_WEEK, 1);
		wednesdayHeader.setText(tempDate.get(Calendar.DAY_OF_MONTH) + "\n" + days[tempDate.get(Calendar.DAY_OF_WEEK)]);
		if (tempDate.get(Calendar.DAY_OF_YEAR) == tempDate1.get(Calendar.DAY_OF_YEAR) && tempDate.get(Calendar.YEAR) == tempDate1.get(Calendar.YEAR)) {
			wednesdayHeader.setTypeface(Typeface.DEFAULT_BOLD);
			wednesdayHeader.setBackgroundColor(Color.GRAY);
		} else {
			wednesdayHeader.setTypeface(Typeface.DEFAULT);
			wednesdayHeader.setBackgroundColor(Color.TRANSPARENT);
		}

		tempDate.add(Calendar.DAY_OF_WEEK, 1);
		thursdayHeader.setText(tempDate.get(Calendar.DAY_OF_MONTH) + "\n" + days[tempDate.get(Calendar.DAY_OF_WEEK)]);
		if (tempDate.get(Calendar.DAY_OF_YEAR) == tempDate1.get(Calendar.DAY_OF_YEAR) && tempDate.get(Calendar.YEAR) == tempDate1.get(Calendar.YEAR)) {
			thursdayHeader.setTypeface(Typeface.DEFAULT_BOLD);
			thursdayHeader.setBackgroundColor(Color.GRAY);
		} else {
			thursdayHeader.setTypeface(Typeface.DEFAULT);
			thursdayHeader.setBackgroundColor(Color.TRANSPARENT);
		}

		tempDate.add(Calendar.DAY_OF_WEEK, 1);
		fridayHeader.setText(tempDate.get(Calendar.DAY_OF_MONTH) + "\n" + days[tempDate.get(Calendar.DAY_OF_WEEK)]);
		if (tempDate.get(Calendar.DAY_OF_YEAR) == tempDate1.get(Calendar.DAY_OF_YEAR) && tempDate.get(Calendar.YEAR) == tempDate1.get(Calendar.YEAR)) {
			fridayHeader.setTypeface(Typeface.DEFAULT_BOLD);
			fridayHeader.setBackgroundColor(Color.GRAY);
		} else {
			fridayHeader.setTypeface(Typeface.DEFAULT);
			fridayHeader.setBackgroundColor(Color.TRANSPARENT);
		}

		tempDate.add(Calendar.DAY_OF_WEEK, 1);
		saturdayHeader.setText(tempDate.get(Calendar.DAY_OF_MONTH) + "\n" + days[tempDate.get(Calendar.DAY_OF_WEEK)]);
		if (tempDate.get(Calendar.DAY_OF_YEAR) == tempDate1.get(Calendar.DAY_OF_YEAR) && tempDate.get(Calendar.YEAR) == tempDate1.get(Calendar.YEAR)) {
			saturdayHeader.setTypeface(Typeface.DEFAULT_BOLD);
			saturdayHeader.setBackgroundColor(Color.GRAY);
		} else {
			saturdayHeader.setTypeface(Typeface.DEFAULT);
			saturdayHeader.setBackgroundColor(Color.TRANSPARENT);
		}

		// After six additions tempDate is the last day of the week, so the range names both months
		// when the week crosses a month end.
		final String month2 = months[tempDate.get(Calendar.MONTH)];

		// Format: first day, its short month, a dash, last day, its short month and the last day's
		// year.
		dateText.setText(firstDay + " " + month + " - " + tempDate.get(Calendar.DAY_OF_MONTH) + " " + month2 + " " + tempDate.get(Calendar.YEAR));
	}

	// Loads the events and displays them
	public class LoadWeekEventsTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set from the enclosing activity, whatever the constructor receives; the background
		 * thread reads and writes its fields.
		 */
		final WeekViewActivity activity;
		private ArrayList<ProcedureRecord> loadedEvents;
		/**
		 * Captured when the task is constructed and compared with loadGeneration in onPostExecute.
		 */
		private final int generation;
		/**
		 * Checked in onPostExecute before the error dialog is built, so no dialog is shown for a
		 * finishing activity.
		 */
		private final WeakReference<WeekViewActivity> activityRef;
		private final Context context;
		/**
		 * Shown in onPreExecute and dismissed at the end of onPostExecute.
		 */
		private final ProgressDialog progressDialog;
		/**
		 * Set when doInBackground throws; onPostExecute reports it.
		 */
		private Exception error;

		/**
		 * The activity parameter only feeds the weak reference; activity and context both come
		 * from the enclosing instance.
		 */
		public LoadWeekEventsTask(WeekViewActivity activity) {
			this.activity = WeekViewActivity.this;
			// The increment makes any earlier load that has not finished yet skip placing its
			// buttons.
			this.generation = ++WeekViewActivity.this.loadGeneration;
			this.activityRef = new WeakReference<WeekViewActivity>(activity);
			this.context = WeekViewActivity.this;
			this.progressDialog = new ProgressDialog(WeekViewActivity.this, R.style.ProgressDialogTheme);
		}

		/**
		 * Runs off the main thread. It fills the task's own event list and the week range fields.
		 * onPostExecute hands the list to activity.events on the main thread.
		 */
		@Override
		protected Boolean doInBackground(String... params) {

			// Any exception in the query or the row loop ends the task with false and the
			// exception kept in error.
			try {

				// A fresh list per task keeps a slower older load from mixing its rows into a
				// newer one.
				loadedEvents = new ArrayList<ProcedureRecord>();

			Calendar cal = Calendar.getInstance();
				int year = activity.currentDate.get(Calendar.YEAR);
				int month = activity.currentDate.get(Calendar.MONTH);
				// currentDate already sits on the week's first day; one day later is still in the
				// same week, and setting DAY_OF_WEEK below brings cal back to that first day.
				// Example: first day 10, cal goes to day 11 and back to day 10 of the same month.
				int dayNumber = activity.currentDate.get(Calendar.DAY_OF_MONTH) + 1;
				int firstDayOfWeek = activity.currentDate.getFirstDayOfWeek();

				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, dayNumber);
				// recompute the fields before the day of the week is set
				cal.get(Calendar.DAY_OF_MONTH);

				cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				activity.weekStartMillis = cal.getTimeInMillis();
				// The range is exactly one week from the start; the Instances URI takes both
				// bounds as path segments and returns instances overlapping them.
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				activity.weekEndMillis = cal.getTimeInMillis();

				ContentResolver cr;
				cr = activity.getContentResolver();
				// With all events requested, the shared filter fields are cleared so the query has
				// no selection; init rebuilds them when the filter is switched back on.
				if (activity.showAllEvents == 1) {
					activity.locationFilters = null;
					activity.eventFilterClause = null;
			}
				Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
						.buildUpon();
				ContentUris.appendId(builder, activity.weekStartMillis);
				ContentUris.appendId(builder, activity.weekEndMillis);

				String[] eventsList = (String[]) PROJECTION_COLUMNS.toArray(new String[PROJECTION_COLUMNS.size()]);
				// Rows come sorted by begin time, so events, the button ids and the click lookup
				// all follow that order.
				Cursor events = cr.query(builder.build(), eventsList, activity.eventFilterClause, activity.locationFilters, "begin");

			// A null cursor leaves the list empty and the task still succeeds.
			if(events!=null) {
					if (events.moveToFirst()) do {

						Long eventID = events.getLong(PROJECTION_ID_INDEX);
						Long eventBegin = events.getLong(PROJECTION_BEGIN_INDEX);
						Long eventEnd = events.getLong(PROJECTION_END_INDEX);
						String title = events.getString(PROJECTION_TITLE_INDEX);
						String description = events.getString(PROJECTION_DESCRIPTION_INDEX);
					String color = events.getString(PROJECTION_COLOR_ID_INDEX);

				if (eventBegin == null) {
							continue;
					}
				// Hours, minutes and weekday come from the default time zone, the same one
				// formatTime uses for the button text.
				Calendar mCalendar = Calendar.getInstance();
					mCalendar.setTimeInMillis(eventBegin);

					int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
					int minute = mCalendar.get(Calendar.MINUTE);
					int dayNumber1 = mCalendar.get(Calendar.DAY_OF_WEEK);
					// The top is stored in the activity field and read back when the record is
					// built below.
					activity.eventTopPx = activity.eventTopPx(hour, minute);

					mCalendar.setTimeInMillis(eventEnd);

					int hour1 = mCalendar.get(Calendar.HOUR_OF_DAY);
					int minute1 = mCalendar.get(Calendar.MINUTE);
					int dayNumber2 = mCalendar.get(Calendar.DAY_OF_WEEK);
					// An instance ending on another weekday is cut at 23:59 of its first day and
					// shown only in that column. Example: 22:00 to 01:00 gives begin 4620 dp and
					// end 4830 + 206 = 5036 dp, a height of 416 dp, close to the column bottom at
					// 5040 dp.
					if ((dayNumber2 - dayNumber1) != 0) {

						hour1 = 23;
						minute1 = 59;
					}
					activity.eventHeightPx = activity.eventHeightPx(hour, minute, hour1, minute1);

					// Null title and description become empty; the description line is added below
					// only when it is not empty.
					if (title == null) title = "";

				if (description == null) description = "";

				// crop to fit on screen
				if (title.length() > 16) {
							title = title.substring(0, 16);
				}
				// Button text: the title, then start and end as HH:mm, then the description if
				// any, each on its own line.
				String eventDisplay = "";
				if (description.equals("")) {
					eventDisplay = title + "\n" + formatTime(eventBegin, "HH:mm") + " - " + formatTime(eventEnd, "HH:mm");
				} else {

						eventDisplay = title + "\n" + formatTime(eventBegin, "HH:mm") + " - " + formatTime(eventEnd, "HH:mm") + "\n" + description;
					}
					// A missing display color falls back to a fixed default written as decimal
					// text, the format createEventButton parses.
					if (color == null) color = String.valueOf(Color.parseColor("#A4BDfC"));
				// The record's name is the begin weekday number as text, which onPostExecute
				// parses to choose the column.
				loadedEvents.add(createEvent(Integer.toString(dayNumber1), eventID, eventDisplay, activity.eventTopPx, activity.eventHeightPx, color));

					} while (events.moveToNext());

					events.close();
			}
				// Reaching here means success even when no rows matched, so the label still gets
				// updated with a count of 0.
				return true;

			} catch (Exception ex) {
				error = ex;
				return false;
			}
		}

		/**
		 * Runs on the main thread before the query; the progress dialog stays up until
		 * onPostExecute.
		 */
		@Override
		protected void onPreExecute() {

			this.progressDialog.setMessage(activity.getString(R.string.please_wait));
			this.progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// A failure is reported as a dialog while the activity is alive and as a toast in any
			// case.
			if (error != null) {
				if (activityRef.get() != null && !activityRef.get().isFinishing()) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
					builder.setTitle("Error")
							.setMessage(error.toString())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
					builder.create().show();
				}
				Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
			}

			// On failure, or when a newer load has started, no buttons are placed and only the
			// progress dialog is dismissed below.
			if (success && generation == activity.loadGeneration) {
				try {
					// events is replaced only for the newest successful load, so the buttons and
					// the click lookup come from the same list.
					activity.events = loadedEvents;

					// Counts the events on today's weekday when the displayed week has today's
					// week number; it is added to the records label.
					int todayNumber = 0;
					int eventNumber = activity.events.size();

					// With no events no buttons are placed and only the label below is set.
					if (eventNumber != 0) {

						// create the event buttons when the week starts on sunday
						if (activity.currentDate.getFirstDayOfWeek() == 1) {

							// Only a first day of Sunday, Monday or Saturday has a branch; with
							// any other first day no buttons are placed, while the label still
							// shows the count.
							for (int i = 0; i < activity.events.size(); i++) {

								ProcedureRecord evnt = activity.events.get(i);
								// Button id 1000 + i ties each button to entry i of events, and
								// slotClickListener subtracts 1000 to find it again. The weekDay
								// value given to createEventButton groups the overlap checks per
								// column, and each column gets a distinct value in all three
								// branches.
								int day = Integer.parseInt(evnt.name);
								int todaysDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
								// Today's events are counted only when the week number of now
								// matches that of the displayed week.
								int currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
								int displayWeek = activity.currentDate.get(Calendar.WEEK_OF_YEAR);

								switch (day) {
									// sunday
									case 1:
										activity.sundayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 1));
										daySlots.add(createDaySlot(1, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// monday
									case 2:
										activity.mondayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 2));
										daySlots.add(createDaySlot(2, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// tuesday
									case 3:
										activity.tuesdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 3));
										daySlots.add(createDaySlot(3, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// wednesday
									case 4:
										activity.wednesdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 4));
										daySlots.add(createDaySlot(4, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// thursday
									case 5:
										activity.thursdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 5));
										daySlots.add(createDaySlot(5, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// friday
									case 6:
										activity.fridayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 6));
										daySlots.add(createDaySlot(6, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// saturday
									case 7:
										activity.saturdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 7));
										daySlots.add(createDaySlot(7, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;
								}
							}
						}

						// create the event buttons when the week starts on monday
						if (activity.currentDate.getFirstDayOfWeek() == 2) {

							for (int i = 0; i < activity.events.size(); i++) {

								ProcedureRecord evnt = activity.events.get(i);
								int day = Integer.parseInt(evnt.name);
								int todaysDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
								int currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
								int displayWeek = activity.currentDate.get(Calendar.WEEK_OF_YEAR);

								// With Monday first, Monday goes to the first column and Sunday to
								// the last; the weekDay values here run 0 to 6 in column order.
								switch (day) {
									// sunday
									case 1:
										activity.saturdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 6));
										daySlots.add(createDaySlot(6, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// monday
									case 2:
										activity.sundayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 0));
										daySlots.add(createDaySlot(0, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// tuesday
									case 3:
										activity.mondayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 1));
										daySlots.add(createDaySlot(1, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// wednesday
									case 4:
										activity.tuesdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 2));
										daySlots.add(createDaySlot(2, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// thursday
									case 5:
										activity.wednesdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 3));
										daySlots.add(createDaySlot(3, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// friday
									case 6:
										activity.thursdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 4));
										daySlots.add(createDaySlot(4, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// saturday
									case 7:
										activity.fridayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 5));
										daySlots.add(createDaySlot(5, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;
								}
							}
						}

						// create the event buttons when the week starts on saturday
						if (activity.currentDate.getFirstDayOfWeek() == 7) {

							for (int i = 0; i < activity.events.size(); i++) {

								ProcedureRecord evnt = activity.events.get(i);
								int day = Integer.parseInt(evnt.name);
								int todaysDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
								int currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
								int displayWeek = activity.currentDate.get(Calendar.WEEK_OF_YEAR);

								// With Saturday first, Saturday goes to the first column and
								// Friday to the last; the weekDay values from first column to last
								// are 2, 3, 4, 5, 6, 7 and 1, still one distinct value per column.
								switch (day) {
									// sunday
									case 1:
										activity.mondayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 3));
										daySlots.add(createDaySlot(3, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// monday
									case 2:
										activity.tuesdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 4));
										daySlots.add(createDaySlot(4, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// tuesday
									case 3:
										activity.wednesdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 5));
										daySlots.add(createDaySlot(5, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// wednesday
									case 4:
										activity.thursdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 6));
										daySlots.add(createDaySlot(6, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// thursday
									case 5:
										activity.fridayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 7));
										daySlots.add(createDaySlot(7, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// friday
									case 6:
										activity.saturdayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 1));
										daySlots.add(createDaySlot(1, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;

									// saturday
									case 7:
										activity.sundayLayout.addView(createEventButton(evnt.cost, evnt.quantity, evnt.notes, evnt.timestamp, i + 1000, evnt.unit, 2));
										daySlots.add(createDaySlot(2, i + 1000));
										// count today's events
											if ((todaysDay == day) && (currentWeek == displayWeek)) {
												todayNumber++;
											}
										break;
								}
							}
						}
					}

					// number of events in the current week
					try {
						// Shows the number of events in the week, followed by today's count when
						// it is above zero; a missing label view is caught and left alone.
						TextView recordsLabel = activity.findViewById(R.id.textNumberRecords);
						if (todayNumber > 0) {

							recordsLabel.setText(eventNumber + " " + activity.getString(R.string.records) + " / " + todayNumber + " " + activity.getString(R.string.records_today));

						} else {

							recordsLabel.setText(eventNumber + " " + activity.getString(R.string.records));
						}
					} catch (Exception ex) {
						// the label is left as it is
					}

				} catch (Exception ex) {
					Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
				}

			}

			// The dialog is dismissed whether or not buttons were placed, including for a load
			// that a newer one replaced.
			if (this.progressDialog != null) {

				if (this.progressDialog.isShowing()) {
					try {
						this.progressDialog.dismiss();
					} catch (Exception ex) {
						Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Deletes the events in the given time range
	public class DeleteEventsTask extends AsyncTask<Long, Void, Boolean> {

		/**
		 * Set from the enclosing activity; its filter fields are read and possibly cleared on the
		 * background thread.
		 */
		final WeekViewActivity activity;
		private final WeakReference<WeekViewActivity> activityRef;
		private final Context context;
		private final ProgressDialog progressDialog;
		/**
		 * Sum of the counts returned by deleteOccurrence for each instance, shown in the final
		 * toast.
		 */
		int deletedCount = 0;
		private Exception error;

		/**
		 * As in the load task, the parameter only feeds the weak reference.
		 */
		public DeleteEventsTask(WeekViewActivity activity) {
			this.activity = WeekViewActivity.this;
			this.activityRef = new WeakReference<WeekViewActivity>(activity);
			this.context = WeekViewActivity.this;
			this.progressDialog = new ProgressDialog(WeekViewActivity.this, R.style.ProgressDialogTheme);
		}

		@Override
		protected Boolean doInBackground(Long... params) {

			// params[0] is the range start and params[1] its end, as deleteEventsInRange packs
			// them.
			long timeInMillis = params[0];
			long timeInMillis1 = params[1];

			try {

				ContentResolver cr;
				cr = activity.getContentResolver();
				// The same location filter as the week view applies, so only instances the view
				// would list are deleted; with all events shown, every instance in the range is.
				if (activity.showAllEvents == 1) {
					activity.locationFilters = null;
					activity.eventFilterClause = null;
				}
				Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
						.buildUpon();
				ContentUris.appendId(builder, timeInMillis);
				ContentUris.appendId(builder, timeInMillis1);

				String[] eventsList = (String[]) PROJECTION_COLUMNS.toArray(new String[PROJECTION_COLUMNS.size()]);
				// Rows come in begin order; the query reads all columns although only id and begin
				// are used.
				Cursor events = cr.query(builder.build(), eventsList, activity.eventFilterClause, activity.locationFilters, "begin");

				if(events!=null) {
					try {
					if (events.moveToFirst()) do {

					// The event id is shared by all instances of a series, so the begin time read
					// below tells them apart.
					final long startID = events.getLong(PROJECTION_ID_INDEX);

					// A recurring event gets each of its instances in the range cancelled, so the
					// rest of the series stays.
					deletedCount += DateRangeDialogFragment.deleteOccurrence(cr, startID, events.getLong(1));

					} while (events.moveToNext());
					} finally {
						// finally closes the cursor even when a delete throws; the exception then
						// reaches the outer catch and is reported.
						events.close();
					}
			}
				return true;

			} catch (Exception ex) {
				error = ex;
				return false;
			}
		}

		@Override
		protected void onPreExecute() {

			this.progressDialog.setMessage(activity.getString(R.string.please_wait));
			this.progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// Errors are reported the same way as in the load task, as a dialog while the activity
			// is alive and as a toast.
			if (error != null) {
				if (activityRef.get() != null && !activityRef.get().isFinishing()) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
					builder.setTitle("Error")
							.setMessage(error.toString())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
					builder.create().show();
				}
				Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
			}

			// The count is shown only when the task succeeded.
			if (success) {

				Toast.makeText(context, (context.getString(R.string.deleted_appointments) + ": " + deletedCount), Toast.LENGTH_LONG).show();
			}

			if (this.progressDialog != null) {

				if (this.progressDialog.isShowing()) {
					try {
						this.progressDialog.dismiss();
					} catch (Exception ex) {
						Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Searches the events by title and lists them
	public class SearchEventsTask extends AsyncTask<String, Void, Boolean> {

		final WeekViewActivity activity;
		private final WeakReference<WeekViewActivity> activityRef;
		private final Context context;
		private final ProgressDialog progressDialog;
		/**
		 * Parallel lists: entry k holds the event id and begin time behind adapter row k, so the
		 * click handler uses the row index directly.
		 */
		private final ArrayList<Long> eventIds = new ArrayList<Long>();
		private final ArrayList<Long> eventBegins = new ArrayList<Long>();
		/**
		 * Rows shown in the result dialog, one per matching instance, or a single summary row when
		 * nothing matched.
		 */
		private final ArrayAdapter<String> resultAdapter;
		private Exception error;
		private String searchTitle = "";
		private String resultText = "";
		/**
		 * Number of matches, shown in the summary row when nothing matched.
		 */
		private int resultCount = 0;

		/**
		 * As in the other tasks, the parameter only feeds the weak reference, and the adapter is
		 * built on the constructing thread.
		 */
		public SearchEventsTask(WeekViewActivity activity) {
			this.activity = WeekViewActivity.this;
			this.activityRef = new WeakReference<WeekViewActivity>(activity);
			this.context = WeekViewActivity.this;
			this.progressDialog = new ProgressDialog(WeekViewActivity.this, R.style.ProgressDialogTheme);
			this.resultAdapter = new ArrayAdapter<String>(WeekViewActivity.this, android.R.layout.simple_list_item_1);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// The window runs from 366 days before now to 366 days after: cal moves back 366
				// days and then forward 732.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, -366);
				long startMillis = cal.getTimeInMillis();
				cal.add(Calendar.DAY_OF_YEAR, 732);
				long endMillis = cal.getTimeInMillis();

				ContentResolver cr = activity.getContentResolver();
				searchTitle = params[0];
				// LIKE with the name as the whole pattern and no wildcards matches titles equal to
				// the name, ignoring ASCII case in SQLite; a % or _ in the name acts as a
				// wildcard.
				final String filterClause = "title LIKE ?";
				String[] selectionArgs = {searchTitle};

				Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
				ContentUris.appendId(builder, startMillis);
				ContentUris.appendId(builder, endMillis);

				String[] eventsList = (String[]) PROJECTION_COLUMNS.toArray(new String[PROJECTION_COLUMNS.size()]);
				// Rows come sorted by begin, so the result list is in time order.
				Cursor events = cr.query(builder.build(), eventsList, filterClause, selectionArgs, "begin");


				if(events!=null) {
					if (events.moveToFirst()) do {

					Long eventID = events.getLong(PROJECTION_ID_INDEX);
						Long eventBegin = events.getLong(PROJECTION_BEGIN_INDEX);
					if (eventBegin != null) {
							// Row text: the name, the weekday, the date as MMM dd, yyyy and the
							// start as HH:mm. The id and begin are appended in the same step,
							// which keeps the lists aligned with the adapter rows.
							String timeStamp = searchTitle + " " + formatTime(eventBegin, "EEEE") + " " + formatTime(eventBegin, "MMM dd, yyyy") + " " + formatTime(eventBegin, "HH:mm");
						resultCount++;
						resultText += timeStamp + "\n";
							eventIds.add(eventID);
							eventBegins.add(eventBegin);
						resultAdapter.add(timeStamp);
					}

					} while (events.moveToNext());

					events.close();
			}
				// An empty result text is replaced by the empty-result string.
				if (resultText.equals("")) {
					resultText = activity.getString(R.string.empty);
				}
				return true;

			} catch (Exception ex) {
				error = ex;
				return false;
			}
		}

		@Override
		protected void onPreExecute() {

			this.progressDialog.setMessage(activity.getString(R.string.please_wait));
			this.progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {

			if (error != null) {
				if (activityRef.get() != null && !activityRef.get().isFinishing()) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
					builder.setTitle("Error")
							.setMessage(error.toString())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
					builder.create().show();
				}
				Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
			}

			// The result dialog is built only for a successful search while the activity is still
			// alive.
			if (success && activityRef.get() != null && !activityRef.get().isFinishing()) {

				// create dialog to show the results of the search
				AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
				builder.setCancelable(true);

				// The window is recomputed from the current time for the summary row, so it
				// matches the searched one within the time the task took.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, -366);
				long startMillis = cal.getTimeInMillis();
				cal.add(Calendar.DAY_OF_YEAR, 732);
				long endMillis = cal.getTimeInMillis();

				if (resultAdapter != null) {
					// With no matches one summary row is added; it has no entry in eventIds, so
					// tapping it only closes the dialog.
					if (resultAdapter.getCount() == 0) {
						resultAdapter.add(searchTitle + "\n" + activity.getString(R.string.empty) + "\n" + activity.formatTime(startMillis, "MMM dd, yyyy") + " - " + activity.formatTime(endMillis, "MMM dd, yyyy") + ":\n" + resultCount + " " + activity.getString(R.string.records));
					}
				}

				builder.setAdapter(resultAdapter, new DialogInterface.OnClickListener() {
					// which is the tapped row's position and the same index into eventIds and
					// eventBegins.
					public void onClick(DialogInterface dialog, int which) {
						if (eventIds != null) {
							if (eventIds.size() > 0) {

								// Defaults for the case where the provider returns no row for the
								// id.
								Long eventID = 0l;
								Long eventBegin = Long.valueOf(0);
								Long eventEnd = Long.valueOf(0);
								String title = "";
								String description = "";
								String hasAlarm = "";
								String colorKey = "1";
								String color = String.valueOf(Color.parseColor("#ACACAA"));

								// the ID of the record
								eventID = eventIds.get(which);
								String eventIDstring = eventID.toString();

								// Get the event data
								ContentResolver cr;
								cr = activity.getContentResolver();
								String selection = CalendarContract.Instances.EVENT_ID + " = ?";
								String[] selectionArgs = new String[]{eventIDstring};

								// search from 2013 until ten years after the current year
								Calendar mCalendar = Calendar.getInstance();
								int currentYear = mCalendar.get(Calendar.YEAR);
								mCalendar.set(2013, 0, 1);
								long weekStartMillis = mCalendar.getTimeInMillis();
								mCalendar.set(currentYear + 10, 0, 1);
								long weekEndMillis = mCalendar.getTimeInMillis();
								Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
										.buildUpon();
								ContentUris.appendId(builder, weekStartMillis);
								ContentUris.appendId(builder, weekEndMillis);

								String[] eventsList = (String[]) PROJECTION_COLUMNS.toArray(new String[PROJECTION_COLUMNS.size()]);
								// A recurring event returns one row per instance in the window;
								// the loop below picks the one that was tapped.
								Cursor events2 = cr.query(builder.build(), eventsList, selection, selectionArgs, null);

					if(events2!=null) {
									// A recurring event matches once per instance. The loop stops
									// at the chosen instance, or else the values of the last row
									// returned are the ones passed on.
									if (events2.moveToFirst()) do {

										eventBegin = events2.getLong(PROJECTION_BEGIN_INDEX);
										eventEnd = events2.getLong(PROJECTION_END_INDEX);
										description = events2.getString(PROJECTION_DESCRIPTION_INDEX);
										title = events2.getString(PROJECTION_TITLE_INDEX);
										hasAlarm = events2.getString(PROJECTION_HAS_ALARM_INDEX);
										colorKey = events2.getString(PROJECTION_COLORKEY_ID_INDEX);
										color = events2.getString(PROJECTION_COLOR_ID_INDEX);

										// The instance is matched by its exact begin time in
										// milliseconds, as read during the search.
										if (eventBegin.longValue() == eventBegins.get(which).longValue()) {
											break;
										}

									} while (events2.moveToNext());

									events2.close();
							}

								// prepare data for edit event box
								if (description == null)
									description = "";

								if (title == null)
									title = "";

								if (hasAlarm == null)
									hasAlarm = "";

								// Nulls became empty strings above, so the edit dialog receives
								// the same argument set here as from slotClickListener.
								FragmentManager fm = activity.getSupportFragmentManager();
								// open edit event dialog
								EditAppointmentDialog dialog2 = new EditAppointmentDialog();

								final Bundle args = new Bundle();

								args.putString("eventID", eventIDstring);
								args.putString("description", description);
								args.putString("title", title);
								args.putLong("begin", eventBegin);
								args.putLong("end", eventEnd);
								args.putString("has_alarm", hasAlarm);
								args.putString("parentActivity", activityKey);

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

									dialog2.setArguments(args);
									dialog2.show(fm, "dialog");
							}
						}
						// The result list closes after any row is tapped, whether or not an edit
						// dialog opened.
						if (dialog != null) {
							try {
								dialog.dismiss();
							} catch (Exception ex) {
								Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				// The list dialog stays open until a row is tapped or it is cancelled, since
				// setCancelable is true.
				builder.show();
			}

			// The progress dialog is dismissed on success and failure alike.
			if (this.progressDialog != null) {

				if (this.progressDialog.isShowing()) {
					try {
						this.progressDialog.dismiss();
					} catch (Exception ex) {
						Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}
