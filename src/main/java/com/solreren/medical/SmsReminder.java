/*
 * Collects patients who are due an SMS recall reminder from Firestore, then either reports a count
 * or opens a message-sending dialog. start checks a preference switch, loads the user's document
 * for the message text, then loads that user's patients collection. The two reads are chained
 * asynchronously, and every outcome reaches the caller through Callback. A patient is kept when
 * the recall date parses, the SMS status is 1, 2, 4 or 5, and the date is no more than a set
 * number of days ahead. showdialog chooses between reporting results and showing
 * SendMessageDialog.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.Patient;
import model.User;

public class SmsReminder {

    /**
     * Used for preferences, resources and toasts, and cast to MainActivity when the dialog is
     * shown.
     */
    Context context;
    private final Callback mCallback;
    private final DateFormatter dateFunctions;
    /**
     * Filled by the patients listener and never cleared, so calling start twice on one instance
     * adds the new matches to the earlier ones.
     */
    private final ArrayList<MessageItem> smsArraylist;
    /**
     * Holds a preference-read failure from start. It is reported through onError only after the
     * patients query succeeds, in place of the normal outcome.
     */
    private Exception mException;
    private String message;
    private final Boolean showdialog;


    /**
     * onError reports a failed read or a stored preference error. onEmpty or onDone reports that
     * nothing is due, onMessageCount gives the total for a count-only run, and onDone also follows
     * a shown dialog.
     */
    public interface Callback {
        void onDone();
        void onEmpty();
        void onError(Exception e);
        void onMessageCount(int count);
    }

    public SmsReminder(Context context, Boolean showdialog, Callback callback) {
        this.context = context;
        this.mCallback = callback;
        this.dateFunctions = new DateFormatter();
        this.smsArraylist = new ArrayList<>();
        this.showdialog = showdialog;
    }

    private String getStoredUserId() {
        SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref2.getString("userid", "");
    }

    /**
     * Guest mode only silences the error toasts in the failure listeners; onError still runs.
     */
    private boolean isGuestMode() {
        SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref2.getBoolean("guest_mode", false);
    }


    public void start() {


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);

        String sendsms;
        try {
            // Any value other than "yes" skips all Firestore work, and then no callback fires. If
            // getString throws, for example when the key holds a non-string value, the error is
            // kept and the run continues as if the value were "yes".
            sendsms = sharedPref.getString("sendSmsSetting", "yes");
        } catch (Exception e) {
            mException = e;
            sendsms = "yes";
        }

        if(sendsms.equals("yes")) 
         {

            final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            // Source.DEFAULT tries the server and falls back to the local cache when the server
            // cannot be reached.
            Source source = Source.DEFAULT;

            // Read settings
            firestore.collection("users").document(getStoredUserId()).get(source)
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {

                            String defaultSmsMessage = "";
                            if (documentSnapshot != null) {
                                User user = documentSnapshot.toObject(User.class);
                                defaultSmsMessage = user != null ? user.smsMessage : null;
                                // The message may carry a section between two markers, and 11 is
                                // the length of "*template1*". For "a*template1*Hi*template2*b",
                                // the first marker starts at 1, so the text starts at 12 and the
                                // second marker at 14, which gives "Hi". If the second marker is
                                // missing or comes too early, the whole message is kept.
                                if(defaultSmsMessage != null && defaultSmsMessage.contains("*template1*") && defaultSmsMessage.indexOf("*template2*") >= defaultSmsMessage.indexOf("*template1*") + 11) {
                                    defaultSmsMessage = defaultSmsMessage.substring(defaultSmsMessage.indexOf("*template1*") + 11, defaultSmsMessage.indexOf("*template2*"));
                                }
                                // A missing user object or blank text falls back to the
                                // sms_default_message resource. When the snapshot itself is null,
                                // the text stays empty.
                                if (defaultSmsMessage == null || defaultSmsMessage.equals("")) defaultSmsMessage = context.getString(R.string.sms_default_message);
                            }
                            String finalDefaultSmsMessage = defaultSmsMessage;

                            // The patients read is nested in the user read, so the message text is
                            // settled before any patient is processed.
                            firestore.collection("users/" + getStoredUserId() + "/patients").get(source)
                                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                        @Override
                                        public void onSuccess(QuerySnapshot documentSnapshots) {
                                            // A null snapshot ends the run without any callback.
                                            if (documentSnapshots == null) return;
                                            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                                                Patient patient = documentSnapshot.toObject(Patient.class);

                                                Calendar cal = Calendar.getInstance();
                                                long current_time = cal.getTimeInMillis();

                                                // Reminder messages
                                                String recallDate2 = patient.recallDate2;

                                                // First filter: a recall date is required, and
                                                // status "0", "3" and empty are excluded. A null
                                                // status passes here but becomes "0" below, and the
                                                // later status check drops it.
                                                if ((recallDate2 != null) && !recallDate2.equals("") && !"3".equals(patient.smsStatus) && (!"0".equals(patient.smsStatus) && !"".equals(patient.smsStatus))) {

                                                    String name = patient.name;

                                                    String recallDate2Output = dateFunctions.formatIsoDateShort(recallDate2, true);

                                                    // number of days before the recall date from which a reminder is due
                                                    String recallDate = patient.recallDate;
                                                    String smsStatus = patient.smsStatus;
                                                    // patient.recallDate of "3" or "1" narrows the
                                                    // reminder window to 3 or 1 days. Any other value,
                                                    // including null, leaves it at 5.
                                                    int days = 5;
                                                    if(recallDate != null && recallDate.equals("3")) days = 3;
                                                    if(recallDate != null && recallDate.equals("1")) days = 1;

                                                    if(smsStatus == null || smsStatus.equals("")) smsStatus = "0";
                                                    String recallDateStr = recallDate2;
                                                    int[] d = new int[] {0,0,0};
                                                    try {
                                                        // recallDate2 is read as yyyyMMdd from its first
                                                        // eight characters. Shorter or non-numeric text
                                                        // throws, and the patient is skipped.
                                                        d = new int[] {Integer.parseInt(recallDateStr.substring(0,4)), Integer.parseInt(recallDateStr.substring(4,6)), Integer.parseInt(recallDateStr.substring(6,8))};
                                                    } catch (Exception ex) {
                                                        continue;
                                                    }
                                                    // Only year, month and day are set, so the time of
                                                    // day stays at the current time and the difference
                                                    // is close to a whole number of days.
                                                    Calendar date = Calendar.getInstance();
                                                    date.set(Calendar.YEAR, d[0]);
                                                    date.set(Calendar.MONTH, d[1]);
                                                    date.set(Calendar.DAY_OF_MONTH, d[2]);

                                                    long diff = date.getTimeInMillis() - current_time;
                                                    // With days = 5 the limit is 5 × 86,400,000 =
                                                    // 432,000,000 ms, which fits in an int. A date
                                                    // further ahead than that is skipped. A date already
                                                    // past gives a negative diff and is kept. The status
                                                    // must be 1, 2, 4 or 5.
                                                    if((diff > (days * 86400000)) || !(smsStatus.equals("1") || smsStatus.equals("2") || smsStatus.equals("4") || smsStatus.equals("5"))) {
                                                        continue;
                                                    }

                                                    String phone1 = patient.phone1;
                                                    String phone2 = patient.phone2;

                                                    if (phone2 == null) phone2 = "";
                                                    if (phone1 == null) phone1 = "";

                                                    // defaultPhone is phone1 only when there is no
                                                    // second number. It is taken before formatting is
                                                    // stripped, so it keeps the original characters.
                                                    String defaultPhone = "";
                                                    if (phone2.equals("")) defaultPhone = phone1;

                                                    // strip formatting characters from the phone numbers
                                                    phone1 = phone1.replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "").trim();
                                                    // For example, "(555) 123-4567" becomes
                                                    // "5551234567".
                                                    phone2 = phone2.replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "").trim();

                                                    String id = patient.id;
                                                    String groupName = recallDate2Output;

                                                    // Every item gets the first entry of the
                                                    // message_methods array as its method and the
                                                    // formatted recall date as its group name.
                                                    MessageItem item = new MessageItem(name, phone1, phone2, defaultPhone, context.getResources().getStringArray(R.array.message_methods)[0], finalDefaultSmsMessage, id, groupName, smsStatus);

                                                    smsArraylist.add(item);
                                                }

                                            }
                                            // Exceptions
                                            if (mException != null) {
                                                // A stored preference error takes precedence over
                                                // every other outcome, even when patients matched.
                                                mCallback.onError(mException);
                                                return;
                                            }
                                            // nothing to do without a context
                                            if (context == null) return;
                                            if (smsArraylist == null || finalDefaultSmsMessage == null) return;

                                            // get unique set of groups from smsArray
                                            ArrayList<String> groups = new ArrayList<>();
                                            // Builds the distinct tags in the order they first
                                            // appear; each contains check scans the tags found so
                                            // far.
                                            for (MessageItem item : smsArraylist) {
                                                if (!groups.contains(item.tag)) {
                                                    groups.add(item.tag);
                                                }
                                            }

                                            int groupSize = groups.size();
                                            // When nothing matched, showdialog picks onEmpty over
                                            // onDone. When items matched but showdialog is false,
                                            // only the total item count is reported and no dialog
                                            // appears.
                                            if (groupSize == 0 && !showdialog) {
                                                mCallback.onDone();
                                                return;
                                            } else if (groupSize == 0 && showdialog) {
                                                mCallback.onEmpty();
                                                return;
                                            } else if (groupSize > 0 && !showdialog) {
                                                mCallback.onMessageCount(smsArraylist.size());
                                                return;
                                            }

                                            // multi-dimensional list,
                                            // to resemble the number of message groups and number of messages in each group.
                                            List<List<MessageItem>> items = new ArrayList<>(groupSize);
                                            // Buckets the items by tag in group order, and each
                                            // bucket keeps the items in their list order.
                                            for (int i = 0; i < groupSize; i++) {
                                                List<MessageItem> smsPerGroup = new ArrayList<>();
                                                for (MessageItem item : smsArraylist) {
                                                    if (item.tag.equals(groups.get(i))) {
                                                        smsPerGroup.add(item);
                                                    }
                                                }
                                                items.add(smsPerGroup);
                                            }

                                            // Message Item
                                            ArrayList<MessageItem> itemt = new ArrayList<>();
                                            ArrayList<MessageItem> items2 = new ArrayList<>();
                                            // Flattening the buckets keeps the same items but
                                            // places each tag's items together, in the order the
                                            // tags first appeared. For example, tags A, B, A
                                            // become A, A, B.
                                            for (int i = 0; i < groups.size(); i++) {
                                                items2.addAll(items.get(i)); // flatten list items
                                            }

                                            FragmentManager fm;

                                            try {
                                                // The fragment manager comes from the context cast
                                                // to MainActivity. The items go to SendMessageDialog
                                                // under "messageitems", with "from" set to
                                                // "recalls".
                                                fm = ((MainActivity) context).getSupportFragmentManager();
                                                SendMessageDialog dialogFragment = new SendMessageDialog();
                                                Bundle args = new Bundle();
                                                args.putParcelableArrayList("messageitems", items2);
                                                args.putString("from", "recalls");
                                                dialogFragment.setArguments(args);
                                                dialogFragment.show(fm, "dialog");
                                            }
                                            catch (IllegalStateException ex) {
                                                // show commits a fragment transaction, which throws
                                                // IllegalStateException after the activity has saved
                                                // its state. That error is reported here instead of
                                                // onDone.
                                                mCallback.onError(ex);
                                                return;
                                            }

                                            // onDone here means the dialog was shown, not that any
                                            // message was sent.
                                            mCallback.onDone();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Runs when the patients read fails.
                                    if (!isGuestMode()) {
                                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                    }
                                    mCallback.onError(e);
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Runs when the user document read fails; the patients read never starts.
                    if (!isGuestMode()) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                    mCallback.onError(e);
                }
            });

       }
    }

}
