/*
 * Builds the anamnesis screen: a grid of toggle check boxes for known conditions, an ICD text
 * field filled from a searchable picker, and a comments field that can take dictated text. The
 * condition list comes from memory, from the user's Firestore `conditions` collection (seeded with
 * six defaults when that collection is empty), or from built-in guest defaults. Static lists keep
 * the conditions and their check boxes across view recreation, and `populateConditionCheckBoxes`
 * lays them out in two columns. Text watchers copy both fields into `PatientFolderActivity`, which
 * is also where `onCreateView` reads their starting values.
 */
package com.solreren.medical;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import model.Condition;
import androidx.appcompat.content.res.AppCompatResources;

public class MedicalAnamnesisFragment extends Fragment {

    /**
     * Static, so it outlives each view. Each row pairs a check box with its `Condition`, and a
     * non-empty list tells `populateConditionCheckBoxes` to rebuild the rows, not create them from
     * `conditions`.
     */
    static ArrayList<ConditionRow> checkBoxes = new ArrayList<>();
    /**
     * Is filled once, either from Firestore or from the guest defaults. The fetch in onCreateView
     * runs only while this list is empty and a user id is stored.
     */
    static ArrayList<Condition> conditions = new ArrayList<>();

    /**
     * Set in `onCreateView`. `populateConditionCheckBoxes`, including calls from Firestore
     * callbacks, finds the two column layouts through it.
     */
    View rootView;
    /**
     * Static like `icdField`, so both always refer to the fields of the most recently created
     * view, which is the one `onActivityResult` and the dialog listeners write to.
     */
    static EditText commentsField;
    static EditText icdField;
    LinearLayout leftLayout, rightLayout;
    /**
     * Stored in `onAttach` and used for preferences and for creating views, so `getUserId`,
     * `isGuestMode` and `populateConditionCheckBoxes` must run after attachment.
     */
    Context context;
    /**
     * Sent with the speech intent and matched again in `onActivityResult` to recognize the reply.
     */
    private final int SPEECH_REQUEST_CODE = 1000;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.anamnesis_fragment, container,
                false);

        icdField = (EditText) rootView.findViewById(R.id.txt_medical_icd);
        commentsField = (EditText) rootView.findViewById(R.id.txt_medical_comments);
        ImageButton microphone = (ImageButton) rootView.findViewById(R.id.medical_mic);

        // Both values come from the activity, so text typed in an earlier view, which the watchers
        // below copied there, comes back. The watchers are added later, so these two calls don't
        // write back.
        icdField.setText(((PatientFolderActivity)this.getActivity()).icd);
        commentsField.setText(((PatientFolderActivity)this.getActivity()).medicalComments);

        // Any failure here, such as a missing hint that makes `toString` throw, is swallowed by
        // the empty catch, and the field keeps its plain hint.
        try {
            String oldIcdHint = (icdField).getHint().toString();
            Drawable icdIcon = this.getResources().getDrawable(android.R.drawable.ic_menu_search);
            // The hint gets three leading spaces, and the span on [1, 2) replaces the middle space
            // with the icon, so one space pads each side of it.
            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            ssb.append(oldIcdHint);
            // The icon is a square 1.25 times the text size; for example, a 40 px text size gives
            // 50 × 50 px. The comments icon reuses this size.
            int px = (int) (icdField.getTextSize() * 1.25);
            icdIcon.setBounds(0, 0, px, px);
            ssb.setSpan(new ImageSpan(icdIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            icdField.setHint(ssb);

            String oldCommentsHint = (commentsField).getHint().toString();
            Drawable commentIcon = this.getResources().getDrawable(android.R.drawable.ic_menu_edit);
            ssb = new SpannableStringBuilder("   ");
            ssb.append(oldCommentsHint);
            // Same recipe as the ICD hint, but the top bound is -3, which shifts the edit icon's
            // bounds up by 3 px.
            commentIcon.setBounds(0, -3, px, px);
            ssb.setSpan(new ImageSpan(commentIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commentsField.setHint(ssb);
        }
        catch(Exception ex){}

        // Conditions already in memory are reused without a network round trip. Without a stored
        // user id there is no collection to read.
        if((conditions == null || conditions.size() <= 0) && !getUserId().isEmpty()) {
            // The bar is shown only for this fetch, and each success or failure callback below
            // hides it again once it has run.
            final ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

            progressBar.setVisibility(View.VISIBLE);

            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            final String userId = getUserId();

            // This first query only tests whether the collection has any documents. Its results
            // are not loaded; the branches below query again.
            db.collection("users/" + userId + "/conditions").orderBy("name", Query.Direction.ASCENDING).get(Source.DEFAULT).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                    // `getActivity()` is null once the fragment is detached, so results that
                    // arrive after the user has left are dropped and no views are built.
                    if (queryDocumentSnapshots != null && getActivity() != null) {
                        CollectionReference conditionsReference = db.collection("users/" + userId + "/conditions");
                        // With at least one stored condition, the same ordered query runs a second
                        // time and appends each document to `conditions` before laying out the
                        // boxes.
                        if (queryDocumentSnapshots.size() > 0) {
                            db.collection("users/" + userId + "/conditions").orderBy("name", Query.Direction.ASCENDING).get(Source.DEFAULT).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                @Override
                                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                    if (queryDocumentSnapshots != null && getActivity() != null) {
                                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                            Condition condition = document.toObject(Condition.class);
                                            conditions.add(condition);
                                        }
                                        populateConditionCheckBoxes();
                                    }

                                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Guests get no error toast, and when the fragment is detached
                                    // there is nothing to show it on.
                                    if (!isGuestMode() && getActivity() != null)
                                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();

                                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                        } else {
                            // No conditions stored yet: write the defaults, then load them
                            WriteBatch batch = db.batch();
                            // `document()` creates a reference with a new random id. That id is
                            // also passed into the `Condition`, so each stored object carries its
                            // own document id, which the id match in `populateConditionCheckBoxes`
                            // relies on.
                            DocumentReference conditionReference = conditionsReference.document();
                            batch.set(conditionReference, new Condition(getString(R.string.medical_checkbox_epilepsy), conditionReference.getId(), userId));
                            conditionReference = conditionsReference.document();
                            batch.set(conditionReference, new Condition(getString(R.string.medical_checkbox_pregnancy), conditionReference.getId(), userId));
                            conditionReference = conditionsReference.document();
                            batch.set(conditionReference, new Condition(getString(R.string.medical_checkbox_bleeding), conditionReference.getId(), userId));
                            conditionReference = conditionsReference.document();
                            batch.set(conditionReference, new Condition(getString(R.string.medical_checkbox_diabetes), conditionReference.getId(), userId));
                            conditionReference = conditionsReference.document();
                            batch.set(conditionReference, new Condition(getString(R.string.medical_checkbox_asthma), conditionReference.getId(), userId));
                            conditionReference = conditionsReference.document();
                            batch.set(conditionReference, new Condition(getString(R.string.medical_checkbox_blood_pressure), conditionReference.getId(), userId));

                            // The batch writes all six defaults together. `OnCompleteListener`
                            // fires on success and on failure alike, so the re-query runs either
                            // way, and after a failed commit it may find nothing.
                            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Reading back, rather than reusing the six local objects,
                                    // gives the list sorted by name, matching the first branch.
                                    db.collection("users/" + userId + "/conditions").orderBy("name", Query.Direction.ASCENDING).get(Source.DEFAULT).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                        @Override
                                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                            if (queryDocumentSnapshots != null && getActivity() != null) {
                                                for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                                    Condition condition = document.toObject(Condition.class);
                                                    conditions.add(condition);
                                                }
                                                populateConditionCheckBoxes();
                                            }

                                            if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            if (!isGuestMode() && getActivity() != null)
                                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();

                                            if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (!isGuestMode() && getActivity() != null)
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();

                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Runs when conditions are already in memory, or when no user id is stored; in that
            // case an empty list leaves the columns empty unless `checkBoxes` still holds rows.
            populateConditionCheckBoxes();
        }

        // Guest defaults are only names, with no id, and are added only if `conditions` is still
        // empty at this point. A Firestore fetch started above finishes later, so it has not added
        // anything yet.
        if(isGuestMode()){
            if(conditions != null && conditions.size() <= 0) {
                conditions.add(new Condition(getString(R.string.medical_checkbox_asthma)));
                conditions.add(new Condition(getString(R.string.medical_checkbox_diabetes)));
                conditions.add(new Condition(getString(R.string.medical_checkbox_epilepsy)));
                conditions.add(new Condition(getString(R.string.medical_checkbox_pregnancy)));
                conditions.add(new Condition(getString(R.string.medical_checkbox_blood_pressure)));
                conditions.add(new Condition(getString(R.string.medical_checkbox_bleeding)));

                populateConditionCheckBoxes();
            }
        }

        // The click animation starts and the recognizer is launched at once, without waiting for
        // the animation to end.
        microphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.image_click));
                startSpeechRecognition();
            }
        });

        // Returning false for every event means this listener never consumes a touch. On a press
        // it only asks for focus, and the normal handling, including the click listener below,
        // still runs.
        icdField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.requestFocus();
                    return false;
                }
                return false;
            }
        });

        // Each click builds a new picker dialog. Choosing an entry appends it to the ICD field,
        // and the clear button empties the field.
        icdField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.icd_picker, null);

                final AutoCompleteTextView searchField = (AutoCompleteTextView) dialogView.findViewById(R.id.icd_auto_search);

                try {
                    String oldHint = (searchField).getHint().toString();
                    Drawable drawable = getResources().getDrawable(android.R.drawable.ic_menu_search);
                    SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
                    ssb.append(oldHint);
                    int px = (int) (searchField.getTextSize() * 1.25);
                    drawable.setBounds(0, 0, px, px);
                    ssb.setSpan(new ImageSpan(drawable), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    searchField.setHint(ssb);
                }
                catch(Exception ex){}

                // The suggestions are the string array `R.array.icd`, copied into a modifiable
                // list for the adapter. The auto-complete field filters it as the user types.
                final List<String> items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.icd)));
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);

                Button clear = (Button) dialogView.findViewById(R.id.button_icd_clear);
                Button done = (Button) dialogView.findViewById(R.id.icd_done);
                // The layout's done button is hidden, so the dialog can be closed by picking an
                // entry or with the back key.
                done.setVisibility(View.GONE);

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                searchField.setAdapter(spinnerArrayAdapter);
                final AlertDialog dialog;
                builder.setView(dialogView);

                dialog = builder.show();
                // Set after `show()` returns the dialog, so a touch outside it does not close the
                // picker.
                dialog.setCanceledOnTouchOutside(false);

                // Clears both the search text and the ICD field. Through the watcher below, this
                // also empties the activity's `icd`.
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchField.setText("");
                        icdField.setText("");
                        Toast.makeText(getActivity(), getString(R.string.deleted), Toast.LENGTH_LONG).show();
                    }
                });

                // When an entry is chosen, the auto-complete field already holds its text. A new
                // entry goes on its own line: with "A" in the field, choosing "B" gives "A\nB",
                // and with an empty field it gives just "B".
                searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!searchField.getText().toString().equals("")){
                            if(icdField.getText().toString().equals(""))
                                icdField.setText(icdField.getText().toString()+searchField.getText().toString());
                            else
                                icdField.setText(icdField.getText().toString()+"\n"+searchField.getText().toString());
                        }
                        // Any pick closes the dialog, even when nothing was appended.
                        dialog.dismiss();
                    }
                });
            }
        });

        // After every edit, whether typed, picked or cleared, the full text is copied to the
        // activity's `icd`, so the activity always holds the current value.
        icdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable != null)
                    ((PatientFolderActivity)getActivity()).icd = editable.toString();
            }
        });

        // Mirrors the comments field into the activity's `medicalComments` in the same way, so
        // dictated text set in `onActivityResult` is copied there too.
        commentsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable != null)
                    ((PatientFolderActivity)getActivity()).medicalComments = editable.toString();
            }
        });

        return rootView;
    }

    /**
     * Lays out one check box per condition, followed by a 3 px tall full-width `ImageView` as a
     * divider. The boxes alternate between the left and right column layouts.
     */
    private void populateConditionCheckBoxes() {
        // A non-empty list means rows from an earlier view exist. Their check box views belong to
        // the old layout, so new boxes are made under the current context, keeping text and
        // checked state. The activity's conditions are not consulted again in this branch.
        if (checkBoxes != null && checkBoxes.size() > 0) {
            // Recreate the check boxes for the new view, keeping their checked state and text
            ArrayList<ConditionRow> oldBoxes = new ArrayList<>();
            for (ConditionRow cond : checkBoxes) {
                CheckBox chkBox = new CheckBox(context);
                ConditionRow newCond = new ConditionRow(chkBox, cond.condition);
                if(cond.checkBox.isChecked())
                    newCond.checkBox.setChecked(true);
                newCond.checkBox.setText(cond.checkBox.getText().toString());
                oldBoxes.add(newCond);
            }

            // The list is emptied before the copies are added back, so each condition keeps
            // exactly one row.
            checkBoxes.clear();

            // Starting at 2 puts the first box in the left column (2 % 2 == 0), the second on the
            // right, the third on the left, and so on.
            int count = 2;
            for(ConditionRow cond : oldBoxes) {
                leftLayout = (LinearLayout) rootView.findViewById(R.id.medical_add_layout_left);
                rightLayout = (LinearLayout) rootView.findViewById(R.id.medical_add_layout_right);

                CheckBox chkBox = cond.checkBox;

                ImageView iv = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
                iv.setLayoutParams(layoutParams);

                chkBox.setBackgroundResource(R.drawable.checkbox_custom_selector);

                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, R.drawable.radio_flat_text_selector);

                chkBox.setTextColor(colorStateList);
                chkBox.setGravity(Gravity.CENTER);
                chkBox.setButtonDrawable(null);
                chkBox.setPadding(5, 3, 5, 3);

                // With five conditions, counts 2 to 6 put boxes one, three and five on the left,
                // and two and four on the right.
                if (count % 2 == 0) {
                    leftLayout.addView(chkBox);
                    leftLayout.addView(iv);
                } else {
                    rightLayout.addView(chkBox);
                    rightLayout.addView(iv);
                }

                checkBoxes.add(cond);
                count++;
            }
        } else {
            // The first-build branch makes a box for every entry in `conditions`, in list order:
            // sorted by name for Firestore data, or the fixed order of the guest defaults.
            int count = 2;

            for (Condition condition : conditions) {
                leftLayout = (LinearLayout) rootView.findViewById(R.id.medical_add_layout_left);
                rightLayout = (LinearLayout) rootView.findViewById(R.id.medical_add_layout_right);

                CheckBox chkBox = new CheckBox(context);
                ImageView iv = new ImageView(context);

                checkBoxes.add(new ConditionRow(chkBox, condition));
                // Ids run 1, 2, 3 … from the list size right after the add. Each box and its
                // divider share the same id.
                int id = checkBoxes.size();
                chkBox.setId(id);
                iv.setId(id);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
                iv.setLayoutParams(layoutParams);

                chkBox.setBackgroundResource(R.drawable.checkbox_custom_selector);

                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, R.drawable.radio_flat_text_selector);

                chkBox.setTextColor(colorStateList);
                chkBox.setGravity(Gravity.CENTER);
                chkBox.setButtonDrawable(null);
                // The box shows the name with its button drawable removed, so the background
                // selector alone shows whether it is checked.
                chkBox.setText(condition.name);
                chkBox.setPadding(5, 3, 5, 3);

                if (count % 2 == 0) {
                    leftLayout.addView(chkBox);
                    leftLayout.addView(iv);
                } else {
                    rightLayout.addView(chkBox);
                    rightLayout.addView(iv);
                }

                // Check the conditions the patient already has
                if (((PatientFolderActivity)getActivity()).conditions != null) {
                    for (Condition myCondition : ((PatientFolderActivity)getActivity()).conditions) {
                        // Conditions are matched by id, not name, so renaming a condition keeps
                        // the match. The guest defaults carry no id and are matched by name.
                        if (condition.id == null ? condition.name.equals(myCondition.name) : condition.id.equals(myCondition.id)) {
                            chkBox.setChecked(true);
                        }
                    }
                }

                count++;
            }
        }
    }

    /**
     * Returns an empty string when no "userid" is stored, which is the case `onCreateView` tests
     * for before querying Firestore.
     */
    private String getUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("userid", "");
    }

    /**
     * Reads the "guest_mode" flag, false when absent. It decides whether the guest defaults are
     * added and whether errors are toasted.
     */
    private boolean isGuestMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("guest_mode", false);
    }

    /**
     * Asks any installed recognizer for free-form speech. The reply comes back through
     * `onActivityResult` under `SPEECH_REQUEST_CODE`.
     */
    private void startSpeechRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The device locale is passed as a BCP 47 tag, such as "en-US", so recognition follows the
        // system language.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());

        try {
            // `ActivityNotFoundException` means no app handles the recognition intent, so a short
            // toast is shown and nothing else happens.
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getActivity(), "Your device cannot do this.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the speech request is handled; other request codes fall through the switch without any
     * action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SPEECH_REQUEST_CODE: {
                // A cancelled recognizer, or one that returns no intent, leaves the comments
                // unchanged.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> speech = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first entry of the result list is used. It is appended after a
                    // single space to the trimmed existing text: "note " plus "hi" gives "note
                    // hi".
                    commentsField.setText(commentsField.getText().toString().trim()
                            + " " + speech.get(0));
                    // The second trim removes the leading space left when the field was empty: "
                    // hi" becomes "hi". Each `setText` also fires the comments watcher.
                    commentsField.setText(commentsField.getText().toString().trim());
                }
                break;
            }

        }
    }

}
