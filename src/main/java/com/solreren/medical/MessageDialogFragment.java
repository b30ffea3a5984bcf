/*
 * Shows a dialog fragment for editing the SMS message in three parts. On creation it loads the
 * stored user's Firestore document and splits its smsMessage, or a default string when that is
 * absent, at the *template1*, *template2* and *template3* markers into three edit fields. Done
 * joins the three fields again with the same markers, writes the result to the document's
 * smsMessage field and closes the dialog. The userId field is filled only by a successful load and
 * gates saving. The preference helpers read the context saved in onAttach.
 */
package com.solreren.medical;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import model.User;

public class MessageDialogFragment extends AppCompatDialogFragment {
	Context context;
	EditText template1Edit;
	EditText template2Edit;
	EditText template3Edit;
	/**
	 * Set by the first Back press and never cleared, so the next Back press closes the dialog.
	 */
	boolean exitPending = false;
	/**
	 * Stays empty until the user document loads, and Done saves only when it is non-empty.
	 */
	String userId = "";
	String smsMessage = "";
	/**
	 * Source.DEFAULT asks the server first and falls back to the local cache.
	 */
	Source source = Source.DEFAULT;

	private String getStoredUserId() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("userid", "");
	}

	private boolean isGuestMode() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("guest_mode", false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new AppCompatDialog(getActivity());
		// Dialog without a title bar
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.edit_sms_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// Opens the keyboard with the dialog and resizes the layout so the fields stay above it.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		Button doneButton = (Button) dialog.findViewById(R.id.btn_edit_sms_done);
		template3Edit = (EditText) dialog.findViewById(R.id.txt_edit_sms_3);
		template2Edit = (EditText) dialog.findViewById(R.id.txt_edit_sms_2);
		TextView dividerView = (TextView) dialog.findViewById(R.id.edit_sms_divider);
		TextView infoTextView = (TextView) dialog.findViewById(R.id.txt_edit_sms_recall_info);
		template1Edit = (EditText) dialog.findViewById(R.id.txt_edit_sms);

		// Back must be pressed twice to close the dialog
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
								 KeyEvent event) {
				// Only key-down events of Back count. The first press shows a hint and sets
				// exitPending, and a press after that dismisses.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& getActivity() != null && exitPending) {
					// User pressed back again. Exit.
					dialog.dismiss();
					return true;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
					// User pressed back 1st time
					if (!exitPending) {
						Toast.makeText(getActivity(),
								getString(R.string.press_again_to_close),
								Toast.LENGTH_SHORT).show();
						exitPending = true;
						return true;
					}
				}
				return false;
			}
		});

		// With no stored user id, the fields and userId stay empty, so Done reports "No user
		// found."
		if (!getStoredUserId().isEmpty()) {
		FirebaseFirestore.getInstance().collection("users").document(getStoredUserId()).get(source)
				.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
					@Override
					public void onSuccess(DocumentSnapshot documentSnapshot) {
						if (documentSnapshot != null && documentSnapshot.exists()) {
							User user = documentSnapshot.toObject(User.class);
							userId = user.id;
							smsMessage = user.smsMessage;
							if (smsMessage == null) {
								smsMessage = getString(R.string.sms_default_message);
							}
							// The whole message goes into the first field, and it is replaced
							// below only if all three markers are found in order.
							template1Edit.setText(smsMessage);
							// A saved message is split into three parts by the template markers
							if (smsMessage.contains("*template1*") && smsMessage.indexOf("*template2*") >= smsMessage.indexOf("*template1*") + 11
									&& smsMessage.indexOf("*template3*") >= smsMessage.indexOf("*template2*") + 11) {
								String string1 = smsMessage.substring((smsMessage.indexOf("*template1*") + "*template1*".length()), smsMessage.indexOf("*template2*"));
								String string2 = smsMessage.substring((smsMessage.indexOf("*template2*") + "*template2*".length()), smsMessage.indexOf("*template3*"));
								String string3 = smsMessage.substring((smsMessage.indexOf("*template3*") + "*template3*".length()));
								template1Edit.setText(string1);
								template2Edit.setText(string2);
								template3Edit.setText(string3);
							}
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// The callback can arrive after the fragment is detached, so the activity
						// is checked before showing a toast.
						if(!isGuestMode() && getActivity() != null) {
							Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
						}
					}
				});
		}

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (template1Edit != null) {
					FirebaseFirestore db = FirebaseFirestore.getInstance();
					// userId is set only by a loaded document, so nothing is saved without one.
					if(userId != null && !userId.equals("")) {
						// The markers are always written, even around empty fields; for example,
						// "Hi" with two empty fields gives "*template1*Hi*template2**template3*".
						String sms = "*template1*" + template1Edit.getText().toString() + "*template2*" + template2Edit.getText().toString() + "*template3*" + template3Edit.getText().toString();
						// The update is not awaited, so the saved toast appears as soon as the
						// request is issued.
						db.collection("users").document(userId).update("smsMessage", sms);
						if (getActivity() != null) {
							Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
						}
					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "No user found.", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(getActivity(), "Unknown error. Please try again.", Toast.LENGTH_SHORT).show();
				}
				// Closes in every branch, whether or not anything was saved.
				dismiss();
			}

		});
		return dialog;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.context = activity;
	}
}
