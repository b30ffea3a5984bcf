/*
 * Lists device calendar event instances for a chosen time range and filters them by event location
 * to a set of tagged values, or shows them all when the filter is toggled off. onCreate checks
 * calendar and contact permissions, fills the shared column projection and calls init. init builds
 * the location filter from the stored operatory preference and loads the next five years through
 * loadEvents. loadEvents refills four parallel lists, which an AppointmentsArrayAdapter shows, and
 * each range menu item recomputes startMillis and endMillis before reloading. Tapping a row or a
 * patient search result reads the instance back from the provider and opens an edit dialog, while
 * DeleteEventsTask removes or cancels the instances in a range and then calls init again.
 */
package com.solreren.medical;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Patient;

/**
 * Keeps all list and filter state in instance fields, and the inner AsyncTask classes read and
 * write those same fields, so a change to selection, selectionArgs or showAllMode affects listing
 * and deletion alike.
 */
public class AppointmentsMonthActivity extends AppCompatActivity implements ActionBar.OnNavigationListener {
	
	ListView eventList;
	
	/**
	 * Parallel lists: index i of dates, details, colors and eventIds describes the same instance
	 * row, and loadEvents clears and refills all four before a new adapter is built from them.
	 */
	ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> details = new ArrayList<>();
    ArrayList<String> colors = new ArrayList<>();
    /**
     * Event ids from column 0, read back by list position in the row click handler; an id is added
     * only together with a date so positions stay aligned.
     */
    ArrayList<Long> eventIds = new ArrayList<Long>();
    /**
     * Sent as the parentActivity value in every dialog bundle this class builds.
     */
    final String parentActivityName = "m";

    /**
     * Column order is fixed in onCreate and every cursor read uses these indices: 0 event id, 1
     * begin, 2 title, 3 description, 4 end, 6 alarm flag, 8 display color, 9 color key. The list
     * is static, so it is shared by every instance of this activity and by its tasks.
     */
    public static final ArrayList<String> projection = new ArrayList<>();

    Toolbar toolbar;

    /**
     * Range of the latest list query in epoch milliseconds; the row click handler also overwrites
     * both fields with its wide lookup range.
     */
    long startMillis = 0;
    long endMillis = 0;
    /**
     * Location filter used with selectionArgs; init builds both, and loadEvents and
     * DeleteEventsTask set both to null when showAllMode is 1, so init has to run again to restore
     * the filter after switching back.
     */
    String selection = "";
    /**
     * Returns the saved user id, or an empty string when none is saved; it forms the Firestore
     * path users/<id>/patients.
     */
    private String getStoredUserId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString("userid", "");
    }

    /**
     * Guest mode only suppresses the failure toast in queryPatientsClick.
     */
    private boolean isGuestMode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getBoolean("guest_mode", false);
    }

    /**
     * 0 filters the list by location, 1 shows every calendar instance; toggled by the show-all
     * menu item.
     */
    int showAllMode = 0;
    /**
     * Suffix read from preferences by init; an empty value means all suffixes are matched.
     */
    String operatory = "";
    String[] selectionArgs;
    AppointmentsArrayAdapter adapter;
    /**
     * Compared in onActivityResult: any other request code also shows the sync-delay toast.
     */
    static int calendarRequestCode = 10;
    TextView descriptionText;
    TextView emptyText;
    /**
     * Source.DEFAULT asks the server first and falls back to cached data when the server cannot be
     * reached.
     */
    Source firestoreSource = Source.DEFAULT;

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Turns on icons for overflow items only when the menu is appcompat's MenuBuilder; other
        // menu types keep their default display.
        if (menu instanceof androidx.appcompat.view.menu.MenuBuilder) {
            ((androidx.appcompat.view.menu.MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.b, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	} 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
    	
        switch (item.getItemId()) {
		// Each range case follows the same steps: show the empty text, compute startMillis and
		// endMillis, reload the lists, rebuild the adapter, then update the label and subtitle.
		case R.id.action_show_month:
            emptyText.setVisibility(View.VISIBLE);
			Calendar beginTime = Calendar.getInstance();
			int today = beginTime.get(Calendar.DAY_OF_MONTH);
			beginTime.set(Calendar.HOUR_OF_DAY, 0);
			beginTime.set(Calendar.MINUTE, 0);
			beginTime.set(Calendar.SECOND, 0);
			beginTime.set(Calendar.MILLISECOND, 0);
			startMillis = beginTime.getTimeInMillis();
			int thisMonth = beginTime.getActualMaximum(Calendar.DAY_OF_MONTH);
			// One day is added per day from today through the month's last day, inclusive. On day
			// 28 of a 30-day month it adds 3 days, so the range ends at midnight on day 1 of the
			// next month.
			for (int i = today; i <= thisMonth; i++) {
				beginTime.add(Calendar.DATE, 1);	
			}
			endMillis = beginTime.getTimeInMillis(); 
			loadEvents(startMillis, endMillis);
			// The old adapter is detached before a new one is built from the refilled lists.
			eventList.setAdapter(null);
			adapter = new AppointmentsArrayAdapter(this, dates, details, colors);
											
			eventList.setAdapter(adapter);
					
			descriptionText.setText(getString(R.string.month_events));	
			// The subtitle shows the row count, and the empty text is hidden only when at least
			// one row was loaded.
			if (dates != null) {
				getSupportActionBar().setSubtitle(dates.size()+" "+getString(R.string.records));
				if (dates.size() != 0)
					emptyText.setVisibility(View.GONE);
			}	
			return true;
		case R.id.action_show_today:
            emptyText.setVisibility(View.VISIBLE);
			// Midnight today to midnight tomorrow; adding 1 to DAY_OF_WEEK moves the date forward
			// by one day.
			Calendar c_ = Calendar.getInstance();
			c_.set(Calendar.HOUR_OF_DAY, 0);
			c_.clear(Calendar.MINUTE);
			c_.clear(Calendar.SECOND);
			c_.clear(Calendar.MILLISECOND);
			startMillis = c_.getTimeInMillis();
			c_.add(Calendar.DAY_OF_WEEK, 1);			
			endMillis = c_.getTimeInMillis(); 
			loadEvents(startMillis, endMillis);
			eventList.setAdapter(null);
			adapter = new AppointmentsArrayAdapter(this, dates, details, colors);
											
			eventList.setAdapter(adapter);
					
			descriptionText.setText(getString(R.string.today_events));	
			if (dates != null) {
				getSupportActionBar().setSubtitle(dates.size()+" "+getString(R.string.records));
				if (dates.size() != 0)
					emptyText.setVisibility(View.GONE);
			}	
			
			return true;
			
		case R.id.action_show_week:
            emptyText.setVisibility(View.VISIBLE);
			Calendar c = Calendar.getInstance();
			// Moves to the locale's first day of the current week before zeroing the time, so the
			// range is that whole week; with Monday as first day and today a Thursday, it starts
			// at this Monday midnight and ends at next Monday midnight.
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			startMillis = c.getTimeInMillis();
			c.add(Calendar.WEEK_OF_YEAR, 1);			
			endMillis = c.getTimeInMillis(); 
			loadEvents(startMillis, endMillis);
			eventList.setAdapter(null);
			adapter = new AppointmentsArrayAdapter(this, dates, details, colors);
											
			eventList.setAdapter(adapter);
								 
			descriptionText.setText(getString(R.string.week_events));	
			if (dates != null) {
				getSupportActionBar().setSubtitle(dates.size()+" "+getString(R.string.records));
				if (dates.size() != 0)
					emptyText.setVisibility(View.GONE);
			}
			return true;
		case R.id.action_show_next_week:
            emptyText.setVisibility(View.VISIBLE);
			Calendar c0 = Calendar.getInstance();
			c0.set(Calendar.DAY_OF_WEEK, c0.getFirstDayOfWeek());
			c0.set(Calendar.HOUR_OF_DAY, 0);
			c0.set(Calendar.MINUTE, 0);
			c0.set(Calendar.SECOND, 0);
			c0.set(Calendar.MILLISECOND, 0);
			// Same start as the week case shifted by 7 days, then 7 more days for the end,
			// covering the following week.
			c0.add(Calendar.DAY_OF_YEAR, 7);			
			startMillis = c0.getTimeInMillis();
			c0.add(Calendar.DAY_OF_YEAR, 7);	
	
			endMillis = c0.getTimeInMillis(); 
			loadEvents(startMillis, endMillis);
			eventList.setAdapter(null);
			adapter = new AppointmentsArrayAdapter(this, dates, details, colors);
											
			eventList.setAdapter(adapter);
								 
			descriptionText.setText(getString(R.string.next_week_events));	
			if (dates != null) {
				getSupportActionBar().setSubtitle(dates.size()+" "+getString(R.string.records));
				if (dates.size() != 0)
					emptyText.setVisibility(View.GONE);
			}	
			return true;
		case R.id.action_show_tomorrow:
            emptyText.setVisibility(View.VISIBLE);
			Calendar c1 = Calendar.getInstance();
			// With the lenient default Calendar, hour 24 rolls over to midnight at the start of
			// tomorrow, and the range then spans one day.
			c1.set(Calendar.HOUR_OF_DAY, 24);
			c1.clear(Calendar.MINUTE);
			c1.clear(Calendar.SECOND);
			c1.clear(Calendar.MILLISECOND);
			startMillis = c1.getTimeInMillis();
			c1.add(Calendar.DAY_OF_WEEK, 1);			
			endMillis = c1.getTimeInMillis(); 
			loadEvents(startMillis, endMillis);
			eventList.setAdapter(null);
			adapter = new AppointmentsArrayAdapter(this, dates, details, colors);
											
			eventList.setAdapter(adapter);
								 
			descriptionText.setText(getString(R.string.tomorrow_events));	
			if (dates != null) {
				getSupportActionBar().setSubtitle(dates.size()+" "+getString(R.string.records));
				if (dates.size() != 0)
					emptyText.setVisibility(View.GONE);
			}		
			return true;
		case R.id.action_show_year:
            emptyText.setVisibility(View.VISIBLE);
			Calendar begTime = Calendar.getInstance();
			int today_ = begTime.get(Calendar.DAY_OF_YEAR);
			begTime.set(Calendar.HOUR_OF_DAY, 0);
			begTime.set(Calendar.MINUTE, 0);
			begTime.set(Calendar.SECOND, 0);
			begTime.set(Calendar.MILLISECOND, 0);
			startMillis = begTime.getTimeInMillis();
			// Same loop as the month case over DAY_OF_YEAR, so the range ends at midnight on the
			// first day of next year; on day 360 of a 365-day year it adds 6 days.
			int thisYear = begTime.getActualMaximum(Calendar.DAY_OF_YEAR);
			for (int i = today_; i <= thisYear; i++) {
				begTime.add(Calendar.DATE, 1);	
			}
			endMillis = begTime.getTimeInMillis(); 
			loadEvents(startMillis, endMillis);
			eventList.setAdapter(null);
			adapter = new AppointmentsArrayAdapter(this, dates, details, colors);
											
			eventList.setAdapter(adapter);
					
			descriptionText.setText(getString(R.string.year_events));	
			if (dates != null) {
				getSupportActionBar().setSubtitle(dates.size()+" "+getString(R.string.records));
				if (dates.size() != 0)
					emptyText.setVisibility(View.GONE);
			}	
			return true;
		case R.id.appointments_action_help:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder2.setMessage(R.string.help_appointments);
			AlertDialog alert2 = builder2.create();
			alert2.show();		
			return true;
		case R.id.appointments_action_sync_instructions:
			// Opens the instructions address in whichever app handles ACTION_VIEW for it.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://videos.example/sync-instructions"));
	    	startActivity(browserIntent);
			return true;
		// Each view switch stores a code under appointmentsActivity, opens the matching activity
		// and finishes this one; this class only writes these codes.
		case R.id.action_60:
			SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(this);
			sp1.edit().putString("appointmentsActivity", "l").apply();	
			Intent intent = new Intent(this, DayViewActivity.class);
	        startActivity(intent);
	        this.finish();
			return true;
		case R.id.action_20:
			SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(this);
			sp2.edit().putString("appointmentsActivity", "j").apply();	
			intent = new Intent(this, WeekViewActivity.class);
	        startActivity(intent);
	        this.finish();
			return true;
		case R.id.action_30:
			SharedPreferences sp3 = PreferenceManager.getDefaultSharedPreferences(this);
			sp3.edit().putString("appointmentsActivity", "k").apply();	
			intent = new Intent(this, MonthViewActivity.class);
	        startActivity(intent);
	        this.finish();
			return true;
		// Each operatory item stores its suffix, or an empty string for all, and calls init, which
		// rebuilds the filter and title and reloads the five-year range.
		case R.id.action_operatory_1:
			SharedPreferences sp4 = PreferenceManager.getDefaultSharedPreferences(this);
			sp4.edit().putString("operatory", "1").apply();	
			init();
	        return true;
		case R.id.action_operatory_2:
			SharedPreferences sp5 = PreferenceManager.getDefaultSharedPreferences(this);
			sp5.edit().putString("operatory", "2").apply();	
			init();
	        return true;
		case R.id.action_operatory_3:
			SharedPreferences sp6 = PreferenceManager.getDefaultSharedPreferences(this);
			sp6.edit().putString("operatory", "3").apply();	
			init();
	        return true;	
		case R.id.action_operatory_4:
			SharedPreferences sp7 = PreferenceManager.getDefaultSharedPreferences(this);
			sp7.edit().putString("operatory", "4").apply();	
			init();
	        return true;
		case R.id.action_operatory_all:
			SharedPreferences sp8 = PreferenceManager.getDefaultSharedPreferences(this);
			sp8.edit().putString("operatory", "").apply();	
			init();
			return true;	
		// Flips showAllMode and reloads through init. Because init rebuilds the filter before
		// loadEvents can clear it, switching back to 0 restores the location filter.
		case R.id.action_show_all_events:
			String msg;
			if (showAllMode == 0) {
				showAllMode = 1;
				msg = "All calendar events.";
			}
			else {
				showAllMode = 0;
				msg = "Only Folda events.";
			}
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			init ();
			return true;
		// Shows the date range dialog under the tag dialog.
		case R.id.action_delete_multiple_events:		
			FragmentManager manager = getSupportFragmentManager();
			DateRangeDialogFragment drdfragment = new DateRangeDialogFragment();
			drdfragment.show(manager, "dialog");
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Puts a calendar icon before the current action bar title. Any failure, such as a missing
     * action bar or title, is caught and leaves the title unchanged.
     */
    public void addCalendarIconToTitle() {
    	try {
    		Drawable icon = getResources().getDrawable(R.drawable.calendar_icon);
    		// The image span covers the middle one of three leading spaces, which leaves a space
    		// on each side of the icon.
    		SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
    		ssb.append(getSupportActionBar().getTitle().toString());
    		float iconSize = 25f;
    		int iconH = 21;
    		// The 25 by 21 size is scaled by screen density, so at density 2 the icon bounds are
    		// 50 by 42 pixels.
    		final float scale = getResources().getDisplayMetrics().density;
    		icon.setBounds(0, 0, Math.round(iconSize*scale), Math.round(iconH*scale));
    		ImageSpan span = new ImageSpan (icon);
    		ssb.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		getSupportActionBar().setTitle(ssb);
    	}
    	catch (Exception e) {}		
    }
    	
	/**
	 * Formats an epoch-millisecond value with a new SimpleDateFormat in the default locale; with
	 * HH:mm, an instant at 20:09 local time gives 20:09.
	 */
	public String formatDate(long dateTimeStamp, String format) {
		final DateFormat formatter = new SimpleDateFormat(format);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTimeStamp);
		return formatter.format(cal.getTime());
		
	}
	
	/**
	 * Replaces the four parallel lists with the instances in the given range, ordered by begin
	 * time, using the current filter, then updates the subtitle and the empty text. The caller
	 * must build a new adapter afterwards.
	 */
	public void loadEvents(long startMillis_, long endMillis_) {
		
		ContentResolver cr = this.getContentResolver();
		
		// Clearing first means an empty or failed query leaves all four lists empty and still
		// aligned.
		dates.clear();
		details.clear(); 
		eventIds.clear();
		colors.clear();
		
		// Show-all mode drops the filter for this query and for later ones until init runs again.
		if (showAllMode == 1) {
			selectionArgs = null;
			selection = null;
		}
		
		// Instances URIs take the range as two appended path segments, begin then end, and the
		// provider expands recurring events into one row per occurrence.
		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, startMillis_);
		ContentUris.appendId(builder, endMillis_);
		 
		String[] projection_ = projection.toArray(new String[projection.size()]);
		Cursor cursor = cr.query(builder.build(), projection_, selection, selectionArgs, Instances.BEGIN);
		 
		String date;
		String format = "EEEE";
		// Weekday-name formatter made once per load in the default locale, and used for the first
		// part of each date row.
		final DateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
		 
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {		
					do {
						String details_ = null;
						String title = null;
						String description = null;
						String colorStr = null;
						Long begin = null;
						Long end = null;
						
						// Indices follow the projection order set in onCreate, and column 8 is
						// read as a string, so colors holds the decimal form of the color int.
						long calID_ = cursor.getLong(0);
						begin = cursor.getLong(1);
						title = cursor.getString(2);
						description = cursor.getString(3);
						end = cursor.getLong(4);
						colorStr = cursor.getString(8);
						
						if (begin != null)
							eventIds.add(calID_);
						
						if (begin != null) {
							date = formatter.format(begin);
							// Date rows are the upper-cased weekday name, then a space, then
							// day/month/year with two-digit day and month.
							dates.add(date.toUpperCase(Locale.getDefault())+" "+formatDate(begin, "dd/MM/yyyy"));
						}
						
						// A null color falls back to a fixed color, stored as the decimal string
						// of its int so it matches the provider values.
						if (colorStr == null)
							colorStr = String.valueOf(Color.parseColor("#A4BDfC"));
							
						colors.add(colorStr);
						
						if (title == null)
							title = "";
						
						if (description == null)
							description = "";
						
						// Details hold the start and end times joined by the localized until word,
						// then the title on a new line, and the description on a third line only
						// when it is not empty.
						if (description.equals(""))
							details_ = formatDate(begin, "HH:mm")+" "+this.getString(R.string.until)+" "+formatDate(end, "HH:mm")+"\n"+title;
						else		
							details_ = formatDate(begin, "HH:mm")+" "+this.getString(R.string.until)+" "+formatDate(end, "HH:mm")+"\n"+title+"\n"+description;
						
						details.add(details_);
					}
					while(cursor.moveToNext());
				}
				cursor.close();
			}
			
			if (dates != null) {
				getSupportActionBar().setSubtitle(dates.size()+" "+getString(R.string.records)); 	
				if (dates.size() != 0)
					emptyText.setVisibility(View.GONE);
			}
		} 
		catch (Exception ex) {
			// Any failure while reading rows is shown as a toast, and the rows read before it stay
			// in the lists.
			Toast.makeText(this,"ID=6"+ex+ex.getMessage(), Toast.LENGTH_LONG).show();		
			Toast.makeText(this,"ID=6"+ex+ex.getMessage(), Toast.LENGTH_LONG).show();			
		}
	}
	
	/**
	 * Opens a new-appointment dialog with an empty title and notes and a selected date of 0; it
	 * takes a View so it can serve as a click handler.
	 */
	public void addAppointmentClick(View v) {
		FragmentManager manager = getSupportFragmentManager();
		NewAppointmentDialog dialog = new NewAppointmentDialog();
		
		Bundle bundle = new Bundle();
		bundle.putString("title", "");
		bundle.putString("notes", "");
		bundle.putString("parentActivity", parentActivityName);
		bundle.putLong("selectedDateMillis", 0);
		dialog.setArguments(bundle);
		dialog.show(manager, "dialog");		
	}
	
	/**
	 * Loads the user's patient names from Firestore and shows them in a popup menu anchored to the
	 * clicked view; choosing a name starts SearchEventsTask for that name.
	 */
	public void queryPatientsClick (final View v) {
		Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.image_click);
        v.startAnimation(mAnimation);
		
		final ArrayList<String> names = new ArrayList<>();
		
		try 
		{
			// Firestore calls back on the main thread, so the listeners below may build and show
			// UI directly.
			FirebaseFirestore.getInstance().collection("users/"+getStoredUserId()+"/patients").get(firestoreSource)
			.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot documentSnapshot) {
			        if (documentSnapshot != null) {
			        	Patient patient;
	            		// Each document is mapped to Patient and only its name is kept, so
	            		// duplicate names give duplicate menu items.
	            		for (QueryDocumentSnapshot snapshot : documentSnapshot) 
	            		{
		                	patient = snapshot.toObject(Patient.class);
		                	names.add(patient.name);
		                }       		
	            		
	            		if (names != null && names.size() > 0) {
	            			// Item ids and order start at 1 and follow the query order, but the
	            			// click handler uses only the item title.
	            			int menuItemID = 1;
	                		PopupMenu popup = new PopupMenu(AppointmentsMonthActivity.this, v);
	      
	                		for (String item : names) {
	                			popup.getMenu().add(0, menuItemID, menuItemID, item);
	                			menuItemID = menuItemID + 1;
	                		}
	                		
	                		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	                            @Override
	                            public boolean onMenuItemClick(MenuItem item) {
	                        		String patientName = item.getTitle().toString();
	                        		// The thread pool executor lets this search run alongside
	                        		// other tasks instead of waiting in the serial queue.
	                        		new SearchEventsTask(AppointmentsMonthActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, patientName);
	                                return true;
	                            }
	                        });
	                		
	                		popup.show();
	            		}
	            		else Toast.makeText(getApplicationContext(), getString(R.string.empty), Toast.LENGTH_LONG).show();
	            			
	       		    }
                }
            })
        	.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                	// Failures are shown only outside guest mode.
                	if (!isGuestMode())
                		Toast.makeText(AppointmentsMonthActivity.this, e.toString(), Toast.LENGTH_LONG).show();
        	    }
        	});																														
		}
		catch (Exception e) 
		{
			// Catches only exceptions thrown while the request is being started; request failures
			// arrive in onFailure.
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();		
		} 																	
		
	}
	
	/**
	 * Resets the lists, rebuilds the location filter and toolbar title from the stored operatory,
	 * then loads from now until five years ahead and attaches a fresh adapter.
	 */
	public void init () {
		
		eventIds.clear();
		dates.clear();
		details.clear(); 
		colors.clear();

		emptyText.setVisibility(View.VISIBLE);
			
		SharedPreferences sp__ = PreferenceManager.getDefaultSharedPreferences(this);
        try {
        	// A stored value of the wrong type throws here and is treated as no operatory.
        	operatory = sp__.getString("operatory", "");
        }
        catch (Exception e) {operatory = "";}
         
        if (operatory.equals(""))
        {
        	// 2*7+1 is 15 slots: the prefix in three letter cases, with no suffix and with
        	// suffixes 1 to 4, matched by 15 OR-ed placeholders in selection.
        	selectionArgs = new String[2*7+1];
            selectionArgs[0] = "FOLDA";
            selectionArgs[1] = "folda";
            selectionArgs[2] = "Folda";
            selectionArgs[3] = "FOLDA1";
            selectionArgs[4] = "folda1";
            selectionArgs[5] = "Folda1";
            selectionArgs[6] = "FOLDA2";
            selectionArgs[7] = "folda2";
            selectionArgs[8] = "Folda2";
            selectionArgs[9] = "FOLDA3";
            selectionArgs[10] = "folda3";
            selectionArgs[11] = "Folda3";
            selectionArgs[12] = "FOLDA4";
            selectionArgs[13] = "folda4";
            selectionArgs[14] = "Folda4";  	
            selection = Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ?";
        }
        else
        {
        	// With operatory 2, the three arguments are the prefix followed by 2 in each of the
        	// three letter cases.
        	selectionArgs = new String[3];
            selectionArgs[0] = "FOLDA"+operatory;
            selectionArgs[1] = "folda"+operatory;
            selectionArgs[2] = "Folda"+operatory;
            selection = Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ? OR "+Instances.EVENT_LOCATION+" = ?";
        }
		
		// The toolbar is set as action bar again so the title can show the operatory, and the icon
		// is then added to that new title.
		toolbar = (Toolbar) findViewById(R.id.appointments_list_toolbar);
		setSupportActionBar(toolbar);
                
        if (toolbar != null) {       

        	if (operatory.equals("")) 
	        	getSupportActionBar().setTitle(getString(R.string.title_activity_appointments));
	        else 
	        	getSupportActionBar().setTitle(getString(R.string.operatory)+" "+operatory);
	    }
        
        addCalendarIconToTitle();

		Calendar beginTime = Calendar.getInstance();
		// The range starts at the current moment, not at midnight, and ends five years later.
		startMillis = beginTime.getTimeInMillis();
		
		beginTime.add(Calendar.YEAR, 5);
		endMillis = beginTime.getTimeInMillis();
		
		beginTime.clear();
		
		loadEvents(startMillis, endMillis);
		
		descriptionText.setText(getString(R.string.year_events));			
		eventList.setAdapter(null);
	    adapter = new AppointmentsArrayAdapter(this, dates, details, colors);
										
		eventList.setAdapter(adapter);
		
		if (dates.size() != 0)
			emptyText.setVisibility(View.GONE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  if (requestCode != calendarRequestCode)
			   Toast.makeText(this, getString(R.string.sync_from_calendar_delay), Toast.LENGTH_LONG).show();
		  init ();
	}
	
	/**
	 * Searches calendar instances within 366 days either side of now for titles matching a patient
	 * name, then lists the hits in a dialog where choosing one opens the edit dialog for that
	 * occurrence.
	 */
	public class SearchEventsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * activity holds the outer instance strongly, while activityRef is checked in
         * onPostExecute before dialogs are shown.
         */
        final AppointmentsMonthActivity activity;
        private final WeakReference<AppointmentsMonthActivity> activityRef;
        /**
         * The task's own lists, which shadow the activity's eventIds; index i here matches row i
         * of adapter2 and the entry i of eventBegins.
         */
        private final ArrayList<Long> eventIds = new ArrayList<Long>();
        private final ArrayList<Long> eventBegins = new ArrayList<Long>();
        private String searchString = "";
        /**
         * result and counter grow by one line and one count for each matching instance.
         */
        private String result = "";
        private int counter = 0;
        private final Context context;
        private final ProgressDialog progressDialog;
        private final ArrayAdapter<String> adapter2;
        private Exception error;

        /**
         * The progress dialog and adapter are built on the calling thread, and execute must be
         * called from the main thread, as AsyncTask requires.
         */
        public SearchEventsTask(AppointmentsMonthActivity activity_)
        {
        	activity = AppointmentsMonthActivity.this;
        	activityRef = new WeakReference<AppointmentsMonthActivity>(activity_);
        	context = AppointmentsMonthActivity.this;
        	progressDialog = new ProgressDialog(AppointmentsMonthActivity.this, R.style.ProgressDialogTheme);
        	adapter2 = new ArrayAdapter<String>(AppointmentsMonthActivity.this, android.R.layout.simple_list_item_1);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            boolean success = false;
            String patientName = null;
            
            try 
            {    		
            	Calendar beginTime = Calendar.getInstance();
    			// Going back 366 days and then forward 732 days gives a window of 366 days either
    			// side of the current time.
    			beginTime.add(Calendar.DAY_OF_YEAR, -366);
    			long startMillis_ = beginTime.getTimeInMillis();
    			beginTime.add(Calendar.DAY_OF_YEAR, 732);
    			long endMillis_ = beginTime.getTimeInMillis();
    			
    			ContentResolver cr = activity.getContentResolver();
    			
    			patientName = args[0];
    			String[] selectionArgs;
    	        String selection;
    	        
    	        searchString = patientName;
    	        
    	        // The name is passed to LIKE without wildcard characters, so it must match the
    	        // whole title.
    	        selectionArgs = new String[1];
                selectionArgs[0] = patientName;
                selection = Instances.TITLE+" LIKE ?";
    			
    			try {						
    					
    					Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
    					ContentUris.appendId(builder, startMillis_);
    					ContentUris.appendId(builder, endMillis_);

    					String[] projection_ = projection.toArray(new String[projection.size()]);
    					Cursor cursor = cr.query(builder.build(), projection_, selection, selectionArgs, Instances.BEGIN);
    					 
    					if (cursor != null) {
    						if (cursor.moveToFirst()) {		
    							do {
    								Long begin = null;
    								
    								long calID = cursor.getLong(0);
    								begin = cursor.getLong(1);
    								
    								if (begin != null) {
    									// Each hit line is the name, weekday, MMM dd, yyyy date
    									// and HH:mm time; it goes to adapter2 and its id and begin
    									// time go to the two lists at the same index.
    									String newLine = searchString+" "+activity.formatDate(begin, "EEEE")+" "+activity.formatDate(begin, "MMM dd, yyyy")+" "+activity.formatDate(begin, "HH:mm");
    									counter = counter + 1;		
    									result = result+newLine+"\n";
    									eventIds.add(calID);
    									eventBegins.add(begin);

    									adapter2.add(newLine);
    								}
    							}
    							while(cursor.moveToNext());
    						}
    						cursor.close();
    					}
    					if (result.equals("")) result = activity.getString(R.string.empty);
    					success = true;
    					
    			}
                catch (Exception e) {
                	// Errors from the query and from setup both end up in error, and success stays
                	// false.
                	error = e;
                }   
    		}
            catch (Exception e) {
            	error = e;
            }
          
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

        	if (error != null)
        	{
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    new androidx.appcompat.app.AlertDialog.Builder(context).setTitle("Error").setMessage(error.toString()).setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create().show();
                }
        		
        		Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
        	}
        	
            if (success && activityRef.get() != null && !activityRef.get().isFinishing()) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
				builder.setCancelable(true);
				
				Calendar beginTime = Calendar.getInstance();
    			// Recomputes the same window only to print it in the no-results row.
    			beginTime.add(Calendar.DAY_OF_YEAR, -366);
    			long startMillis_ = beginTime.getTimeInMillis();
    			beginTime.add(Calendar.DAY_OF_YEAR, 732);
    			long endMillis_ = beginTime.getTimeInMillis();
				
				// With no hits, one summary row shows the name, the empty text, the window and a
				// count of 0; eventIds stays empty, so tapping that row only dismisses the dialog.
				if (adapter2 != null && adapter2.getCount() == 0)
					adapter2.add(searchString+"\n"+activity.getString(R.string.empty)+"\n"+activity.formatDate(startMillis_, "MMM dd, yyyy")+" - "+activity.formatDate(endMillis_, "MMM dd, yyyy")+":\n"+counter+" "+activity.getString(R.string.records));
				
				builder.setAdapter(adapter2, new DialogInterface.OnClickListener() {
								
					public void onClick(DialogInterface dialog, int id) {
						
						if (eventIds != null && eventIds.size() > 0)
						{
							String title_ = "";
							String description_ = "";
							String hasAlarm = "";
							Long begin_ = 0L;
							Long end_ = 0L;
							String colorKey = "1";
							String color = String.valueOf(Color.parseColor("#ACACAA"));
							// The clicked row index selects both the event id and the recorded
							// instance begin.
							String calID_ = eventIds.get(id).toString();
						
							ContentResolver cr = activity.getContentResolver(); 
					    	
					    	String[] selectionArgs = {calID_};  	
					    	String selection = Instances.EVENT_ID+" = ?";
					    	
							Calendar beginTime1 = Calendar.getInstance();
							int currYear = beginTime1.get(Calendar.YEAR);
							// set(year, month, day) keeps the current time of day, so the lookup
							// range runs from that time on the first day of a fixed year to the
							// same time ten years after the current year.
							beginTime1.set(2013, 0, 1);
							long rangeStart = beginTime1.getTimeInMillis();
							beginTime1.set(currYear+10, 0, 1);
							long rangeEnd = beginTime1.getTimeInMillis();
								
							Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
					    	ContentUris.appendId(builder, rangeStart);
					    	ContentUris.appendId(builder, rangeEnd);
					    		
					    	String[] projection_ = projection.toArray(new String[projection.size()]);
					    	Cursor cursor = cr.query(builder.build(), projection_, selection, selectionArgs, null);
						
							if (cursor != null) {
								if (cursor.moveToFirst()) {		
									// Reads rows until one's begin equals the clicked instance's
									// begin, so a recurring event opens the chosen occurrence;
									// with no match, the last row's values are used.
									do {
										begin_ = cursor.getLong(1);
										end_ = cursor.getLong(4);
										description_ = cursor.getString(3); 
										title_ = cursor.getString(2);
										hasAlarm = cursor.getString(6);
										colorKey = cursor.getString(9);
										color = cursor.getString(8);
									}
									while(begin_.longValue() != eventBegins.get(id).longValue() && cursor.moveToNext());
								}
								cursor.close();
							}
					
							// Null text fields become empty strings before being put in the
							// bundle.
							if (description_ == null) description_ = "";
							if (title_ == null) title_ = "";
							if (hasAlarm == null) hasAlarm = "";
		
							FragmentManager manager = activity.getSupportFragmentManager();
							EditAppointmentDialog editDialog = new EditAppointmentDialog();
							
							Bundle bundle = new Bundle();
							bundle.putString("eventID", calID_);
							bundle.putString("description", description_);
							bundle.putString("title", title_);
							bundle.putLong("begin", begin_);
							bundle.putLong("end", end_);
							bundle.putString("has_alarm", hasAlarm);
							bundle.putString("parentActivity", parentActivityName);
							// A missing color key becomes 1 and a missing color becomes the fixed
							// fallback, as in the list loader.
							if (colorKey != null)
								bundle.putString("colorKey", colorKey);
							else bundle.putString("colorKey", "1");
							if (color != null)
								bundle.putString("color", color);
							else bundle.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
							
							editDialog.setArguments(bundle);
							editDialog.show(manager, "dialog");
						}
						dialog.dismiss();
					}
	            });
				
				AlertDialog alert = builder.create();
				alert.show();	
   			 }
            
			// Runs whether or not the search succeeded, so the progress dialog never stays up.
			if (progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
        		
        }
    }
	
	/**
	 * Packs the range into the varargs array that the task reads as args[0] start and args[1] end.
	 */
	public void deleteEvents(long startMillis, long endMillis)
	{	
		Long start = startMillis;
		Long end = endMillis;
		Long[] arg = {start, end};
		new DeleteEventsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg);
	}
	
	/**
	 * Deletes or cancels, in the background, the instances that the current filter shows in a
	 * range, then reports how many and reloads the list.
	 */
	public class DeleteEventsTask extends AsyncTask<Long, Void, Boolean> {

        final AppointmentsMonthActivity activity;
        private final WeakReference<AppointmentsMonthActivity> activityRef;
        /**
         * Counts rows removed or exceptions inserted, and is shown in the result toast.
         */
        int counter = 0;
        private final Context context;
        private final ProgressDialog progressDialog;
        private Exception error;

        public DeleteEventsTask(AppointmentsMonthActivity activity_)
        {
        	activity = AppointmentsMonthActivity.this;
        	activityRef = new WeakReference<AppointmentsMonthActivity>(activity_);
        	context = AppointmentsMonthActivity.this;
        	progressDialog = new ProgressDialog(AppointmentsMonthActivity.this, R.style.ProgressDialogTheme);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(final Long... args) {
            boolean success = false; 
            
            try 
            {
    			long startMillis_ = args[0];
    			long endMillis_ = args[1];
    			
    			ContentResolver cr = activity.getContentResolver();
    			
    			// Uses the activity's current filter, so deletion covers the instances the list
    			// would show for this range; in show-all mode, this background thread clears the
    			// shared filter fields.
    			if (showAllMode == 1) {
    				selectionArgs = null;
    				selection = null;
    			}
    				
    			try {						
    					
    					Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
    					ContentUris.appendId(builder, startMillis_);
    					ContentUris.appendId(builder, endMillis_);

    					String[] projection_ = projection.toArray(new String[projection.size()]);
    					Cursor cursor = cr.query(builder.build(), projection_, selection, selectionArgs, Instances.BEGIN);
    					 
    					if (cursor != null) {
    						if (cursor.moveToFirst()) {		
    							do {
    								long calID = cursor.getLong(0);
    								long instBegin = cursor.getLong(1);
    								// A recurring event is cancelled one instance at a time through
    								// an exception, so repeats outside the range stay. Other events
    								// are deleted by event id. The counter counts rows actually
    								// removed or cancelled.
    								boolean recurring = false;
    								// If the event row is missing, recurring stays false and the
    								// id goes to the plain delete path.
    								Cursor ev = cr.query(ContentUris.withAppendedId(Events.CONTENT_URI, calID), new String[] {Events.RRULE, Events.RDATE}, null, null, null);
    								if (ev != null) {
    									if (ev.moveToFirst())
    										recurring = ev.getString(0) != null || ev.getString(1) != null;
    									ev.close();
    								}
    								if (recurring) {
    									ContentValues values = new ContentValues();
    									values.put(Events.ORIGINAL_INSTANCE_TIME, instBegin);
    									values.put(Events.STATUS, Events.STATUS_CANCELED);
    									if (cr.insert(ContentUris.withAppendedId(Events.CONTENT_EXCEPTION_URI, calID), values) != null)
    										counter = counter + 1;
    								}
    								else {
    								Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, calID); 
    						    	counter = counter + cr.delete(deleteUri, null, null);
    								}
    							}
    							while(cursor.moveToNext());
    						}
    						cursor.close();
    						// success is set only after every row was handled; a null cursor also
    						// counts as success with a count of 0.
    						success = true; 
    					}
    					else {
    						success = true;
    					}
    				}
                catch (final Exception e) {
                	error = e;
                }   
    		}
            catch (final Exception e) {
            	error = e;
            }
          
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	
        	if (error != null)
        	{
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    new androidx.appcompat.app.AlertDialog.Builder(context).setTitle("Error").setMessage(error.toString()).setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create().show();
                }
        		
        		Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
        	}
        	
        	if (success)
        	{
        		String results = context.getString(R.string.deleted_appointments)+": "+counter;
        		Toast.makeText(context, results, Toast.LENGTH_LONG).show();
        		activity.init();
        	}
        	
			if (progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
        		
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String lang = sp.getString("appLanguage", "Auto");
            	
            // Runs before setContentView so later layouts and strings use the chosen language;
            // Locale.setDefault also changes the locale of formatters made later, such as the ones
            // in formatDate.
            if (!lang.equals("Auto")) {
            	Locale locale = new Locale(lang);
	            Resources res = getResources();
	            // Change locale settings in the app.
	            DisplayMetrics dm = res.getDisplayMetrics();
	            android.content.res.Configuration conf = res.getConfiguration();
	            conf.locale = locale;
	            Locale.setDefault(locale);
	            conf.setLayoutDirection(locale);
	            res.updateConfiguration(conf, dm);
            }
		}
		catch (Exception e) {Toast.makeText(this, this.getString(R.string.error_change_language)+e, Toast.LENGTH_LONG).show();}
		
		setContentView(R.layout.g);
		
		toolbar = (Toolbar) findViewById(R.id.appointments_list_toolbar);
		setSupportActionBar(toolbar);
               
        if (toolbar != null) { 
         	getSupportActionBar().setTitle(getString(R.string.title_activity_appointments)+" "+getString(R.string.list));
         	getSupportActionBar().setSubtitle("0 "+getString(R.string.records));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true); 
            addCalendarIconToTitle();
	    }
        
        // Locks rotation to the current orientation, 2 being landscape and 1 portrait in
        // Configuration; the sensor variants still allow the flipped form of that orientation.
        int rotI = this.getResources().getConfiguration().orientation;
    		 
        switch (rotI){
    		
    		case 2:	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);	
    		break;
    		case 1: this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);		
    		break; 
    		
        }
        
        // Runtime permissions exist from API 23. If any of the four permissions is missing, or a
        // rationale is due for any of them, a non-cancelable dialog can only finish the activity,
        // and onCreate returns before the projection, views and init are set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {     
	    
		if (	this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
				this.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
				this.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
				this.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
				this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) ||
				this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) ||
				this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR) ||
				this.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS))
		{
			//DO NOT load the activity
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder.setMessage(getString(R.string.permissions)+"\n"+
			getString(R.string.permissions_denied))
			.setCancelable(false)
			.setPositiveButton("Return", new DialogInterface.OnClickListener() {
						
				public void onClick(DialogInterface dialog, int id) { 
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		    return;
		}
		}
        
        // The order of these additions fixes the column indices used by every cursor read in this
        // class.
        projection.add(Instances.EVENT_ID);
	    projection.add(Instances.BEGIN);
	    projection.add(Instances.TITLE);
	    projection.add(Instances.DESCRIPTION);
	    projection.add(Instances.END);
	    projection.add(Instances.EVENT_LOCATION);
	    projection.add(Instances.HAS_ALARM);
	    projection.add(Instances.CALENDAR_ID);
	    projection.add(Instances.DISPLAY_COLOR);
	    projection.add(Instances.EVENT_COLOR_KEY);
	    
	    // The views must be found before init, which sets their text, visibility and adapter.
	    emptyText = (TextView) findViewById(R.id.empty_list_);
					
		descriptionText = (TextView) findViewById(R.id.appointments_description);
					 
		eventList = (ListView) findViewById(R.id.appointments_list);

        init ();
			
		// Opens the edit dialog for the tapped row by looking up its event id in a wide range and
		// passing the instance fields in a bundle.
		eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
			public void onItemClick(AdapterView<?> listViewEvent, View item, int position, long id) {
						
				String title = "";
				String description = "";
				String hasAlarm = "";
				Long begin = 0L;
				Long end = 0L;
				String eventID = "";
				String colorKey = "1";
				String color = String.valueOf(Color.parseColor("#ACACAA"));
						
				// Run query
				ContentResolver cr = getContentResolver(); 
		    	
		    	// The list position indexes eventIds, which loadEvents keeps aligned with the rows
		    	// shown.
		    	eventID = eventIds.get(position).toString();
		    	String[] selectionArgs = {eventID};  	
		    	String selection = Instances.EVENT_ID+" = ?";
		    	
		    	
		    	Calendar beginTime = Calendar.getInstance();
				int currYear = beginTime.get(Calendar.YEAR);
				beginTime.set(2013, 0, 1);
				// Overwrites the activity's startMillis and endMillis with a range from a fixed
				// year until ten years after the current one; set keeps the current time of day.
				startMillis = beginTime.getTimeInMillis();
				beginTime.set(currYear+10, 0, 1);
				endMillis = beginTime.getTimeInMillis();
					
				Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		    	ContentUris.appendId(builder, startMillis);
		    	ContentUris.appendId(builder, endMillis);
		    		
		    	String[] projection_ = projection.toArray(new String[projection.size()]);
		    	Cursor cursor = cr.query(builder.build(), projection_, selection, selectionArgs, null);
				
				if (cursor != null) {
					if (cursor.moveToFirst()) {		
						// Reads every row and keeps the last one; with no sort order, the
						// provider's order decides which occurrence of a recurring event that is.
						do {
							begin = cursor.getLong(1);
							end = cursor.getLong(4);
							description = cursor.getString(3); 
							title = cursor.getString(2);
							hasAlarm = cursor.getString(6);
							colorKey = cursor.getString(9);
							color = cursor.getString(8);
						}
						while(cursor.moveToNext());
					}
					cursor.close();
				}
				
                // Null text fields become empty strings so the bundle never carries null for them.
                if (description == null) description = "";
				if (title == null) title = "";
				if (hasAlarm == null) hasAlarm = "";
				
				FragmentManager manager = getSupportFragmentManager();
				EditAppointmentDialog dialog = new EditAppointmentDialog();
						
				Bundle bundle = new Bundle();
				bundle.putString("eventID", eventID);
				bundle.putString("description", description);
				bundle.putString("title", title);
				bundle.putLong("begin", begin);
				bundle.putLong("end", end);
				bundle.putString("has_alarm", hasAlarm);
				bundle.putString("parentActivity", parentActivityName);
				// A missing color key becomes 1 and a missing color becomes the fixed fallback
				// color.
				if (colorKey != null)
					bundle.putString("colorKey", colorKey);
				else bundle.putString("colorKey", "1");
				if (color != null)
					bundle.putString("color", color);
				else bundle.putString("color", String.valueOf(Color.parseColor("#A4BDfC")));
						
				dialog.setArguments(bundle);
				dialog.show(manager, "dialog");
			}    
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
