/*
 * Builds SMS recall reminders for the signed-in user's patients from Firestore. It first reads the
 * user's document to get the message template, and only when that read succeeds does it query the
 * user's patients subcollection. Each patient whose recall date falls within its recall window and
 * whose status allows it becomes a MessageItem. The counts are then reported through
 * SmsReminderCallback, and when requested, the items are ordered by group key and handed to
 * SendMessagesDialog. Both reads require a signed-in user, and every failure goes to onError. The
 * item list and day counter live on the instance and are never reset, so a second start() on the
 * same object adds to the first run's results.
 */
package com.solreren.medical;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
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

public class SmsReminderAsync {
    private final DateFunctions dateFunctions;
    /**
     * Filled by the patients query; every item that passes the date and status checks is appended
     * here, and its size is what onMessagesPrepared reports.
     */
    private final ArrayList<MessageItem> messagesArrrayList;
    /**
     * When true, the prepared items are shown in SendMessagesDialog after the counts are reported,
     * or a Snackbar is shown if none were prepared.
     */
    private final Boolean openSendMessagesDialog;
    private final SmsReminderCallback mCallback;
    private Exception mException;
    /**
     * Counts patients whose recall is less than one day away, past-due ones included, whether or
     * not they get a message.
     */
    private int scheduledRecallVisits;
    /**
     * Used for resources and strings and cast to HostActivity for the UI; if it is null by the
     * time the query returns, no result is reported.
     */
    Context context;

    //constructor

    public SmsReminderAsync(Context context, Boolean openSendMessagesSDialog, SmsReminderCallback callback) {
        this.context = context;
        this.mCallback = callback;

        // The list starts empty and the counter at zero here; start() only ever adds to them.
        dateFunctions = new DateFunctions();
        messagesArrrayList = new ArrayList<>();

        openSendMessagesDialog = openSendMessagesSDialog;

    }

    public void start() {

        // Source.DEFAULT makes Firestore try the server and fall back to its local cache, so both
        // reads can succeed offline if the data was cached before.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .get(Source.DEFAULT)
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot document) {

                        // Stays empty if the user document is missing, so the later items then
                        // carry an empty template.
                        String smsTemplate = "";
                        if (document != null && document.exists()) {

                            // A stored null message falls back to the app's default SMS text.
                            smsTemplate = document.toObject(User.class).smsMessage;

                            if (smsTemplate == null) {
                                smsTemplate = context.getString(R.string.default_sms_text);
                            }

                            //strip out older style of message, keeping only the text between the template markers
                            if (smsTemplate.contains("*template1*") && smsTemplate.indexOf("*template2*") >= smsTemplate.indexOf("*template1*") + 11) {
                                smsTemplate = smsTemplate.substring(smsTemplate.indexOf("*template1*") + 11, smsTemplate.indexOf("*template2*"));
                            }
                        }

                        // Copied into a final local so the inner listener can use it.
                        final String messageTemplate = smsTemplate;

                        // Nested inside the first listener so the template is settled before any
                        // patient is processed.
                        db.collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/patients")
                                .get(Source.DEFAULT)
                                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                    @Override
                                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                        if (queryDocumentSnapshots != null) {
                                            for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                                Patient patient = document.toObject(Patient.class);

                                                // Taken fresh for each patient, so all comparisons
                                                // are against the current moment.
                                                long today = Calendar.getInstance().getTimeInMillis();

                                                //string version of recall date
                                                String recallDate2 = patient.recallDate2;

                                                //check patient has a recall date and an sms status other than 3

                                                if (recallDate2 != null && !recallDate2.isEmpty() && !patient.smsStatus.equals("3") && !patient.smsStatus.isEmpty()) {

                                                    String name = patient.name;

                                                    // The DateFunctions form of the raw date string is
                                                    // what the message item carries; the raw string is
                                                    // still used below for the arithmetic.
                                                    String recallDate2String = dateFunctions.formatDate(recallDate2, true);

                                                    //store whether this recall is for 1,3,or 5
                                                    String recallPeriod = patient.recallDate;
                                                    // The period is a number of days; anything other
                                                    // than "1", "3" or "5", including null, becomes "5",
                                                    // so "2" is treated as a five-day window.
                                                    if (recallPeriod == null || !(recallPeriod.equals("1") || recallPeriod.equals("3") || recallPeriod.equals("5"))) {
                                                        recallPeriod = "5";
                                                    }

                                                    // A non-numeric status becomes 0, which the status
                                                    // filter below then rejects, though the patient can
                                                    // still count toward scheduledRecallVisits.
                                                    int smsStatus = 0;
                                                    try {
                                                        smsStatus = Integer.parseInt(patient.smsStatus);
                                                    } catch (Exception e) {
                                                        smsStatus = 0;
                                                    }

                                                    //convert recall date to milliseconds
                                                    int[] recallDate = new int[]{0, 0, 0};
                                                    // The date string must begin with eight digits, read
                                                    // as characters 0-3 for the year, 4-5 for the month
                                                    // and 6-7 for the day; a shorter or non-numeric
                                                    // value throws, and the patient is skipped before
                                                    // being counted.
                                                    try {
                                                        recallDate[0] = Integer.parseInt(recallDate2.substring(0, 4));
                                                        recallDate[1] = Integer.parseInt(recallDate2.substring(4, 6));
                                                        recallDate[2] = Integer.parseInt(recallDate2.substring(6, 8));
                                                    } catch (Exception e) {
                                                        //ignore this patient record if the recalldate2 is not in the right format
                                                        continue;
                                                    }

                                                    // Starts from the current time and overwrites the
                                                    // date fields and the hour, giving a target close to
                                                    // the start of the recall day.
                                                    Calendar recallDateCalendar = Calendar.getInstance();
                                                    recallDateCalendar.set(Calendar.YEAR, recallDate[0]);
                                                    recallDateCalendar.set(Calendar.MONTH, recallDate[1]);
                                                    recallDateCalendar.set(Calendar.DAY_OF_MONTH, recallDate[2]);
                                                    recallDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                                    long recallDateMilliseconds = recallDateCalendar.getTimeInMillis();

                                                    //number of milliseconds to this recall
                                                    long daysToGo = recallDateMilliseconds - today;

                                                    //how many of the recalls are due within a day?
                                                    if (daysToGo < (24 * 60 * 60 * 1000))
                                                        scheduledRecallVisits++;

                                                    //only create sms if recall is due within 1,3 or 5 days
                                                    if (daysToGo <= (24 * 60 * 60 * 1000L) * Integer.parseInt(recallPeriod)) {

                                                        //only sms statuses 1, 2, 4 and 5 get a message
                                                        if (!(smsStatus == 1 || smsStatus == 2 || smsStatus == 4 || smsStatus == 5)) {
                                                            // Statuses such as 0 or 6 leave no message, but the
                                                            // patient has already been counted above if due
                                                            // within a day.
                                                            continue;
                                                        }

                                                        String phone1 = patient.phone1;
                                                        String phone2 = patient.phone2;

                                                        //phone might be null so avoid exceptions
                                                        if (phone2 == null) {
                                                            // Empty strings let the replace and isEmpty calls
                                                            // below work without null checks.
                                                            phone2 = "";
                                                        }
                                                        if (phone1 == null) {
                                                            phone1 = "";
                                                        }

                                                        //use phone1 as the sending number only when phone2 is blank

                                                        String phone = "";
                                                        // This copy is taken before the characters are
                                                        // stripped, so it keeps phone1's original
                                                        // formatting; if phone2 has any text, phone stays
                                                        // empty.
                                                        if (phone2.isEmpty()) {
                                                            phone = phone1;
                                                        }

                                                        // Strips spaces, dashes, brackets and dots, so "(01)
                                                        // 234-5678" becomes "012345678".
                                                        phone1 = phone1.replace(" ", "");
                                                        phone1 = phone1.replace("-", "");
                                                        phone1 = phone1.replace("(", "");
                                                        phone1 = phone1.replace(")", "");
                                                        phone1 = phone1.replace(".", "");
                                                        phone1 = phone1.trim();
                                                        phone2 = phone2.replace(" ", "");
                                                        phone2 = phone2.replace("-", "");
                                                        phone2 = phone2.replace("(", "");
                                                        phone2 = phone2.replace(")", "");
                                                        phone2 = phone2.replace(".", "");
                                                        phone2 = phone2.trim();

                                                        String patientId = patient.id;

                                                        // Every item gets the first entry of the prefixes
                                                        // array resource and the same template; the status
                                                        // is passed back as text from the parsed number.
                                                        MessageItem item = new MessageItem(
                                                                name,
                                                                phone1,
                                                                phone2,
                                                                phone,
                                                                context.getResources().getStringArray(R.array.prefixes)[0],
                                                                messageTemplate,
                                                                patientId, recallDate2String, String.valueOf(smsStatus));

                                                        // Items are appended in the order the query returned
                                                        // the patients.
                                                        messagesArrrayList.add(item);
                                                    }
                                                }

                                            }


                                            if (mException != null) {
                                                mCallback.onError(mException);
                                                return;
                                            }

                                            // notify the host only if the context is still available
                                            if (SmsReminderAsync.this.context == null)
                                                return;

                                            // Runs before, and regardless of, any dialog, so the
                                            // host always gets the counts when the query result is
                                            // non-null and the context is present.
                                            mCallback.onMessagesPrepared(messagesArrrayList.size(), scheduledRecallVisits);

                                            //open the send dialog with the messageitems, grouped by their group key
                                            if (openSendMessagesDialog) {

                                                // get distinct list of group keys, each listed once only

                                                ArrayList<String> records = new ArrayList<>();
                                                // Collects each distinct group key in first-seen
                                                // order; contains() makes this a linear scan per
                                                // item.
                                                for (MessageItem messageItem : messagesArrrayList) {
                                                    if (!records.contains(messageItem.groupKey)) {
                                                        records.add(messageItem.groupKey);
                                                    }
                                                }

                                                //if no items to send show a message and exit
                                                if (records.isEmpty()) {

                                                    try {
                                                        // The context must be a HostActivity; if the cast or
                                                        // any other step fails, the exception is swallowed
                                                        // and no message appears.
                                                        Snackbar snackbar = Snackbar
                                                                .make(((HostActivity) context).findViewById(android.R.id.content), context.getString(R.string.text_no_recalls), Snackbar.LENGTH_LONG);

                                                        // allow for long message lines
                                                        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                                                        // Lets the no-recalls text wrap instead of being cut
                                                        // to one line.
                                                        textView.setSingleLine(false);

                                                        snackbar.show();
                                                    } catch (Exception e) {
                                                        //catch potential crash if context not available?
                                                    }
                                                    // Returns before any dialog is built when there is
                                                    // nothing to send.
                                                    return;

                                                }

                                                //group all the messageitems of the same key together as a list, add each list to list of lists

                                                List<List<MessageItem>> groupedItems = new ArrayList<>(records.size());
                                                // For each key, scans the whole item list and keeps
                                                // the matching items in their original order.
                                                for (int r = 0; r < records.size(); r++) {

                                                    List<MessageItem> currentRecordList = new ArrayList<>();
                                                    for (MessageItem item : messagesArrrayList) {
                                                        if (item.groupKey.equals(records.get(r)))
                                                            currentRecordList.add(item);

                                                    }

                                                    groupedItems.add(currentRecordList);
                                                }

                                                // now build one list of items from these lists, group after group
                                                ArrayList<MessageItem> messageItemArrayList = new ArrayList<>();
                                                // Concatenates the groups in key order; items keyed
                                                // A, B, A come out as A, A, B.
                                                for (int g = 0; g < records.size(); g++) {
                                                    messageItemArrayList.addAll(groupedItems.get(g));
                                                }


                                                //show the send dialog
                                                try {
                                                    FragmentManager fm = ((HostActivity) context).getSupportFragmentManager();
                                                    SendMessagesDialog dialog = new SendMessagesDialog();

                                                    Bundle bundle = new Bundle();
                                                    // The ordered list and a "from" value of "recalls"
                                                    // are passed to the dialog as its arguments.
                                                    bundle.putParcelableArrayList("messageitems", messageItemArrayList);
                                                    bundle.putString("from", "recalls");
                                                    dialog.setArguments(bundle);

                                                    // FragmentManager throws IllegalStateException when
                                                    // the activity state has already been saved; that
                                                    // case is passed to onError instead of crashing.
                                                    dialog.show(fm, "dialog");

                                                } catch (IllegalStateException e) {
                                                    //report to host if the dialog could not be shown
                                                    mCallback.onError(e);
                                                }
                                            }
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A failed patients query is reported and nothing is prepared.
                                mCallback.onError(e);
                            }
                        });

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                //user not retrieved
                mCallback.onError(e);
            }
        });
    }


    /**
     * Receives the results of start(): onMessagesPrepared gets the number of prepared items and
     * the number of recalls due within a day, and onError gets a failed read or a dialog that
     * could not be shown.
     */
    public interface SmsReminderCallback {
        void onMessagesPrepared(int messagesArrrayListsize, int scheduledRecallVisits);

        void onError(Exception e);
    }
}
