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

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

import model.Condition;

/*
Activity that shows all conditions (users/<userid>/conditions); ConditionEditDialog adds, renames and
deletes them. It uses the procedures list layout.
*/
public class ConditionsActivity extends AppCompatActivity {
	/** Parallel lists, in the order of the rows. */
	ArrayList<String> names = new ArrayList<>();
	ArrayList<String> ids = new ArrayList<>();
	ListView conditionList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.q);
		Toolbar toolbar = findViewById(R.id.my_procedures_toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.main_menu_conditions);
		conditionList = findViewById(R.id.procedures_list);
		findViewById(R.id.btn_add_procedure).setOnClickListener(v -> showEditDialog("", ""));
		conditionList.setOnItemClickListener((parent, view, position, id) -> showEditDialog(ids.get(position), names.get(position)));
		loadConditions();
	}

	/** An empty id opens the dialog for a new condition. */
	void showEditDialog(String id, String name) {
		ConditionEditDialog dialog = new ConditionEditDialog();
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putString("name", name);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	public void loadConditions() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "");
		FirebaseFirestore.getInstance().collection("users/" + userId + "/conditions").orderBy("name", Query.Direction.ASCENDING).get()
				.addOnSuccessListener(snapshot -> {
					names.clear();
					ids.clear();
					for (QueryDocumentSnapshot document : snapshot) {
						names.add(document.toObject(Condition.class).name);
						ids.add(document.getId());
					}
					showList(names);
				})
				.addOnFailureListener(e -> {
					if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("guest_mode", false)) {
						Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					}
					findViewById(R.id.progressBar).setVisibility(View.GONE);
				});
	}

	/** Shows the rows and their count, or the empty view when there are none. */
	void showList(ArrayList<String> rows) {
		conditionList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		findViewById(R.id.empty_list_procedures).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.search_procedures_description)).setText(rows.size() + " " + getString(R.string.records));
		findViewById(R.id.progressBar).setVisibility(View.GONE);
	}
}
