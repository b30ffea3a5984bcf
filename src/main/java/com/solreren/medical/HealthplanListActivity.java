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

import model.Healthplan;

/*
Activity that shows all health plans (users/<userid>/healthplans); EditHealthplanDialog adds, edits
and deletes them. It uses the procedures list layout.
*/
public class HealthplanListActivity extends AppCompatActivity {
	/** Parallel lists, in the order of the rows. type 0 is a percentage copay, 1 a fixed amount. */
	ArrayList<String> names = new ArrayList<>();
	ArrayList<String> ids = new ArrayList<>();
	ArrayList<Integer> types = new ArrayList<>();
	ArrayList<String> values = new ArrayList<>();
	ListView healthplanList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.q);
		Toolbar toolbar = findViewById(R.id.my_procedures_toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.main_menu_healthplan);
		healthplanList = findViewById(R.id.procedures_list);
		findViewById(R.id.btn_add_procedure).setOnClickListener(v -> showEditDialog("", "", 0, ""));
		healthplanList.setOnItemClickListener((parent, view, position, id) ->
				showEditDialog(ids.get(position), names.get(position), types.get(position), values.get(position)));
		loadHealthplans();
	}

	/** An empty id opens the dialog for a new plan; value is the copay text. */
	void showEditDialog(String id, String name, int type, String value) {
		EditHealthplanDialog dialog = new EditHealthplanDialog();
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putString("name", name);
		args.putInt("type", type);
		args.putString("value", value);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	public void loadHealthplans() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "");
		String currency = PreferenceManager.getDefaultSharedPreferences(this).getString("currency", "$");
		FirebaseFirestore.getInstance().collection("users/" + userId + "/healthplans").orderBy("name", Query.Direction.ASCENDING).get()
				.addOnSuccessListener(snapshot -> {
					names.clear();
					ids.clear();
					types.clear();
					values.clear();
					ArrayList<String> rows = new ArrayList<>();
					for (QueryDocumentSnapshot document : snapshot) {
						Healthplan healthplan = document.toObject(Healthplan.class);
						String value = healthplan.copay == null ? "" : healthplan.copay;
						names.add(healthplan.name);
						ids.add(document.getId());
						types.add(healthplan.type);
						values.add(value);
						rows.add(healthplan.name + "  " + value + (healthplan.type == 0 ? "%" : currency));
					}
					showList(rows);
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
		healthplanList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		findViewById(R.id.empty_list_procedures).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.search_procedures_description)).setText(rows.size() + " " + getString(R.string.records));
		findViewById(R.id.progressBar).setVisibility(View.GONE);
	}
}
