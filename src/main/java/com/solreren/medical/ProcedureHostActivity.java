/*
 * Lists the stored user's procedures from Firestore, sorted by name, with a search box in the
 * action bar. loadProcedures clears and refills four parallel lists and then rebuilds the list
 * adapter and the search suggestions from them. Tapping a row or choosing a suggestion opens
 * EditProcedureDialog with that procedure's values, and addProcedureClick opens it with empty
 * values. onCreate applies the language saved in the preferences before it sets the layout.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Locale;

import model.Procedure;

/*
Activity that shows all procedures.
*/

public class ProcedureHostActivity extends AppCompatActivity {
	/**
	 * The four lists are parallel: index i in each describes the same procedure, in the query's
	 * name order, and both click handlers rely on this.
	 */
	ArrayList<String> names = new ArrayList<>();
	ArrayList<String> prices = new ArrayList<>();
	ArrayList<String> ids = new ArrayList<>();
	ArrayList<String> expenses = new ArrayList<>();

	ListView procedureList;
	/**
	 * Rebuilt on every successful load.
	 */
	ProcedureAdapter procedureAdapter;
	/**
	 * Inflated from its own layout and placed in the action bar as a custom view.
	 */
	AutoCompleteTextView searchView;
	/**
	 * Shown while no procedures are loaded.
	 */
	TextView emptyListView;

	private ProgressBar progressBar;
	Source source = Source.DEFAULT;

	/**
	 * Hides the progress bar only if it exists and is visible.
	 */
	private void hideProgress() {
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private String getStoredUserId() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "");
	}

	private void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private boolean isGuestMode() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("guest_mode", false);
	}

	/**
	 * Shows the empty view first, and hides it only when names were loaded. It then writes the
	 * count followed by the records string, for example "12 " plus the string. The description
	 * view may be absent from the layout, and the catch covers that.
	 */
	private void updateResultCount() {
		emptyListView.setVisibility(View.VISIBLE);
		if(names == null || names.size() == 0) {
			return;
		}
		else {
			emptyListView.setVisibility(View.GONE);
			// Show how many records were found, where the layout has the description view
			try {
				TextView resultsTextView = (TextView) findViewById(R.id.search_procedures_description);
				resultsTextView.setText(String.valueOf(names.size()));
				resultsTextView.append(" " + this.getString(R.string.records));
			}
			catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Opens the edit dialog with empty id, name, price and expenses, under the tag "dialog".
	 */
	public void addProcedureClick(View view) {
		FragmentManager fm = getSupportFragmentManager();
		EditProcedureDialog editProcedureDialog = new EditProcedureDialog();
		Bundle args = new Bundle();
		args.putString("id", "");
		args.putString("name", "");
		args.putString("price", "");
		args.putString("expenses", "");
		editProcedureDialog.setArguments(args);
		editProcedureDialog.show(fm, "dialog");
	}

	public void loadProcedures() {
		// The lists are cleared at once, and the adapter and suggestions are rebuilt only when the
		// query succeeds.
		showProgress();
		names.clear();
		ids.clear();
		prices.clear();
		expenses.clear();
		// Reads the procedures subcollection under the stored user's document, sorted by name in
		// ascending order. Source.DEFAULT tries the server first and falls back to the cache.
		FirebaseFirestore.getInstance().collection("users/" + getStoredUserId() + "/procedures").orderBy("name", Query.Direction.ASCENDING).get(source)
				.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
					@Override
					public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
						if (queryDocumentSnapshots != null) {
							for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
								Procedure procedure = document.toObject((Procedure.class));
								names.add(procedure.name);
								ids.add(procedure.id);
								prices.add(procedure.price);
								expenses.add(procedure.expenses);
							}
							// Only names, ids and prices go to the adapter, while expenses is kept
							// for the edit dialog.
							procedureAdapter = new ProcedureAdapter(ProcedureHostActivity.this, names, ids, prices, null, null);
							procedureList.setAdapter(procedureAdapter);
							ArrayAdapter<String> autoCompleteArray = new ArrayAdapter<String>
									(ProcedureHostActivity.this, android.R.layout.simple_dropdown_item_1line, names);
							searchView.setAdapter(autoCompleteArray);
							updateResultCount();
						}
						// The progress bar is hidden whether or not a snapshot arrived.
						hideProgress();
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// In guest mode, load errors are silent.
						if(!isGuestMode()) {
							Toast.makeText(ProcedureHostActivity.this, e.toString(), Toast.LENGTH_LONG).show();
						}
						hideProgress();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Apply the language chosen in the settings
			String appLanguage = PreferenceManager.getDefaultSharedPreferences(ProcedureHostActivity.this).getString("appLanguage", "Auto");
			// "Auto" keeps the device language. Any other value is used as a language code, and it
			// also becomes the default locale and sets the layout direction, before the layout is
			// inflated.
			if(!appLanguage.equals("Auto")) {
				Locale myLocale = new Locale(appLanguage);
				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = myLocale;
				Locale.setDefault(myLocale);
				conf.setLayoutDirection(myLocale);
				res.updateConfiguration(conf, dm);
			}
		}
		catch (Exception e) {
			Toast.makeText(ProcedureHostActivity.this, getString(R.string.error_change_language) + e, Toast.LENGTH_LONG).show();
		}
		setContentView(R.layout.q);
		procedureList = findViewById(R.id.procedures_list);
		emptyListView = findViewById(R.id.empty_list_procedures);
		// Inflate your custom layout
		final ViewGroup mRoot = null;
		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customActionBarView = mInflater.inflate(R.layout.search_actionbar, mRoot);
		searchView = (AutoCompleteTextView) customActionBarView.findViewById(R.id.auto_search);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_procedures_toolbar);
		setSupportActionBar(toolbar);
		// The title, up button and custom search view are set only when the layout has the
		// toolbar.
		if (toolbar != null) {
			toolbar.setTitle(R.string.action_procedures);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setCustomView(customActionBarView);
			getSupportActionBar().setDisplayShowCustomEnabled(true);

			try {
				searchView.setEms(8);
				Drawable d = getResources().getDrawable(R.drawable.icon_pricelist);
				// The title gets three leading spaces, and the span over index 1 to 2 replaces the
				// middle space with the icon. The icon is drawn 21dp square, for example 42 px at
				// a density of 2.0.
				SpannableStringBuilder as = new SpannableStringBuilder("   ");
				as.append(getSupportActionBar().getTitle().toString());
				float density = getResources().getDisplayMetrics().density;
				int dp = 21;
				int px = Math.round(dp * density);
				d.setBounds(0, 0, px, px);
				// Put the icon in place of the second leading space
				as.setSpan(new ImageSpan(d), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				getSupportActionBar().setTitle(as);
			}
			catch (Exception e) {
				// ignore
			}
		}
		try {
			String hintSearchView = searchView.getHint().toString();
			SpannableStringBuilder hsb = new SpannableStringBuilder("   ");
			hsb.append(hintSearchView);
			Drawable dr = getResources().getDrawable(android.R.drawable.ic_menu_search);
			// The search icon is 1.25 times the text size, truncated to an int, so 40 px text
			// gives a 50 px icon. It replaces the middle of three leading spaces, as in the title.
			int px_HintSearch = (int) (searchView.getTextSize() * 1.25);
			dr.setBounds(0, 0, px_HintSearch, px_HintSearch);
			hsb.setSpan(new ImageSpan(dr), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			searchView.setHint(hsb);
		}
		catch (Exception e) {
			// Do nothing
		}
		// Runs after the views exist, because its callback fills procedureList and searchView.
		loadProcedures();
		// Set up auto search
		searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Matches by the chosen text rather than by position, because the position refers
				// to the filtered suggestion list. Every name equal to the text opens a dialog, so
				// duplicate names open one dialog per match.
				String item = searchView.getText().toString();
				// Find out the ID and send it
				int listSize = names.size();
				for (int i = 0; i < listSize; i++) {
					if(names.get(i).equals(item)) {
						// Will show the edit procedure dialog
						FragmentManager fm = getSupportFragmentManager();
						EditProcedureDialog editProcedureDialog = new EditProcedureDialog();
						Bundle args = new Bundle();
						args.putString("id", ids.get(i));
						args.putString("name", names.get(i));
						args.putString("price", prices.get(i));
						args.putString("expenses", expenses.get(i));
						editProcedureDialog.setArguments(args);
						editProcedureDialog.show(fm, "dialog");
						searchView.setText("");
					}
				}
			}
		});
		procedureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Will show the edit procedure dialog
				FragmentManager fm = getSupportFragmentManager();
				EditProcedureDialog editProcedureDialog = new EditProcedureDialog();
				Bundle args = new Bundle();
				// Uses the row position as an index into the parallel lists.
				args.putString("id", ids.get(position));
				args.putString("name", names.get(position));
				args.putString("price", prices.get(position));
				args.putString("expenses", expenses.get(position));
				editProcedureDialog.setArguments(args);
				editProcedureDialog.show(fm, "dialog");
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Turning on optional icons in the appcompat MenuBuilder shows icons in the overflow menu
		// as well.
		if (menu instanceof MenuBuilder) {
			MenuBuilder m = (MenuBuilder) menu;
			m.setOptionalIconsVisible(true);
		}
		// Use the Menu Inflater to include the action buttons
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.k, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The help item shows a message dialog and consumes the event, and every other item goes
		// to the default handling.
		if(item.getItemId() == R.id.procedures_action_help){
			final AlertDialog.Builder builderHelp;
			builderHelp = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builderHelp.setMessage(R.string.help_procedures);
			builderHelp.show();
			return(true);
		}
		return (super.onOptionsItemSelected(item));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
