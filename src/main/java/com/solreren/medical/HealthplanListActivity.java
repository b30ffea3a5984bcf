package com.solreren.medical;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.QueryDocumentSnapshot;

import model.Healthplan;

/*
Activity that shows all health plans (users/<userid>/healthplans); EditHealthplanDialog adds, edits
and deletes them. type 0 is a percentage copay, 1 a fixed amount.
*/
public class HealthplanListActivity extends NameListActivity {
	int titleId() { return R.string.main_menu_healthplan; }

	String collection() { return "healthplans"; }

	DialogFragment newEditDialog() { return new EditHealthplanDialog(); }

	/** An empty id opens the dialog for a new plan; value is the copay text. */
	void putArguments(Bundle args, QueryDocumentSnapshot document) {
		Healthplan healthplan = document == null ? new Healthplan() : document.toObject(Healthplan.class);
		args.putString("id", document == null ? "" : document.getId());
		args.putString("name", document == null ? "" : healthplan.name);
		args.putInt("type", healthplan.type);
		args.putString("value", healthplan.copay == null ? "" : healthplan.copay);
	}

	String rowText(QueryDocumentSnapshot document) {
		Healthplan healthplan = document.toObject(Healthplan.class);
		String currency = PreferenceManager.getDefaultSharedPreferences(this).getString("currency", "$");
		return healthplan.name + "  " + (healthplan.copay == null ? "" : healthplan.copay) + (healthplan.type == 0 ? "%" : currency);
	}

	public void loadHealthplans() {
		load();
	}
}
