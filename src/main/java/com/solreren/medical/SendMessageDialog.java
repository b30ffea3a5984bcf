/*
 * Shows a list of prepared messages in a dialog. onCreateDialog builds an untitled, cancelable
 * dialog and reads the "messageitems" parcelable list and the "from" string from the arguments. It
 * hands the list to SendMessagesAdapter through showMessages and picks the title from "from".
 * onActivityCreated then makes the dialog window transparent and full screen.
 */
package com.solreren.medical;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

public class SendMessageDialog extends AppCompatDialogFragment {

    ListView messageList;
    String from="";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        // The window feature must be requested before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.x);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView sendMessageDialogTitle = dialog.findViewById(R.id.send_message_title);

        Bundle bundle = getArguments();

        if (bundle != null) {
            ArrayList<MessageItem> messageItems = bundle.getParcelableArrayList("messageitems");

            if (messageItems != null) {
                try {
                    // The class loader is set so the second read can rebuild MessageItem objects;
                    // the first read only checks that the list is present.
                    bundle.setClassLoader(MessageItem.class.getClassLoader());
                    from = bundle.getString("from", "");

                    ArrayList<MessageItem> tmpitems = bundle.getParcelableArrayList("messageitems");

                    //load messages list
                    messageList = dialog.findViewById(R.id.send_message_list);
                    showMessages(tmpitems);

                } catch (Exception e) {
                    if (getActivity()!=null) {
                        Toast.makeText(getActivity(), getString(R.string.error) + " " + e, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // from stays empty when there are no arguments, no list or a read failure, which selects
        // the error title.
        if (from.equals("recalls")) {
            sendMessageDialogTitle.setText(R.string.reminders_recall_ready_to_send);
        }else if (from.equals("editappointment")) {
            sendMessageDialogTitle.setText(R.string.reminder_message_send_appointment);
        }else if (from.equals("generalfragment")) {
            sendMessageDialogTitle.setText(R.string.reminder_message_general);
        }else if (from.equals("prescription")) {
            sendMessageDialogTitle.setText(R.string.reminder_message_prescription);
        }else{
            sendMessageDialogTitle.setText(R.string.error);
        }

        return dialog;
    }

    /**
     * A null list is ignored. messageList must already be found, and the adapter also receives
     * from.
     */
    public void showMessages(ArrayList<MessageItem> items){

        if (items==null)return;

        SendMessagesAdapter messagesAdapter = new SendMessagesAdapter(getActivity(), items, from);
        messageList.setAdapter(messagesAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Every exception here is swallowed, including one from the super call. The window is made
        // transparent and full-screen only when getDialog() is non-null.
        try {
            if (getDialog() != null) {
                // Set background transparent
                Window window = getDialog().getWindow();
                // ColorDrawable(0) is fully transparent, so only the inflated layout is visible.
                window.setBackgroundDrawable(new ColorDrawable(0));
                // Set fullscreen
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                // With no dialog, the fragment stops acting as a dialog.
                setShowsDialog(false);
            }
            super.onActivityCreated(savedInstanceState);
        }catch(Exception e){
            // Exception is ignored
        }
    }

}
