package com.solreren.medical;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

/*
A list screen of one collection (users/<userid>/<collection>) ordered by name, on the procedures list
layout; the add button and a tap on a row open the screen's edit dialog, which adds, edits and
deletes and then calls the screen's load method back. ConditionsActivity, DrugsActivity and
HealthplanListActivity are such screens.
*/
abstract class NameListActivity extends AppCompatActivity {
	/** The documents, in the order of the rows. */
	final ArrayList<QueryDocumentSnapshot> documents = new ArrayList<>();
	ListView list;

	abstract int titleId();

	abstract String collection();

	abstract DialogFragment newEditDialog();

	/** The dialog's arguments for a document; null for a new one. */
	abstract void putArguments(Bundle args, QueryDocumentSnapshot document);

	abstract String rowText(QueryDocumentSnapshot document);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.q);
		Toolbar toolbar = findViewById(R.id.my_procedures_toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(titleId());
		list = findViewById(R.id.procedures_list);
		findViewById(R.id.btn_add_procedure).setOnClickListener(v -> showEditDialog(null));
		list.setOnItemClickListener((parent, view, position, id) -> showEditDialog(documents.get(position)));
		load();
	}

	void showEditDialog(QueryDocumentSnapshot document) {
		DialogFragment dialog = newEditDialog();
		Bundle args = new Bundle();
		putArguments(args, document);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	void load() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "");
		FirebaseFirestore.getInstance().collection("users/" + userId + "/" + collection()).orderBy("name", Query.Direction.ASCENDING).get()
				.addOnSuccessListener(snapshot -> {
					documents.clear();
					ArrayList<String> rows = new ArrayList<>();
					for (QueryDocumentSnapshot document : snapshot) {
						documents.add(document);
						rows.add(rowText(document));
					}
					// Shows the rows and their count, or the empty view when there are none.
					list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
					findViewById(R.id.empty_list_procedures).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
					((TextView) findViewById(R.id.search_procedures_description)).setText(rows.size() + " " + getString(R.string.records));
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				})
				.addOnFailureListener(e -> {
					if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("guest_mode", false)) {
						Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					}
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				});
	}
}
