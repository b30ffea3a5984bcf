package com.solreren.medical;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.QueryDocumentSnapshot;

import model.Condition;

/*
Activity that shows all conditions (users/<userid>/conditions); ConditionEditDialog adds, renames and
deletes them.
*/
public class ConditionsActivity extends NameListActivity {
	int titleId() { return R.string.main_menu_conditions; }

	String collection() { return "conditions"; }

	DialogFragment newEditDialog() { return new ConditionEditDialog(); }

	/** An empty id opens the dialog for a new condition. */
	void putArguments(Bundle args, QueryDocumentSnapshot document) {
		args.putString("id", document == null ? "" : document.getId());
		args.putString("name", document == null ? "" : rowText(document));
	}

	String rowText(QueryDocumentSnapshot document) { return document.toObject(Condition.class).name; }

	public void loadConditions() {
		load();
	}
}
