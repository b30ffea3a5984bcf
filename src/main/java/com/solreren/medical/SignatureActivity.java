/*
 * Shows a drawing pad for capturing a signature, with an editable disclaimer text below it. On
 * creation it applies the saved app language, then loads the user's record from the Firestore
 * users collection to fill the disclaimer and to remember the user id and terms that editTerms
 * later uses to write changes back. The menu's save action writes the drawn bitmap into a folder
 * under photos named after the pid extra, replacing earlier signature files, registers it with the
 * media scanner and closes. The clear action wipes the canvas.
 */
package com.solreren.medical;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import model.User;

import signatureview.SignatureView;

public class SignatureActivity extends AppCompatActivity {

    private SignatureView signatureView;
    private TextView disclaimerText;
    /**
     * Shared by the edit-terms dialog's key listener and its Done button. It becomes true after a
     * first Back press, so the next Back press closes the dialog. It lives on the activity, so a
     * later dialog starts fresh only because both closing paths reset it.
     */
    boolean exitPending = false;
    /**
     * Stays empty until the Firestore fetch in onCreate succeeds and yields a User. While it is
     * empty, the Done button in editTerms does not save and reports that no user was found.
     */
    String userId = "";
    /**
     * Last known disclaimer text. editTerms prefills its editor with it and updates it after each
     * save.
     */
    String terms = "";

    private String getStoredUserId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "");
    }

    private boolean isGuestMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("guest_mode", false);
    }


    /**
     * Opens a dialog that edits the disclaimer text and ignores touches outside it. It closes
     * through Done, which saves, or through two Back presses, which discard the edit.
     */
    public void editTerms(View arg) {

        LocalDatabase ldb = new LocalDatabase(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.edit_terms_dialog, null);
        alert.setView(dialogView);

        final EditText text = dialogView.findViewById(R.id.txt_edit_terms);
        final Button btnDone = dialogView.findViewById(R.id.btn_edit_terms_done);
        text.setText(terms);
        final AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Back must be pressed twice to close the dialog: the first key-down only shows a hint
        // toast and arms exitPending, and the second dismisses. Both branches consume Back by
        // returning true; any other key returns false.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                // if keycode is BACK and event is down
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK) {
                    // if exit is pending
                    if (SignatureActivity.this != null &&
                            exitPending) {
                        // exit
                        dialog.dismiss();
                        // Reset so that the next dialog again asks for two presses.
                        exitPending = false;
                        return true;
                    }
                }
                // if keycode is BACK and event is down
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK) {
                    // if exit is not pending
                    if (SignatureActivity.this != null &&
                            !exitPending) {
                        // set exit pending = true
                        Toast.makeText(SignatureActivity.this,
                                getString(R.string.press_again_to_close),
                                Toast.LENGTH_SHORT).show();
                        exitPending = true;
                        return true;
                    }
                }
                return false;
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                if (text != null && text.getText().toString() != null) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    // Saving needs the id from the Firestore fetch. No listener is attached to the
                    // update, so the local disclaimer, terms and the Saved toast change at once,
                    // before the remote write completes.
                    if (userId != null && !userId.equals("")) {
                        db.collection("users").document(userId).update("terms", text.getText().toString());
                        disclaimerText.setText(text.getText().toString());
                        terms = text.getText().toString();
                        message = SignatureActivity.this.getString(R.string.saved);
                    } else {
                        message = "No user found.";
                    }
                } else {
                    message = "Unknown error. Please try again.";
                }
                Toast.makeText(SignatureActivity.this, message, Toast.LENGTH_SHORT).show();
                // Cleared on every Done path so that a half-finished Back sequence does not carry
                // into the next dialog.
                exitPending = false;
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is switched on the activity's resources before setContentView, so the layout
        // and strings inflate in the chosen language. Auto keeps the system language.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // Load app language from settings
            final String appLanguage = sharedPref.getString("appLanguage", "Auto");
            if (!appLanguage.equals("Auto")) { // If language is set to "Auto" leave language as is
                Locale locale = new Locale(appLanguage);
                Resources resources = getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration config = resources.getConfiguration();
                config.locale = locale;
                Locale.setDefault(locale);
                config.setLayoutDirection(locale);
                resources.updateConfiguration(config, dm);
            }
        } catch (Exception err) {
            // A failure only shows a toast with the error, and the screen still loads in the
            // current language.
            Toast.makeText(SignatureActivity.this, getString(R.string.error_change_language) + err, Toast.LENGTH_LONG).show();
        }
        setContentView(R.layout.v);
        signatureView = findViewById(R.id.signature_view);
        disclaimerText = findViewById(R.id.disclaimer_text);
        int color = ContextCompat.getColor(SignatureActivity.this, android.R.color.black);
        signatureView.setPenColor(color);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            toolbar.setTitle(R.string.title_activity_signature);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Loads the user document keyed by the id stored in preferences. The callbacks run later,
        // so userId and terms stay empty until this fetch completes.
        db.collection("users").document(getStoredUserId()).get(com.google.firebase.firestore.Source.DEFAULT)
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // toObject gives null for a missing document, which leaves the disclaimer
                        // and the fields untouched.
                        if (documentSnapshot != null) {
                            User user = documentSnapshot.toObject(User.class);
                            if (user != null) {
                                disclaimerText.setText(user.terms);
                                userId = user.id;
                                terms = user.terms;
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // In guest mode the failure passes silently; otherwise the exception text
                        // is shown.
                        if (!isGuestMode()) Toast.makeText(SignatureActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.m, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Home finishes the activity, save writes the signature, clear wipes the drawing, and any
     * other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        switch (item.getItemId()) {
            case android.R.id.home:
                SignatureActivity.this.finish();
                return true;
            case R.id.action_save_signature: {
                StoragePrefs storagePrefs = new StoragePrefs(SignatureActivity.this);

                // The target folder is the configured storage root plus photos and the pid extra
                // from the launching intent, for example root/photos/42 when pid is 42.
                File dir = new File(storagePrefs.getStorageLocation() + "/photos/" + extras.get("pid"));

                if (!dir.isDirectory())
                    dir.mkdirs();
                File[] files = null;
                if (dir.exists()) {
                    // Delete previously saved signatures
                    files = dir.listFiles();
                    // Every file whose name contains sign is removed, so the file written next
                    // becomes the only signature in the folder.
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().contains("sign"))
                            files[i].getAbsoluteFile().delete();
                    }
                }
                File fileName = null;
                // The current time in milliseconds gives each save a new name.
                fileName = new File(dir, "sign" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fOut = null;
                Bitmap bitmap = signatureView.getSignatureBitmap();
                try {
                    fOut = new FileOutputStream(fileName);
                    // A null bitmap goes to the catch block; the file opened above is then removed,
                    // an error toast is shown and the activity stays open.
                    if (bitmap == null) {

                        throw new FileNotFoundException();
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fileName.delete();
                    Toast.makeText(SignatureActivity.this, "Unknown error. Please try again.", Toast.LENGTH_LONG).show();
                } finally {
                    // Runs after both the success and the error path. The stream is flushed and
                    // closed, and only when a bitmap existed does it report success, pass the file
                    // path to MediaScannerConnection so galleries index it, and finish. With a
                    // null bitmap the activity stays open after the error toast.
                    if (fOut != null) {
                        try {
                            fOut.flush();
                            fOut.close();
                            if (bitmap != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.photo_saved), Toast.LENGTH_SHORT).show();
                                ArrayList<String> paths = new ArrayList<>();
                                paths.add(fileName.getAbsolutePath());
                                MediaScannerConnection.scanFile(SignatureActivity.this, paths.toArray(new String[paths.size()]), null, null);

                                SignatureActivity.this.finish();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Leaves the switch so that the save item still counts as handled, even when the
            // activity stays open after a failure.
            break;
            case R.id.action_clear:
                signatureView.clearCanvas();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
