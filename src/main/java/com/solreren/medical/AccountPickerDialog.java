/*
 * Lets the user pick one device account whose name contains "@" and stores the choice in the
 * default shared preferences. onCreateDialog reads every account through AccountManager, adds a
 * tinted radio button for each matching account to the layout's radio group, and pre-checks the
 * button whose text equals the stored "selectedContactsName" value. The change listener writes the
 * checked button's text back under that same key, shows a confirming snackbar on the host activity
 * and dismisses the dialog, so the saved value and the button labels share the "name (type)"
 * format.
 */
package com.solreren.medical;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.snackbar.Snackbar;

public class AccountPickerDialog extends AppCompatDialogFragment {
    /**
     * Set to the length of the whole account array, including accounts whose name has no "@", so
     * it is zero only when AccountManager returned no accounts at all.
     */
    int accountCount;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());

        dialog.setTitle(getString(R.string.select_an_action));
        dialog.setContentView(R.layout.select_perio_date);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        final TextView textView = dialog.findViewById(R.id.texttext);
        textView.setText(R.string.select_account_subtitle);

        RadioGroup radioGroup = dialog.findViewById(R.id.select_date_perio_radiogroup);

        Account[] accounts = null;

        // getAccounts can throw SecurityException when the account permission is missing; after
        // either failure accounts stays null and the else branch at the end reports the error.
        try {
            AccountManager accountManager = AccountManager.get(getActivity());
            accounts = accountManager.getAccounts();
        } catch (SecurityException e){
            Toast.makeText(getActivity(),getString(R.string.permissions_denied),Toast.LENGTH_LONG).show();
        } catch (Exception e){
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }

        // The disabled and enabled states get the same color, so the button tint stays the same
        // whether or not a button is enabled.
        int [][] states = new int [][] {
                new int [] {-android.R.attr.state_enabled}, // disabled
                new int [] {android.R.attr.state_enabled} // enabled
        };

        int [] colors = new int [] {
                Color.parseColor("#283593"),
                Color.parseColor("#283593")
        };

        ColorStateList myList = new ColorStateList(states, colors);

        RadioButton [] radioButtons = null;
        String [] gmails = null;


        if(accounts!=null){
            gmails = new String[accounts.length];
            accountCount=gmails.length;
            radioButtons = new RadioButton[accounts.length];
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.bottomMargin=10;


            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(getActivity(),null);
            params.setMargins(10,15,10,15);
            int ii = 0;
            // ii counts only names containing "@", so buttons fill the arrays from index 0 and the
            // slots past ii stay null; e.g. accounts a@x, local, b@y give buttons at 0 and 1 and
            // null at 2.
            for (Account ac: accounts){
                String acname = ac.name;
                if (acname.contains("@")){
                    gmails[ii]=ac.name;
                    radioButtons[ii]=new RadioButton(getActivity());
                    radioButtons[ii].setLayoutParams(layoutParams);
                    radioButtons[ii].setButtonTintList(myList);
                    radioButtons[ii].setTextColor(Color.parseColor("#283593"));
                    radioButtons[ii].setLayoutParams(params);
                    radioGroup.addView(radioButtons[ii]);
                    // The label "name (type)" is the exact string the listener saves and the
                    // restore loop below compares against.
                    radioButtons[ii].setText(ac.name + " (" + ac.type + ")");
                    ii++;
                }
            }
            if (accountCount<=0){
                Toast.makeText(getActivity(),"No account found!",Toast.LENGTH_LONG).show();
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String selectedContactsName;
            try {
                selectedContactsName = sharedPreferences.getString("selectedContactsName", "none");
            } catch (Exception e){
                Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_LONG).show();
                selectedContactsName = "none";
            }

            boolean isChecked=false;

            // Walks every account index, so the null slots left for accounts without "@" throw
            // inside the try and are passed over; a matching label checks that button and sets
            // isChecked.
            for(int a=0; a<accounts.length;a++){
                try {
                    if(radioButtons[a].getText().toString().equals(selectedContactsName)){
                        radioGroup.check(radioButtons[a].getId());
                        isChecked = true;
                    }
                } catch (Exception ignored){

                }
            }
            // The reminder shows when nothing was stored or the stored label matches none of the
            // listed accounts.
            if (selectedContactsName.equals("none") || !isChecked){
                Toast.makeText(getActivity(),getString(R.string.please_select_account),Toast.LENGTH_LONG).show();
            }

            // Registered only after the pre-check above, so restoring the saved selection neither
            // rewrites the preference nor closes the dialog.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Finds the newly checked button by id among the group's children and saves
                    // its label; the dialog is dismissed after any change, whether or not a child
                    // matched.
                    for(int count = 0; count < group.getChildCount(); count++) {
                        RadioButton radioButton = (RadioButton) group.getChildAt(count);
                        if(radioButton.getId() == checkedId){
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            sharedPreferences.edit().putString("selectedContactsName", radioButton.getText().toString()).apply();

                            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    getString(R.string.account_confirmed) + " " + radioButton.getText().toString(), Snackbar.LENGTH_LONG);
                            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                            tv.setSingleLine(false);
                            snackbar.show();
                        }
                    }
                    dialog.dismiss();
                }
            });

        } else{
            Toast.makeText(getActivity(),"Error. Could not query accounts.",Toast.LENGTH_LONG).show();
        }

        dialog.show();

        return dialog;
    }

}
