/*
 * Binds each message item of a list to a row showing the patient name, an editable message, a
 * method spinner, a phone spinner, and buttons to open the patient and to send. Row edits are
 * written straight back into the list items: the text watcher stores the text, and the spinner
 * listeners store the chosen number and method. SendButtonListener later reads these back by
 * position. The constructor loads the user's SMS templates from Firestore in the background, and
 * tapping the message offers them in a popup menu. Rows are recycled through a ViewHolder kept in
 * the row's tag.
 */
package com.solreren.medical;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.Arrays;

import model.User;

public class SendMessagesAdapter extends ArrayAdapter<MessageItem> {
    /**
     * Holds the list given to the constructor. Row positions index into it, and every listener
     * here writes its edits into its items.
     */
    public final ArrayList<MessageItem> messages;
    final Activity activity;
    /**
     * In the shown code only the value "recalls" matters: it makes each send also set the
     * patient's smsStatus to "3".
     */
    public String listType;
    /**
     * Read fresh each time the popup opens, so a template load that finishes later shows up the
     * next time the message is tapped.
     */
    String firstTemplate = "";
    String secondTemplate = "";
    String thirdTemplate = "";

    public SendMessagesAdapter(Activity context, ArrayList<MessageItem> objects, String listType) {
        super(context, R.layout.send_messages_row, objects);
        this.activity = context;
        this.messages = objects;
        this.listType = listType;

        //SMS Templates
        final DocumentReference docRef = FirebaseFirestore.getInstance().collection("users").document(getUserId());
        // The templates load asynchronously, so all three stay empty until this succeeds and the
        // popup shows blank entries. Each template ends with a space; the tag of the row that
        // opens the popup is added then.
        docRef.get(Source.DEFAULT)
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        // A missing user document leaves all three templates empty.
                        if (null != snapshot && snapshot.exists()) {
                            User user = snapshot.toObject(User.class);
                            String smsTemplates = user.smsMessage;
                            // Without all three markers, the whole stored text becomes the first
                            // template; for example, "Hello" gives "Hello ".
                            firstTemplate = smsTemplates + " ";

                            //Try to parse templates
                            secondTemplate = "";
                            thirdTemplate = "";
                            // Each marker is 11 characters long, hence the +11. All three markers
                            // are expected, in order. For example,
                            // "*template1*Hi*template2*Bye*template3*See" gives "Hi", "Bye" and
                            // "See", each followed by a space.
                            int t1 = smsTemplates.indexOf("*template1*");
                            int t2 = smsTemplates.indexOf("*template2*");
                            int t3 = smsTemplates.indexOf("*template3*");
                            if (t1 >= 0 && t2 >= t1 + 11 && t3 >= t2 + 11) {
                                firstTemplate = smsTemplates.substring(t1 + 11, t2) + " ";
                                secondTemplate = smsTemplates.substring(t2 + 11, t3) + " ";
                                thirdTemplate = smsTemplates.substring(t3 + 11) + " ";
                            }


                            // A parsed template always ends with a space, so these fallbacks
                            // apply only when the markers were not all found in order.
                            if (secondTemplate.equals("")) {
                                // The popup later strips this hint-text fallback, so choosing such
                                // an entry leaves just the row's tag.
                                secondTemplate = context.getString(R.string.hint_recall_message) + " ";
                            }
                            if (thirdTemplate.equals("")) {
                                thirdTemplate = context.getString(R.string.hint_recall_message) + " ";
                            }


                        }
                    }

                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Errors are toasted only outside guest mode.
                if (!isGuestMode()) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Each watcher is bound to one position. Keeping it in the holder lets detachTextWatcher
     * remove it when the row is reused for another position.
     */
    private void attachTextWatcher(ViewHolder holder, int position) {
        MessageTextWatcher textWatcher = new MessageTextWatcher(position);
        holder.getMessageView().addTextChangedListener(textWatcher);
        holder.setTextWatcher(textWatcher);
    }

    @NonNull
    final String getUserId() {
        // Returns the id saved under "userid" in the default shared preferences. It forms the
        // users document path here and the patients collection path in the send listeners.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("userid", "");
    }

    final boolean isGuestMode() {
        // Reads the "guest_mode" preference, which is false when unset. Callers use it to suppress
        // Firestore error toasts.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("guest_mode", false);
    }

    private void detachTextWatcher(ViewHolder holder) {
        // Removes the watcher attached for the row's previous position, so setting this row's text
        // cannot overwrite the old item's text.
        MessageTextWatcher textWatcher = holder.getTextWatcher();
        holder.getMessageView().removeTextChangedListener(textWatcher);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, ViewGroup parent) {
        View rowView;
        final ViewHolder holder;
        // A new row inflates the layout, caches its views in a ViewHolder and attaches its first
        // watcher. A reused row takes its holder from the tag instead.
        if (convertView == null) {
            holder = new ViewHolder();

            rowView = activity.getLayoutInflater().inflate(R.layout.send_messages_row, null, true);
            holder.patientNameView = rowView.findViewById(R.id.send_message_row_patient_name);
            holder.phoneSpinner = rowView.findViewById(R.id.send_message_spinner_row_phones);
            holder.openPatientButton = rowView.findViewById(R.id.send_message_row_patient_open);
            holder.methodSpinner = rowView.findViewById(R.id.send_message_spinner_row_methods);
            holder.messageView = (rowView.findViewById(R.id.send_message_row_message));
            holder.sendButton = (rowView.findViewById(R.id.send_message_row_button));


            //Bei leere Hint mit SMS-Icon
            try {
                // If the hint is null, toString throws and the empty catch leaves the hint
                // undecorated.
                String smsString = holder.messageView.getHint().toString();
                Drawable iconDrawable = activity.getResources().getDrawable(R.drawable.icon_sms_setting_recalls_3);
                // The three leading spaces leave room for the icon, because the ImageSpan replaces
                // the character at index 1, the middle space. With a text size of 40 px, the icon
                // is 50 by 50 px.
                SpannableStringBuilder ssb = new SpannableStringBuilder("   " + smsString);
                int size = (int) (holder.messageView.getTextSize() * 1.25);
                iconDrawable.setBounds(0, 0, size, size);
                ImageSpan imageSpan = new ImageSpan(iconDrawable);
                ssb.setSpan(imageSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.messageView.setHint(ssb);
            } catch (Exception e) {

            }
            attachTextWatcher(holder, position);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
            holder.messageView = holder.getMessageView();
            // Detaching before attaching matters here. setText below fires the attached watcher,
            // and a stale one would copy this row's text into the item at the row's old position.
            detachTextWatcher(holder);
            attachTextWatcher(holder, position);
        }


        holder.patientNameView.setText(messages.get(position).tag + " " + messages.get(position).sender);
        // Fires the newly attached watcher, which writes the same text back into this item.
        holder.messageView.setText(messages.get(position).type);


        //MethodenSpinner
        String[] methodArray = activity.getResources().getStringArray(R.array.message_methods);
        ArrayList<String> methodArrayList = new ArrayList<>(Arrays.asList(methodArray));

        // The icon order must match the message_methods entries, since the spinner pairs labels
        // and icons by index.
        ArrayList icons = new ArrayList<Integer>() {{
            add(R.drawable.sim_card);
            add(R.drawable.smsto);
            add(R.drawable.whatsapp1);
            add(R.drawable.whatsappb);
            add(R.drawable.viber);
            add(R.drawable.icon_email);

        }};

        // A fresh spinner adapter is built on every bind, including for recycled rows.
        holder.methodSpinner.setAdapter(new MaterialSpinnerAdapter(activity, methodArrayList, icons));

        // Selects, without animation, the entry equal to the item's method label. A label matching
        // no entry leaves the selection the new adapter starts with.
        if (messages.get(position).date.equals(methodArray[0])) {
            holder.methodSpinner.setSelection(0, false);
        } else if (messages.get(position).date.equals(methodArray[1])) {
            holder.methodSpinner.setSelection(1, false);
        } else if (messages.get(position).date.equals(methodArray[2])) {
            holder.methodSpinner.setSelection(2, false);
        } else if (messages.get(position).date.equals(methodArray[3])) {
            holder.methodSpinner.setSelection(3, false);
        } else if (messages.get(position).date.equals(methodArray[4])) {
            holder.methodSpinner.setSelection(4, false);
        } else if (messages.get(position).date.equals(methodArray[5])) {
            holder.methodSpinner.setSelection(5, false);
        }


        //phoneSpinner
        ArrayList<String> phoneList = new ArrayList<>();
        // Lists each non-empty stored number. With recipient "0301" and subject "", the list is
        // just ["0301"]; with both empty, the spinner has no entries.
        if (!messages.get(position).recipient.equals("")) {
            phoneList.add(messages.get(position).recipient);
        }

        if (!messages.get(position).subject.equals("")) {
            phoneList.add(messages.get(position).subject);
        }

        holder.phoneSpinner.setAdapter(new MaterialSpinnerAdapter(activity, phoneList, null));

        // Finds the index of body in the list and selects it. If body matches no entry, no
        // selection is set here.
        int posCounter = 0;

        for (String number : phoneList) {
            if (messages.get(position).body.equals(number)) {
                holder.phoneSpinner.setSelection(posCounter, false);
                break;
            }
            posCounter++;
        }


        holder.openPatientButton.setOnClickListener(null);
        holder.openPatientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Patienten öffnen

                if (messages.get(position).category != null && !messages.get(position).category.equals("")) {

                    // Opens the patient only when the item has a non-empty category, which is
                    // passed on as "pid".
                    Intent intent = new Intent(activity, PatientFolderActivity.class);
                    intent.putExtra("pid", messages.get(position).category);
                    activity.startActivity(intent);

                }

            }
        });


        holder.messageView.setOnClickListener(null);
        // The popup listener writes to this holder's message field, and the row's watcher then
        // saves that text into the item.
        final ViewHolder currentHolder = holder;
        holder.messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each entry appends the row's tag to a template. An unloaded, empty template
                // gives an empty entry rather than the bare tag.
                final String firstTemplate2 = firstTemplate.isEmpty() ? "" : firstTemplate + messages.get(position).tag;
                final String secondTemplate2 = secondTemplate.isEmpty() ? "" : secondTemplate + messages.get(position).tag;
                final String thirdTemplate2 = thirdTemplate.isEmpty() ? "" : thirdTemplate + messages.get(position).tag;
                // The fourth entry is always the hint text followed by the tag.
                final String recall = activity.getString(R.string.hint_recall_message) + " " + messages.get(position).tag;

                PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.getMenu().add(0, 1, 1, firstTemplate2);
                popupMenu.getMenu().add(0, 2, 2, secondTemplate2);
                popupMenu.getMenu().add(0, 3, 3, thirdTemplate2);
                popupMenu.getMenu().add(0, 4, 4, recall);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case 1:
                                // Removing the hint text plus its space turns fallback entries
                                // into just the tag. With tag "T", a fallback "<hint> T" becomes
                                // "T". A real template is set unchanged unless it contains that
                                // text.
                                currentHolder.messageView.setText(firstTemplate2.replace(activity.getString(R.string.hint_recall_message) + " ", ""));
                                return true;
                            case 2:
                                currentHolder.messageView.setText(secondTemplate2.replace(activity.getString(R.string.hint_recall_message) + " ", ""));
                                return true;
                            case 3:
                                currentHolder.messageView.setText(thirdTemplate2.replace(activity.getString(R.string.hint_recall_message) + " ", ""));
                                return true;
                            case 4:
                                currentHolder.messageView.setText(recall.replace(activity.getString(R.string.hint_recall_message) + " ", ""));
                                return true;
                            default:
                                break;
                        }
                        // Unknown ids are still reported as handled.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });


        holder.messageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focuses the message field on touch down. Returning false leaves the event to the
                // view's normal handling, so the click that opens the popup still fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN) v.requestFocus();
                return false;
            }
        });

        holder.phoneSpinner.setOnItemSelectedListener(null);
        holder.phoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int mPosition, long id) {
                // Stores the chosen number as the item's body, the number SendButtonListener sends
                // to.
                messages.get(position).body = parent.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.methodSpinner.setOnItemSelectedListener(null);
        holder.methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int mPosition, long id) {
                // Stores the chosen method label as the item's date, which SendButtonListener
                // matches against message_methods.
                messages.get(position).date = parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        holder.sendButton.setOnClickListener(null);
        // A new listener is created on each bind so that it carries this row's current position
        // and holder.
        holder.sendButton.setOnClickListener(new SendButtonListener(this, position, holder));

        return rowView;
    }

    /**
     * Cached in the row's tag, so a recycled row skips findViewById and still holds its current
     * watcher for removal.
     */
    static class ViewHolder {
        public TextView patientNameView;
        public Spinner phoneSpinner;
        public Spinner methodSpinner;
        public ImageButton sendButton;
        public ImageButton openPatientButton;
        EditText messageView;
        private MessageTextWatcher textWatcher;

        public MessageTextWatcher getTextWatcher() {
            return textWatcher;
        }

        public void setTextWatcher(MessageTextWatcher textWatcher) {
            this.textWatcher = textWatcher;
        }

        public EditText getMessageView() {
            return messageView;
        }
    }


    /**
     * Copies every text change into the item at its fixed position. It must be removed when the
     * row is rebound, which detachTextWatcher does.
     */
    private class MessageTextWatcher implements TextWatcher {

        private final int position;

        MessageTextWatcher(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                messages.get(position).type = s.toString();
            }

        }
    }


}
