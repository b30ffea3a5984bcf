/*
 * Shows a full-screen editor where a prescription for one patient is built up, then printed, sent
 * as a message, or written back into the prescriptions screen. onCreateDialog reads the patient
 * fields from the fragment arguments, fills the form, loads drug suggestions from a built-in array
 * plus the user's Firestore "drugs" collection, and wires every button. The add button appends the
 * current drug fields as a formatted entry to the Rx text, which the print, message and done
 * buttons all require to be non-empty. The printed and exitPending flags are shared between
 * listeners: printing lets done skip its confirmation, and the back key closes the dialog only on
 * its second press.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import model.Drug;

public class PrescriptionDialog extends AppCompatDialogFragment {
    /**
     * Kept as fields because the date picker, spinner and button listeners below read and write
     * them.
     */
    EditText dateEdit, frequencyEdit;
    /**
     * Set in onAttach; getUserId and isGuestMode depend on it, so they can only run once the
     * fragment is attached.
     */
    Context context;
    String patientPhone1, patientPhone2;
    Calendar calendar;
    /**
     * printed turns true once a print job is handed to PrintManager and lets done skip its
     * confirmation; exitPending turns true on the first back press and nothing here resets it.
     */
    boolean printed=false, exitPending=false;
    DateFormatter dateFormatter = new DateFormatter();
    String patientEmail = "";

    /**
     * Returns "" when no "userid" is stored; the value becomes part of the Firestore collection
     * path for the drug query.
     */
    private String getUserId() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("userid", "");
    }

    /**
     * Used only to silence the Firestore failure toast; false when the flag was never stored.
     */
    private boolean isGuestMode() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("guest_mode", false);
    }
    /**
     * Source.DEFAULT lets Firestore read from the server and fall back to its local cache when the
     * server cannot be reached.
     */
    Source source = Source.DEFAULT;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before this fragment is shown: a missing bundle throws here, while
        // a missing key only yields null.
        Bundle bundle = getArguments();
        String patientInfo = bundle.getString("patientinfo");
        String patientAlerts = bundle.getString("patientalerts");
        patientPhone1 = bundle.getString("patientphone1");
        patientPhone2 = bundle.getString("patientphone2");
        patientEmail = bundle.getString("patientemail");

        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        // requestFeature has to come before setContentView, or the window rejects the request.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prescription);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Button doneButton = dialog.findViewById(R.id.button_prescription_done);
        Button addNewButton = dialog.findViewById(R.id.button_prescription_add_new);
        ImageButton printButton = dialog.findViewById(R.id.button_prescription_print);

        final EditText patientEdit = dialog.findViewById(R.id.prescription_patient_edittext);
        final EditText alertsEdit = dialog.findViewById(R.id.prescription_alerts_edittext);
        frequencyEdit = dialog.findViewById(R.id.prescription_drug_frequency_edittext);
        final EditText durationEdit = dialog.findViewById(R.id.prescription_drug_duration_edittext);
        final EditText quantityEdit = dialog.findViewById(R.id.prescription_drug_quantity_edittext);

        final EditText refillsEdit = dialog.findViewById(R.id.prescription_drug_refills_edittext);
        final EditText brandEdit = dialog.findViewById(R.id.prescription_drug_brand_edittext);
        final AutoCompleteTextView drugEdit = dialog.findViewById(R.id.prescription_drug_edittext);
        final EditText rxInstEdit = dialog.findViewById(R.id.prescription_rx_inst_edittext);
        final EditText patientInstEdit = dialog.findViewById(R.id.prescription_patient_inst_edittext);
        dateEdit = dialog.findViewById(R.id.prescription_date_edittext);
        ImageButton messageButton = dialog.findViewById(R.id.btn_prescription_message);

        final Spinner frequencySpinner = dialog.findViewById(R.id.prescription_drug_frequency_spinner);


        final ArrayList<String> spinnerArray = new ArrayList<>(
                Arrays.asList(
                        getResources().getStringArray(R.array.drug_frequency_spinner_items)));
        SpinnerCategoryAdapter categoryAdapter = new SpinnerCategoryAdapter(
                getActivity(), spinnerArray, null);

        frequencySpinner.setAdapter(categoryAdapter);
        // Back presses are handled on ACTION_DOWN only: the first shows a hint, arms exitPending
        // and is consumed, the next one dismisses the dialog; every other event returns false.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && getActivity()!=null && exitPending) {
                    dialog.dismiss();
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && getActivity()!=null && !exitPending) {
                    Toast.makeText(getActivity(), getString(R.string.press_again_to_close), Toast.LENGTH_SHORT).show();
                    exitPending = true;
                    return true;
                }
                return false;
            }
        });
//modify the hint to include the search icon as an image
        try {
            // Three spaces are prepended and the span covers index 1 to 2, so the middle space is
            // drawn as the search icon with one space on each side of it.
            String hint = drugEdit.getHint().toString();
            Drawable image = getResources().getDrawable(android.R.drawable.ic_menu_search);
            SpannableStringBuilder builder = new SpannableStringBuilder("   "); //spaces for the image
            builder.append(hint);
            //drawable bounds scaled from the text size
            int textSize = (int) (1.25 * drugEdit.getTextSize());
            // For a 40 px text size, (int)(1.25 * 40) = 50, so the icon is a 50 by 50 px square;
            // any failure here, such as a null hint, leaves the plain hint in place.
            image.setBounds(0, 0, textSize, textSize);
            ImageSpan span = new ImageSpan(image);
            builder.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            drugEdit.setHint(builder);
        } catch (Exception ignored){
        }

        //Setting the current date.
        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // dayStart is today with hour, minute and second set to zero before it is formatted into
        // the date field.
        Calendar dayStart = Calendar.getInstance();
        dayStart.set(year, month, day, 0, 0, 0);
        dateEdit.setText(dateFormatter.formatDayMonthYear(dayStart.getTimeInMillis(),false));
        patientEdit.setText(patientInfo);
        alertsEdit.setText(patientAlerts);

        // Drug suggestions: the built-in list plus the user's drugs from Firestore
        ArrayList<String> drugList = new ArrayList<>(Arrays
                .asList(getResources().getStringArray(R.array.drug_spinner_items)));
        final ArrayList<String> drugList2 = new ArrayList<>();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference drugCol = db.collection("users/" + getUserId() + "/drugs");
        Query drugQuery = drugCol.orderBy("name", Query.Direction.ASCENDING);

        // Firestore returns the user's drugs sorted by name, and their names are appended after
        // the built-in entries. The adapter is set only on success and only while the fragment
        // still has an activity, so after a failure the field offers no suggestions at all.
        drugQuery.get(source).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                if (queryDocumentSnapshots != null) {
                    for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                        // Each document is mapped onto Drug and only its name is kept.
                        Drug drug = documentSnapshot.toObject(Drug.class);
                        drugList2.add(drug.name);
                    }
                    drugList.addAll(drugList2);
                    if (getActivity() != null) {
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, drugList);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                        drugEdit.setAdapter(arrayAdapter);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failure toasts are skipped in guest mode and once the fragment has lost its
                // activity.
                if (!isGuestMode() && getActivity() != null) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // onClick Listeners
        addNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends one entry to the existing Rx text instead of replacing it; the brand and
                // duration parts are added only when their fields are non-empty. E.g. drug "D",
                // quantity "1", frequency "q8h", duration "5", refills "0" append the symbol +
                // ":\nD\n1 q8h x 5" + days label + "\n" + refills label + " 0\n".
                String addendBrand="";
                String addendDuration = "";
                if (!brandEdit.getText().toString().equals("")){
                    addendBrand="\n" + getActivity().getString(R.string.prescription_drug_brand) + " " + brandEdit.getText().toString();
                }
                if (!durationEdit.getText().toString().equals("")){
                    addendDuration=" x " + durationEdit.getText() + getActivity().getString(R.string.days);
                }

                String rxInst = rxInstEdit.getText()
                        + getActivity().getString(R.string.prescription_symbol) + ":\n"
                        + drugEdit.getText() + addendBrand + "\n" + quantityEdit.getText()
                        + " " + frequencyEdit.getText() + addendDuration + "\n" +
                        getActivity().getString(R.string.prescription_refills)
                + " " + refillsEdit.getText() + "\n";
                rxInstEdit.setText(rxInst);
                // clear fields
                frequencySpinner.setSelection(0);
                drugEdit.setText("");
                quantityEdit.setText("");
                frequencyEdit.setText("");
                durationEdit.setText("");
                refillsEdit.setText("");
                brandEdit.setText("");

                Toast.makeText(getActivity(), "+ " + getActivity().getString(R.string.prescription_symbol),Toast.LENGTH_SHORT).show();
            }
        });

        // Date edit text click listener
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today rather than on the date already in the field;
                // the chosen day is stored at midnight and formatted the same way as the initial
                // date.
                calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog=new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar selected = Calendar.getInstance();
                        selected.set(year, month, dayOfMonth, 0, 0, 0);
                        dateEdit.setText(dateFormatter.formatDayMonthYear(selected.getTimeInMillis(),false));
                    }
                },year,month,day);
                datePickerDialog.setTitle(R.string.select_date);
                datePickerDialog.show();
            }
        });

        // done btn onClick listener
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty Rx text only shows a warning. Otherwise "date. " + Rx is placed in front
                // of the text of the static PrescriptionsFragment.prescriptionEdit, e.g. date "D",
                // Rx "R\n" and old text "O" give "D. R\nO". Before any print a confirmation comes
                // first; the alert has only a yes button, so cancelling it leaves this dialog
                // open.
                if(rxInstEdit.getText().toString().equals("")){
                    Snackbar snackbar = Snackbar
                            .make(dialog.getWindow().findViewById(android.R.id.content), getString(R.string.prescription_warning), Snackbar.LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                } else if(!printed){
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    alert.setMessage(R.string.prescription_exit_without_print)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrescriptionsFragment.prescriptionEdit.setText(dateEdit.getText().toString() + ". "
                                    + rxInstEdit.getText()
                                    + PrescriptionsFragment.prescriptionEdit.getText().toString());
                            // The unqualified dismiss() resolves to this fragment's dismiss, so
                            // the whole prescription dialog closes, not only the alert.
                            dismiss();
                        }
                    });
                    alert.show();

                } else {
                    PrescriptionsFragment.prescriptionEdit.setText(dateEdit.getText().toString() + ". "
                            + rxInstEdit.getText()
                            + PrescriptionsFragment.prescriptionEdit.getText().toString());
                    dismiss();
                }
            }
        });

        // Each pick appends the item's text to frequencyEdit with no separator, e.g. field "2 "
        // plus item "tab" gives "2 tab", then resets the spinner to position 0 so the same item
        // can be picked again.
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String text = frequencySpinner.getSelectedItem().toString();
                frequencyEdit.setText(frequencyEdit.getText() + text);
                frequencySpinner.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // On click listener for print button
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The job name is the prescription title, an underscore and the date text. printed
                // is set as soon as the job is handed to PrintManager, whether or not the user
                // finishes printing in the system UI.
                if(rxInstEdit.getText().toString().equals("")){
                    Snackbar snackbar = Snackbar
                            .make(dialog.getWindow().findViewById(android.R.id.content), getString(R.string.prescription_warning), Snackbar.LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                } else {
                    PrintManager printManager = (PrintManager) getActivity()
                            .getSystemService(Context.PRINT_SERVICE);
                    String jobName = getActivity().getString(R.string.prescription_title) + "_"
                            + dateEdit.getText().toString();
                    PrescriptionPrintAdapter printAdapter = new PrescriptionPrintAdapter(getActivity(),
                            patientEdit.getText().toString(), alertsEdit.getText().toString(),
                            rxInstEdit.getText().toString(), patientInstEdit.getText().toString(),
                            dateEdit.getText().toString());
                    printManager.print(jobName, printAdapter, null);
                    printed=true;
                }
            }
        });

        // On click listener for message button
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be a PatientFolderActivity, since its patientId is read
                // through a cast. The message carries the title, Rx text and patient instructions,
                // uses the first entry of the message_methods array, and goes to SendMessageDialog
                // as a one-item list under "messageitems" with "from" set to "prescription".
                if(rxInstEdit.getText().toString().equals("")){
                    Snackbar snackbar = Snackbar
                            .make(dialog.getWindow().findViewById(android.R.id.content), getString(R.string.prescription_warning), Snackbar.LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                } else {
                    String messageText = getActivity().getString(R.string.prescription_title)
                            + " " + rxInstEdit.getText().toString()
                            + "\n" + patientInstEdit.getText().toString();

                    String [] sendMethod = getResources().getStringArray(R.array.message_methods);

                    MessageItem messageItem = new MessageItem("", patientPhone1,
                            patientPhone2,"",sendMethod[0], messageText,
                            ((PatientFolderActivity)getActivity()).patientId, "", "");

                    ArrayList<MessageItem> messageItems = new ArrayList<>();
                    messageItems.add(messageItem);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    SendMessageDialog sendMessageDialog = new SendMessageDialog();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("messageitems", messageItems);
                    bundle.putString("from", "prescription");

                    sendMessageDialog.setArguments(bundle);
                    sendMessageDialog.show(fm, "dialog");
                }
            }
        });

        return dialog;
    }

    //Set the dialog to fullscreen
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Window window = getDialog().getWindow();
            window.getAttributes();
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } catch(Exception ignored){

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
