/*
 * Loads the chosen month's expense documents once, and for each one adds an amount field and a
 * details field to two side-by-side layouts. The add button appends blank pairs the same way. Both
 * paths append to amountFields, detailsFields and expenseRows together, which keeps their
 * positions aligned. Pressing OK walks expenseRows and queues Firestore writes without waiting for
 * them, then has the host reload and closes. The back key must be pressed twice to close.
 */
package com.solreren.medical;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;

import model.Expense;

/**
 * Dialog fragment for one month's expense rows, or the yearly tax entry when the month argument is
 * 12, stored under users/<userid>/expenses in Firestore. On OK it creates new rows, updates edited
 * ones and deletes rows whose fields were both emptied. It then calls reloadStatistics on the host
 * activity, which must be PracticeBookActivity.
 */
public class MonthExpensesDialog extends AppCompatDialogFragment {

    /**
     * Set in onAttach and used for preference reads and the failure toast.
     */
    Context context;
    LinearLayout amountLayout;
    LinearLayout detailsLayout;
    /**
     * Set by the first back press and never cleared, so after one warning any later back press
     * closes the dialog.
     */
    boolean backPressed = false;
    /**
     * amountFields, detailsFields and expenseRows move in step. A row's NamedCount.index is its position
     * in both field lists, and NamedCount.name is its Firestore document id, or "" for a row added
     * in this dialog.
     */
    ArrayList<EditText> amountFields = new ArrayList<>();
    ArrayList<EditText> detailsFields = new ArrayList<>();
    ArrayList<NamedCount> expenseRows = new ArrayList<>();
    /**
     * Taken from the arguments and shown in the subtitle or title and in every amount hint.
     */
    String currency;
    /**
     * Source.DEFAULT reads from the server and falls back to the local cache when offline.
     */
    Source source = Source.DEFAULT;

    /**
     * Returns "" when no user id has been stored.
     */
    private String getUserId() {
        SharedPreferences activeUserPref = PreferenceManager.getDefaultSharedPreferences(context);
        return activeUserPref.getString("userid", "");
    }

    /**
     * Guest mode only suppresses the load-failure toast.
     */
    private boolean isGuestMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (preferences.getBoolean("guest_mode", false));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context c = getActivity();
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_month_expenses);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        final TextView textViewTitle = dialog.findViewById(R.id.expenses_title);
        final TextView textViewSubtitle = dialog.findViewById(R.id.expenses_subtitle);
        final Button button_add_more = dialog.findViewById(R.id.btn_expenses_add_more);
        final Button button_ok = dialog.findViewById(R.id.dialog_expenses_button_ok);

        //GET ARGUMENTS FROM PARENT:
        final Bundle bundle = this.getArguments();
        // The bundle must be present; arg2 holds a zero-based month, or 12 for the year's tax
        // entry.
        currency = bundle.getString("currency");
        final int month = bundle.getInt("arg2");
        final int year = bundle.getInt("year");

        //EXPENSES DIALOG TITLES FOR TAXES/EXPENSES:
        textViewTitle.setFocusableInTouchMode(true);
        if (month == 12) {
            //IF MONTH IS 12, THEN USER IS ENTERING TAXES FOR THE YEAR:
            textViewTitle.setText(getString(R.string.tax));
            textViewSubtitle.setText(getString(R.string.enter_your_tax) + " " + year + " (" + currency + ")");
        } else {
            //EXPENSES FOR A SELECTED MONTH:
            textViewTitle.setText(getString(R.string.enter_expenses));
            // The month is zero-based, so month 0 of 2021 is titled ".../1/2021 (currency)".
            textViewTitle.setText( textViewTitle.getText().toString() + ": " + (month + 1) + "/" + year + " (" + currency + ")");
        }

        FirebaseFirestore firestoreDb = FirebaseFirestore.getInstance();
        CollectionReference q = firestoreDb.collection("users/" + getUserId() + "/expenses");

        // Both filters match exactly, so the tax entry (month 12) and the monthly rows of the same
        // year never mix.
        Query query = q.whereEqualTo("month", month).whereEqualTo("year", year);
        query.get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot querySnapshot) {

                // Results that arrive after the fragment has detached are skipped, since
                // getActivity() is then null and no fields can be created.
                if (querySnapshot != null && getActivity() != null) {
                    for (QueryDocumentSnapshot dSnapshot : querySnapshot) {
                        Expense exp = dSnapshot.toObject(Expense.class);

                        amountLayout = dialog.findViewById(R.id.expenses_add_layout_amount);
                        detailsLayout = dialog.findViewById(R.id.expenses_add_layout_details);

                        final EditText e1 = new EditText(getActivity());
                        final EditText e2 = new EditText(getActivity());

                        final ImageView iv1 = new ImageView(getActivity());
                        final ImageView iv2 = new ImageView(getActivity());

                        detailsFields.add(e2);
                        amountFields.add(e1);

                        // The row's position in amountFields becomes both its view id and its
                        // NamedCount index, so the third loaded row gets 2. All four views of a
                        // row share that id; the code reaches rows through the lists, not by id.
                        final int i = amountFields.size()-1;   //USE THE SAME ID FIELDS FOR ALL ARRAYS:
                        e1.setId(i);
                        e2.setId(i);
                        iv1.setId(i);
                        iv2.setId(i);

                        //SEPARATOR IMAGEVIEWS:
                        LinearLayout.LayoutParams iv2L = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
                        iv1.setLayoutParams(iv2L);
                        iv2.setLayoutParams(iv2L);

                        //HINT VALUES:
                        e1.setHint(getString(R.string.amount) + " " + currency);
                        e2.setHint(getString(R.string.hint_notes));

                        //SET EDITTEXT VALUES:
                        e1.setText(exp.amount);
                        e2.setText(exp.details);
                        e2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        // Opens a numeric keyboard that allows a sign and a decimal point; the
                        // value is still stored as text.
                        e1.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                        e1.setBackgroundResource(R.drawable.edit_text);
                        e2.setBackgroundResource(R.drawable.edit_text);
                        e1.setTextColor(getResources().getColor(R.color.edittext_text_color));
                        e2.setTextColor(getResources().getColor(R.color.edittext_text_color));

                        //UPDATE EDIT TEXT HINT WITH AN ICON:
                        String temp = e1.getHint().toString();
                        setHintWithIcon(e1, R.drawable.expenses48, temp);

                        if (month==12) {
                            // In tax mode the add button is hidden, so the year keeps only the
                            // loaded entries.
                            button_add_more.setVisibility(View.GONE);
                            setHintWithIcon(e1, R.drawable.taxes48, temp);
                            LinearLayout.LayoutParams editParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        }

                        amountLayout.addView(e1);
                        detailsLayout.addView(e2);

                        amountLayout.addView(iv1);
                        detailsLayout.addView(iv2);

                        // Loaded rows carry their document id as name; the OK handler uses it to
                        // update or delete that document.
                        NamedCount nc2 = new NamedCount(exp.id, i);
                        expenseRows.add(nc2);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The error text is shown as a toast unless guest mode is on.
                if (!isGuestMode())
                    Toast.makeText(c, e.toString(), Toast.LENGTH_LONG).show();
            }
        });


        // Adds a blank pair at the end of both layouts, with the next position as its id and
        // index.
        button_add_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountLayout = dialog.findViewById(R.id.expenses_add_layout_amount);
                detailsLayout = dialog.findViewById(R.id.expenses_add_layout_details);

                final EditText amount = new EditText(getActivity());
                final EditText details = new EditText(getActivity());

                final ImageView view1 = new ImageView(getActivity());
                final ImageView view2 = new ImageView(getActivity());

                detailsFields.add(details);
                amountFields.add(amount);

                final int j = amountFields.size()-1;   //USE THE SAME ID FIELDS FOR ALL ARRAYS:
                amount.setId(j);
                details.setId(j);
                view1.setId(j);
                view2.setId(j);

                //HINT VALUES:
                amount.setHint(getString(R.string.amount) + " " + currency);

                // New rows use 5-pixel separators, unlike the 3-pixel ones of loaded rows.
                LinearLayout.LayoutParams iv2L = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
                view1.setLayoutParams(iv2L);
                view2.setLayoutParams(iv2L);

                amount.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                details.setHint(getString(R.string.hint_notes));
                details.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                amount.setBackgroundResource(R.drawable.edit_text);
                details.setBackgroundResource(R.drawable.edit_text);
                amount.setTextColor(getResources().getColor(R.color.edittext_text_color));
                details.setTextColor(getResources().getColor(R.color.edittext_text_color));
                //UPDATE EDIT TEXT HINT WITH AN ICON:
                final String temp = amount.getHint().toString();
                setHintWithIcon(amount, R.drawable.expenses48, temp);
                if (month==12) {
                    // In tax mode one added row hides the button, so only one blank entry can be
                    // added.
                    button_add_more.setVisibility(View.GONE);
                    setHintWithIcon(amount, R.drawable.taxes48, temp);
                    LinearLayout.LayoutParams editParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }

                amountLayout.addView(amount);
                detailsLayout.addView(details);

                amountLayout.addView(view1);
                detailsLayout.addView(view2);

                // An empty name marks the row as not yet stored, which sends it to the create
                // branch on OK.
                NamedCount nc = new NamedCount("", j);
                expenseRows.add(nc);
            }
        });

        button_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //COPY TO FIRESTORE...
                FirebaseFirestore firestoreDb = FirebaseFirestore.getInstance();

                // Walks expenseRows in insertion order; each entry's index selects its amount and
                // details fields.
                for (int i = 0; i < expenseRows.size(); i++) {
                    //LINE COUNTER, expenseRows.get(i) MAPS TO amountField(i) & detailField(i) if .name not null!

                    if (expenseRows.get(i).name != null ) {
                        // A new row is created only if either field has text; a new row left blank
                        // is skipped and nothing is stored.
                        if (expenseRows.get(i).name.equals("")) {

                            if (!amountFields.get(expenseRows.get(i).index).getText().toString().equals("") || !detailsFields.get(expenseRows.get(i).index).getText().toString().equals("")) {
                                //GET NEW ID FROM FIRESTORE, return DocumentReference NOW:

                                DocumentReference dref2 = firestoreDb.collection("users/" + getUserId()+ "/expenses").document();

                                //OPERATIONS ON FIRESTORE AND MEMBER VARIABLES:
                                Expense exp = new Expense();
                                exp.id = dref2.getId(); //FETCH DOCUMENTs ID
                                exp.year = year;
                                exp.month = month;
                                exp.details = detailsFields.get(expenseRows.get(i).index).getText().toString();
                                exp.amount = amountFields.get(expenseRows.get(i).index).getText().toString();
                                exp.userId = getUserId();

                                // The write is queued without listeners; its result is not
                                // checked.
                                dref2.set(exp);
                            } else {
                                continue;
                            }

                        } else {
                            // A stored row that still has text in either field gets both fields
                            // overwritten with the current text.
                            if (!amountFields.get(expenseRows.get(i).index).getText().toString().equals("") || !detailsFields.get(expenseRows.get(i).index).getText().toString().equals("")) {
                                //FIRST FETCH rec ID USING DocumentReference:
                                DocumentReference dref = firestoreDb.collection("users/" + getUserId()+ "/expenses").document(expenseRows.get(i).name);

                                //OPERATIONS ON FIRESTORE:
                                String newAmount = amountFields.get(expenseRows.get(i).index).getText().toString();
                                String newDetails = detailsFields.get(expenseRows.get(i).index).getText().toString();

                                // Two separate updates, one per field; dref.getId() equals the id
                                // held in name.
                                firestoreDb.collection("users/" + getUserId()+ "/expenses").document(dref.getId()).update("amount", newAmount);
                                firestoreDb.collection("users/" + getUserId()+ "/expenses").document(dref.getId()).update("details", newDetails);
                            } else {
                                //BOTH FIELDS EMPTIED: DELETE THE RECORD:
                                DocumentReference dref = firestoreDb.collection("users/" + getUserId()+ "/expenses").document(expenseRows.get(i).name);
                                // Both fields empty on a stored row deletes its document.
                                firestoreDb.collection("users/" + getUserId()+ "/expenses").document(dref.getId()).delete();
                            }

                        } //end: if "" - else
                    } //end: if name !=null
                } //END: expenseRows for loop
                //SAVE DATA TO HOST ACTIVITY:
                ((PracticeBookActivity) getActivity()).reloadStatistics(true);

                // Dismisses right after the writes are queued; none of them is awaited.
                dismiss();
            } //end button_ok OnClick

        }); //end SetOnClickListener()


        // Consumes only back-key ACTION_DOWN events: the first shows a toast and sets backPressed,
        // the next one dismisses. Other keys and actions return false and get the default
        // handling.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK) && getActivity()!=null) {
                    if (backPressed)
                      dismiss();
                    else {
                        Toast.makeText(getActivity(), getString( R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                        backPressed = true;
                    }
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    /**
     * Builds a hint of three spaces followed by template and replaces the middle space (offsets 1
     * to 2) with the icon. The icon is as wide as the field's text size in pixels and 3 pixels
     * taller, raised by 3; with 48px text it is 48 wide and 51 tall. Any exception keeps the
     * previous hint.
     */
    public void setHintWithIcon(EditText mEditText, int resID, String template){

        try {
            Drawable myIcon = getResources().getDrawable(resID);
            myIcon.setAlpha(190); //Hint transparency, 0=invisible, 255=opaque.

            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            ssb.append(template);
            int width = (int) (mEditText.getTextSize() * 1);
            myIcon.setBounds(0, -3, width, width);
            ssb.setSpan(new ImageSpan(myIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            mEditText.setHint(ssb);

        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the dialog exists: it makes the window background transparent and stretches
        // the window to full width and height. Any failure shows a toast instead.
        try {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Cannot show this window full screen!", Toast.LENGTH_LONG). show();
        }
    }

    /**
     * Keeps the context for getUserId and isGuestMode, which the Firestore callbacks may call
     * later.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    } //end onAttach()
}
