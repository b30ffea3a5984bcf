package com.solreren.medical;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.QueryDocumentSnapshot;

import model.Drug;

/*
Activity that shows all drugs (users/<userid>/drugs); EditDrugDialog adds, renames and deletes them.
*/
public class DrugsActivity extends NameListActivity {
	int titleId() { return R.string.main_menu_drugs; }

	String collection() { return "drugs"; }

	DialogFragment newEditDialog() { return new EditDrugDialog(); }

	/** An empty id opens the dialog for a new drug. */
	void putArguments(Bundle args, QueryDocumentSnapshot document) {
		args.putString("id", document == null ? "" : document.getId());
		args.putString("name", document == null ? "" : rowText(document));
	}

	String rowText(QueryDocumentSnapshot document) { return document.toObject(Drug.class).name; }

	public void loadDrugs() {
		load();
	}
}
