/*
 * Shows a patient's drug list and adds drugs through an auto-complete box whose suggestions are
 * bundled resource names followed by the current user's Firestore drug names. The selection and
 * the suggestion list are kept in static fields, so they carry over when the fragment is
 * recreated. The first view creation seeds the selection from the activity's drug list. Each add
 * or delete rebuilds the list adapter from the shared selection. Suggestions are fetched once per
 * user id and reused afterwards.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;

import model.Drug;

public class DrugsFragment extends Fragment {

/**
 * Set in onAttach and used to read default shared preferences, so the preference helpers below
 * need the fragment to be attached.
 */
Context context;
	/**
	 * These fields are static, so the selection and the loaded names outlive a single fragment
	 * instance. The input is cleared when its view is destroyed.
	 */
	static AutoCompleteTextView drugInput;
	static ArrayList<String> drugsSelected = new ArrayList<>();
	static ArrayList<String> drugNames = new ArrayList<>();
	/**
	 * Records which user the loaded names belong to; it stays null until a Firestore load
	 * succeeds, which forces a new query on the next view creation.
	 */
	private static String drugNamesUserId;
	Source fetchSource = Source.DEFAULT;
	ListView drugsListView;

	/**
	 * Returns an empty string when no user id is stored, and that value is compared with
	 * drugNamesUserId to decide whether the cached names apply.
	 */
	private String getUserId(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("userid", "");
	}
		/**
		 * In guest mode, Firestore failures are not reported to the user.
		 */
		private boolean isGuestMode(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("guest_mode", false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context =context;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		View v = getView();
		// Clears the static reference only if it still points at this view's input, so a newer
		// instance that has already installed its own input keeps it.
		if (v != null && drugInput == v.findViewById(R.id.txt_medical_drugs)) drugInput = null;
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drugs_fragment, container, false);
		drugInput = (AutoCompleteTextView) view.findViewById(R.id.txt_medical_drugs);
		drugsListView = (ListView) view.findViewById(R.id.medical_drugs_listview);
		try {
			// Builds the hint as three spaces plus the original hint, with a search icon drawn
			// over the second space. If anything fails, such as a missing hint, the plain hint is
			// kept.
			String hint = drugInput.getHint().toString();
			Drawable searchIcon = getResources().getDrawable(android.R.drawable.ic_menu_search);
			SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
			ssb.append(hint);
			// The icon is a square of 1.25 times the text size, for example 40 px text gives a 50
			// px icon.
			int textSize = (int) (drugInput.getTextSize() * 1.25);
			searchIcon.setBounds(0, 0, textSize, textSize);
			ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			drugInput.setHint(ssb);
		} catch (Exception e) {
		}
com.solreren.medical.PatientFolderActivity patientFolder = (com.solreren.medical.PatientFolderActivity)getActivity();
		// Seeds from the activity only when the shared selection is empty, so a recreated view
		// does not add the same drugs twice.
		if (com.solreren.medical.PatientFolderActivity.drugs != null
				&&  drugsSelected.size() <= 0) {
			com.solreren.medical.PatientFolderActivity patientFolderActivity = (com.solreren.medical.PatientFolderActivity) getActivity();
			for (String s : com.solreren.medical.PatientFolderActivity.drugs) {
				drugsSelected.add(s);
			}
		}
		if (getActivity() != null) {
			RecordListAdapter adapter = new RecordListAdapter(getActivity(), drugsSelected, null, null, 0);
			drugsListView.setAdapter(adapter);
		}
		// Once names are loaded for the current user they are reused and Firestore is not queried again.
		if(drugNames!=null&&drugNames.size() > 0&&getUserId().equals(drugNamesUserId)){
			if(getActivity() != null){
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, drugNames);
				drugInput.setAdapter(adapter);
			}
		}else {
			ProgressBar pBar = (ProgressBar) view.findViewById(R.id.progressBar);
			pBar.setVisibility(View.VISIBLE);

			// Resets the list to the bundled names and clears the owner, so a partial or failed
			// load is never treated as a cache hit.
			drugNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.drug_spinner_items)));
			drugNamesUserId = null;
			final ArrayList<String> names = new ArrayList<>();
			final ProgressBar progressBar = pBar;
			// Captures the id at request time, so the names are tagged with the user whose
			// collection was actually queried.
			final String userId = getUserId();
			FirebaseFirestore.getInstance().collection("users/" + getUserId() + "/drugs").orderBy("name", Query.Direction.ASCENDING).get(fetchSource).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
				@Override
				public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
					if (queryDocumentSnapshots != null) {
						for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
							Drug drug = document.toObject(Drug.class);
							names.add(drug.name);
						}
						// Firestore names are appended after the bundled names, so the dropdown
						// lists resource entries first and then the user's drugs sorted by name.
						drugNames.addAll(names);
						drugNamesUserId = userId;

						// The reply can arrive after the view is gone, in which case drugInput is
						// null and only the static cache is filled.
						if (getActivity() != null && drugInput != null) {
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, drugNames);
							drugInput.setAdapter(adapter);
						}
					}
					if(progressBar != null&&progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.GONE);
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(final Exception e) {
					if(progressBar != null&&progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.GONE);

					if (getActivity() != null) {
						// On failure the dropdown offers only the bundled names, and the owner
						// stays null, so the next view creation queries Firestore again.
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, drugNames);
						if (drugInput != null) drugInput.setAdapter(adapter);
						if(!isGuestMode()) Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		drugInput.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View convertView, int position, long id){
				// Reads the chosen suggestion from the input text and appends it even if it is
				// already in the list. The input is cleared afterwards for the next pick.
				String value = drugInput.getText().toString();
				drugsSelected.add(value);
				if(getActivity() != null) {
					RecordListAdapter adapter = new RecordListAdapter(getActivity(), drugsSelected, null, null, 0);
					drugsListView.setAdapter(adapter);
				}
				drugInput.setText("");
			}
		});
		drugsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position,long id){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
				// Captured before the dialog opens, so the confirm handler deletes the text that
				// was shown to the user.
				final String selected = drugsListView.getItemAtPosition(position).toString();
				alertDialogBuilder
						.setMessage(getString(R.string.dialog_delete_drug_patient) +"\n" +drugsListView.getItemAtPosition(position))
						.setCancelable(true)
						.setTitle(getString(R.string.dialog_delete_drug_title))
						.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Removes only the first matching entry, and the break is required
								// because continuing a for-each loop after removing from the list
								// would throw.
								for(String drug: drugsSelected) if(drug.equals(selected)) {
									drugsSelected.remove(drug);
									break;
								}

								if(getActivity() != null) {
									// The deletion changes only the in-memory selection, so the
									// user is reminded to press save.
									Toast.makeText(getActivity(), getString(R.string.press_save_button), Toast.LENGTH_SHORT).show();
									RecordListAdapter adapter = new RecordListAdapter(getActivity(), drugsSelected, null, null, 0);
									drugsListView.setAdapter(adapter);
								}
							}});
				Dialog dialog = alertDialogBuilder.show();
				try {
					// Recolors the dialog's title divider when the platform provides one, and any
					// lookup failure is ignored.
					int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
					View divider = dialog.findViewById(dividerId);
					if(divider != null)divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
				}catch (Exception e){}
			}
		});
		return view;
	}

}
