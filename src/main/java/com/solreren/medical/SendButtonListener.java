/*
 * Handles a tap on a row's send button: it reads the row's message item from the adapter's list by
 * position and passes the message text to the channel that the item's date field names. That label
 * is compared with the message_methods array: index 0 opens the SMS app, 1 an SmsDialogFragment, 2
 * and 3 WhatsApp and WhatsApp Business, and 4 Viber. Index 5 queries cached patient documents by
 * the item's sender name and leaves the reply to the two EmailLookup listeners. Phone channels
 * need at least one stored number and send to the item's body, the number chosen in the row. In a
 * "recalls" list a launch also sets the patient's smsStatus to "3", either here or in the listener
 * that finishes the launch.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

class SendButtonListener implements View.OnClickListener {
    final SendMessagesAdapter adapter;
    /**
     * Indexes adapter.messages and is fixed when getView binds the row. The holder supplies the
     * send button that every snackbar here is anchored to.
     */
    final int position;
    final SendMessagesAdapter.ViewHolder holder;


    SendButtonListener(SendMessagesAdapter adapter, int position, SendMessagesAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        // An empty or null message text stops every method with a hint toast, before any number or
        // app check runs.
        if (this.adapter.messages.get(position).type == null || this.adapter.messages.get(position).type.equals("")) {

            Toast.makeText(adapter.activity, adapter.activity.getString(R.string.hint_recall_message), Toast.LENGTH_LONG).show();

            return;
        }

        // The label is matched by value against the same string array that fills the method
        // spinner in getView, so a label stored from the spinner lines up with these indexes.
        if (this.adapter.messages.get(position).date.equals(this.adapter.activity.getResources().getStringArray(R.array.message_methods)[2])) {
            //WhatsApp

            if ((this.adapter.messages.get(position).recipient == null || this.adapter.messages.get(position).recipient.equals(""))
                    && (this.adapter.messages.get(position).subject == null || this.adapter.messages.get(position).subject.equals(""))) {
                //Telefonnummer fehlt
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.messages.get(position).sender + " " + this.adapter.activity.getString(R.string.not_found_phone), Snackbar.LENGTH_LONG);
                // The snackbar joins the patient name and a note, so clearing single-line lets the
                // text wrap instead of being cut. The same step repeats for every snackbar below.
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);
                mySnackbar.show();
                // Reached only when both stored numbers are null or empty. One of them is enough
                // to continue, although the number actually used is the item's body.
                return;
            }

            // The loop body runs once for this one-element list. getPackageInfo serves only as an
            // installed check, with its result discarded, and a missing package throws
            // NameNotFoundException straight into the first catch.
            String[] packages = {"com.whatsapp"};
            // Strips spaces, dashes, parentheses and dots. For example, "+49 (30) 123-45.6"
            // becomes "+4930123456", the digits click-to-chat takes.
            String number = this.adapter.messages.get(position).body.replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");

            try {
                for (String aPackage : packages) {

                    this.adapter.activity.getPackageManager().getPackageInfo(aPackage, PackageManager.GET_META_DATA);

                    // Builds a click-to-chat link with the message passed through Uri.encode, so
                    // spaces and ampersands in the text survive. setPackage below restricts the
                    // link to the WhatsApp app itself.
                    String Url = "http://api.whatsapp.com/send?phone=" + number + "&text=" + Uri.encode(this.adapter.messages.get(position).type);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Url));
                    intent.setPackage(aPackage);

                    // A number without a '+' anywhere, such as "030123456", first shows the info
                    // dialog and launches only from its OK button through WhatsAppConfirmListener.
                    // A number like "+4930123456" launches at once.
                    if (!number.contains("+")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
                        builder.setMessage(R.string.whatsapp_message_info).setCancelable(true).setPositiveButton(android.R.string.ok, new WhatsAppConfirmListener(this, intent));
                        builder.show();

                    } else {
                        // An ActivityNotFoundException thrown here lands in the same catch as a
                        // missing package, showing the not-installed message.
                        this.adapter.activity.startActivity(intent);
                        // The status is set as soon as WhatsApp opens, not when the message is
                        // actually sent.
                        if (this.adapter.listType.equals("recalls")) {
                            //Status in Firestore ändern
                            FirebaseFirestore.getInstance().collection("users/" + this.adapter.getUserId() + "/patients").document(this.adapter.messages.get(position).category).update("smsStatus", "3");
                        }
                    }

                    return;
                }
            } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.whatsapp_not_found), Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);

                mySnackbar.show();

            } catch (SecurityException e) {
                // Appends the exception's text after the permission note.
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.no_permission) + " : " + e, Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);

                mySnackbar.show();

            } catch (Exception e) {
                // Any other failure is reported only by its exception text.
                Toast.makeText(this.adapter.activity, e.toString(), Toast.LENGTH_LONG).show();
            }


        } else if (this.adapter.messages.get(position).date.equals(this.adapter.activity.getResources().getStringArray(R.array.message_methods)[3])) {
            //WhatsApp Business

            if ((this.adapter.messages.get(position).recipient == null || this.adapter.messages.get(position).recipient.equals(""))
                    && (this.adapter.messages.get(position).subject == null || this.adapter.messages.get(position).subject.equals(""))) {
                //Telefonnummer fehlt
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.messages.get(position).sender + " " + this.adapter.activity.getString(R.string.not_found_phone), Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);
                mySnackbar.show();
                return;
            }

            // Same flow as the WhatsApp branch, but with the business package,
            // WhatsAppBusinessConfirmListener and the business not-found message.
            String[] packages = {"com.whatsapp.w4b"};
            String number = this.adapter.messages.get(position).body.replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");

            try {
                for (String aPackage : packages) {

                    this.adapter.activity.getPackageManager().getPackageInfo(aPackage, PackageManager.GET_META_DATA);

                    String Url = "http://api.whatsapp.com/send?phone=" + number + "&text=" + Uri.encode(this.adapter.messages.get(position).type);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Url));
                    intent.setPackage(aPackage);

                    if (!number.contains("+")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
                        builder.setMessage(R.string.whatsapp_message_info).setCancelable(true).setPositiveButton(android.R.string.ok, new WhatsAppBusinessConfirmListener(this, intent));
                        builder.show();

                    } else {
                        this.adapter.activity.startActivity(intent);
                        if (this.adapter.listType.equals("recalls")) {
                            //Status in Firestore ändern
                            FirebaseFirestore.getInstance().collection("users/" + this.adapter.getUserId() + "/patients").document(this.adapter.messages.get(position).category).update("smsStatus", "3");
                        }
                    }

                    return;
                }
            } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                // Also reached when WhatsApp Business is not installed, because getPackageInfo
                // throws before any intent is built.
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.whatsapp_b_not_found), Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);

                mySnackbar.show();

            } catch (SecurityException e) {
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.no_permission) + " : " + e, Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);

                mySnackbar.show();

            } catch (Exception e) {
                Toast.makeText(this.adapter.activity, e.toString(), Toast.LENGTH_LONG).show();
            }


        }

        // This is a new if chain, not an else-if. The WhatsApp branches' error paths do not
        // return, so they also reach these checks.
        if (this.adapter.messages.get(position).date.equals(this.adapter.activity.getResources().getStringArray(R.array.message_methods)[4])) {
            //Viber

            if ((this.adapter.messages.get(position).recipient == null || this.adapter.messages.get(position).recipient.equals(""))
                    && (this.adapter.messages.get(position).subject == null || this.adapter.messages.get(position).subject.equals(""))) {
                //Telefonnummer fehlt
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.messages.get(position).sender + " " + this.adapter.activity.getString(R.string.not_found_phone), Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);
                mySnackbar.show();
                return;
            }

            try {

                String number2 = this.adapter.messages.get(position).body.replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");
                // The message text goes onto the clipboard before Viber is looked up, so it stays
                // there even when Viber turns out to be missing.
                ClipboardManager clipboard = (ClipboardManager) this.adapter.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", this.adapter.messages.get(position).type);
                clipboard.setPrimaryClip(clip);
                // The sms: data URI carries the stripped number into Viber's activity.
                Uri uri = Uri.parse("sms:" + number2);
                Uri uri2 = Uri.parse("sms_body:" + this.adapter.messages.get(position).type);
                Uri uri3 = Uri.parse("text:" + this.adapter.messages.get(position).type);
                // Throws NameNotFoundException when Viber is not installed, which jumps to the
                // not-found snackbar before any dialog appears.
                this.adapter.activity.getPackageManager().getPackageInfo("com.viber.voip", PackageManager.GET_META_DATA);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // Naming the activity class explicitly makes the intent resolve only to Viber.
                intent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");


                intent.putExtra(Intent.EXTRA_TEXT, this.adapter.messages.get(position).type);
                intent.setData(uri);

                // Unlike WhatsApp, the info dialog appears for every number. The launch and the
                // status update run later in ViberConfirmListener, outside this try.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
                builder.setMessage(R.string.viber_message_info).setCancelable(true).setPositiveButton(android.R.string.ok, new ViberConfirmListener(this, intent));
                builder.show();

            } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {

                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.viber_not_found), Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);
                mySnackbar.show();

            } catch (SecurityException e) {
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.no_permission) + " : " + e, Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);

                mySnackbar.show();

            } catch (Exception e) {
                Toast.makeText(this.adapter.activity, e.toString(), Toast.LENGTH_LONG).show();
            }
        } else if (this.adapter.messages.get(position).date.equals(this.adapter.activity.getResources().getStringArray(R.array.message_methods)[1])) {
            //SMSto
            if ((this.adapter.messages.get(position).recipient == null || this.adapter.messages.get(position).recipient.equals(""))
                    && (this.adapter.messages.get(position).subject == null || this.adapter.messages.get(position).subject.equals(""))) {
                //Telefonnummer fehlt
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.messages.get(position).sender + " " + this.adapter.activity.getString(R.string.not_found_phone), Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);
                mySnackbar.show();
                return;
            }

            // Finds a FragmentManager by casting the activity to each known host type in turn. A
            // wrong type throws ClassCastException, which moves on to the next cast. If none fits,
            // the last exception is toasted and no dialog is shown.
            FragmentManager fm;
            try {
                fm = ((MainActivity) this.adapter.activity).getSupportFragmentManager();
            } catch (Exception e) {
                try {
                    fm = ((Appointments60Activity) this.adapter.activity).getSupportFragmentManager();
                } catch (Exception e1) {
                    try {
                        fm = ((Appointments30Activity) this.adapter.activity).getSupportFragmentManager();
                    } catch (Exception e2) {
                        try {
                            fm = ((Appointments20Activity) this.adapter.activity).getSupportFragmentManager();
                        } catch (Exception e3) {
                            try {
                                fm = ((PatientFolderActivity) this.adapter.activity).getSupportFragmentManager();
                            } catch (Exception e4) {
                                try {
                                    fm = ((AppointmentsListActivity) this.adapter.activity).getSupportFragmentManager();
                                } catch (Exception e5) {
                                    Toast.makeText(this.adapter.activity, e5.toString(), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            SmsDialogFragment smsDialogFragment = new SmsDialogFragment();

            // The dialog receives the item's body, unstripped, as "recipient" and the message text
            // as "message".
            Bundle bundle = new Bundle();
            bundle.putString("recipient", this.adapter.messages.get(position).body);
            bundle.putString("message", this.adapter.messages.get(position).type);
            smsDialogFragment.setArguments(bundle);
            smsDialogFragment.show(fm, "dialog");

            // The status is set when the dialog opens, before anything is sent.
            if (this.adapter.listType.equals("recalls")) {
                //Status in Firestore ändern
                FirebaseFirestore.getInstance().collection("users/" + this.adapter.getUserId() + "/patients").document(this.adapter.messages.get(position).category).update("smsStatus", "3");
            }

        } else if (this.adapter.messages.get(position).date.equals(this.adapter.activity.getResources().getStringArray(R.array.message_methods)[0])) {
            //SMS
            if ((this.adapter.messages.get(position).recipient == null || this.adapter.messages.get(position).recipient.equals(""))
                    && (this.adapter.messages.get(position).subject == null || this.adapter.messages.get(position).subject.equals(""))) {
                //Telefonnummer fehlt
                Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.messages.get(position).sender + " " + this.adapter.activity.getString(R.string.not_found_phone), Snackbar.LENGTH_LONG);
                TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                mainTextView.setSingleLine(false);
                mySnackbar.show();
                return;
            }

            try {

                try {
                    // Unlike the app channels, the smsto: number is the raw body with no
                    // characters stripped. The text travels in the sms_body extra.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + this.adapter.messages.get(position).body));
                    intent.putExtra("sms_body", this.adapter.messages.get(position).type);
                    this.adapter.activity.startActivity(intent);


                    // Reached only if startActivity did not throw. A missing SMS app therefore
                    // skips both the status update and the please-wait snackbar.
                    if (this.adapter.listType.equals("recalls")) {
                        //Status in Firestore ändern
                        FirebaseFirestore.getInstance().collection("users/" + this.adapter.getUserId() + "/patients").document(this.adapter.messages.get(position).category).update("smsStatus", "3");
                    }

                    Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.start_sms_app) + " " + this.adapter.activity.getString(R.string.please_wait), Snackbar.LENGTH_LONG);
                    TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                    mainTextView.setSingleLine(false);
                    mySnackbar.show();

                } catch (ActivityNotFoundException exception) {
                    Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.sms_application_not_found), Snackbar.LENGTH_LONG);
                    TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                    mainTextView.setSingleLine(false);
                    mySnackbar.show();
                } catch (SecurityException e) {
                    Snackbar mySnackbar = Snackbar.make(holder.sendButton, this.adapter.activity.getString(R.string.no_permission) + " : " + e, Snackbar.LENGTH_LONG);
                    TextView mainTextView = (TextView) (mySnackbar.getView().findViewById(R.id.snackbar_text));
                    mainTextView.setSingleLine(false);

                    mySnackbar.show();

                }


            } catch (Exception e) {
                // Catches anything the two inner catches do not, such as a runtime exception while
                // building or starting the intent.
                Toast.makeText(this.adapter.activity, e.toString(), Toast.LENGTH_LONG).show();
            }


        } else if (this.adapter.messages.get(position).date.equals(this.adapter.activity.getResources().getStringArray(R.array.message_methods)[5])) {
            //E-Mail


            FirebaseFirestore.getInstance().collection("users/" + this.adapter.getUserId() + "/patients").whereEqualTo("name", this.adapter.messages.get(position).sender).get(Source.CACHE)
                    .addOnSuccessListener(new EmailLookupSuccessListener(this)).addOnFailureListener(new EmailLookupFailureListener(this));

        }
    }
}
