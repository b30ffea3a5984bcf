/*
 * Runs the home screen after sign-in. onCreate sets up the toolbar and a navigation drawer whose
 * header shows the clinic info and logo. It then resolves the picture storage folder and starts
 * the permission, subscription, demo-cache and SMS-recall work. Data comes from the signed-in
 * user's Firestore document under users/<stored id>, read through the shared mode field, which
 * switches to cache-only reads for the demo account. The storage location held in StoragePrefs
 * must be resolved before the demo photo seeding and the drawer logo build file paths from it;
 * button handlers and menu items then open the other activities and dialogs.
 */
package com.solreren.medical;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Patient;
import model.User;

/**
 * The androidx Keep annotation stops code shrinking from removing or renaming this class; the
 * layout's onClick handlers (logout, addPatient, patients, appointments and the rest) are looked
 * up by name.
 */
@Keep
public class MainActivity extends AppCompatActivity {

    /**
     * Context for toasts raised from asynchronous callbacks, such as the drawer logo loader and
     * the clinic info save; onResume points it back at this activity.
     */
    public Context thiscontext = this;
    /**
     * Holds the folder under which photos/<patient id> and photos/logo are built. It is created in
     * onCreate before any path is read, emptied by the exit confirmation and reloaded from
     * storage_option.sys while empty.
     */
    public StoragePrefs globalVariable;
    private ListView mDrawerList;
    /**
     * Drawer container; the drawer list is closed against it in updateClinicLogo, and it receives
     * the toggle as its drawer listener.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Created in onCreate and used by onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected, so all three rely on onCreate having run first.
     */
    ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set from the activity title in onCreate and written back to the action bar each time the
     * drawer opens or closes.
     */
    private CharSequence mDrawerTitle;
    /**
     * Last title passed to the overridden setTitle, which also pushes it to the action bar.
     */
    private CharSequence mTitle;
    /**
     * Header text view; it is filled with the user's clinic info when the drawer opens, cleared
     * when it closes, and updated directly after an edit is saved.
     */
    TextView drawerClinicInfoText;
    /**
     * Its drawable is cast to AnimationDrawable in several places, so the layout must give this
     * button an animation drawable or those casts throw ClassCastException.
     */
    ImageButton smsReminderButton;
    /**
     * Same precondition as the recall button: its drawable must be an AnimationDrawable, which
     * onResume starts when an update is flagged.
     */
    ImageButton searchForUpdatesButton;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only this code
     * and hands any other to the superclass.
     */
    final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 12345;
    /**
     * Shared by every clinic info dialog this activity opens. It is cleared by the second back
     * press and whenever a new dialog opens.
     */
    boolean isBackPressed = false;

    /**
     * Firestore read source for the user document in the drawer, smsReminder and updateClinicInfo.
     * DEFAULT reads the server and falls back to the local cache; onCreate switches it to CACHE
     * for the demo account, so that account reads only cached data.
     */
    Source mode = Source.DEFAULT;

    //<editor-fold defaultstate="collapsed" desc="Get user email">
    private String getStoredUserEmail() {
        // Reads the signed-in email from default shared preferences; when the key was never
        // written the empty-string fallback means callers get a non-null value that never matches
        // the demo email.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString("useremail", "");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Get user id">
    private String getStoredUserId() {
        // The stored user id keys every users/<id> document and sub-collection path built in this
        // activity.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString("userid", "");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Create the demo cache on first run">
    private void firstRun() {
        // Demo data seeding runs only for the demo account, and only while the "firstrundemo" flag
        // is still true.
        if (getStoredUserEmail().equals("demo@vendor.example")) {
            // The flag defaults to true and is set to false only by the success listener of the
            // procedures read further down; if that read fails, the whole seeding runs again on
            // the next launch.
            boolean firstrun = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstrundemo", true);
            if (firstrun) {
                final FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
                // Reads the demo user's patients so the sample patients can be matched by name and
                // given photos.
                Task<QuerySnapshot> querySnapshotTask = firebaseFirestore.collection("users/" + getStoredUserId() + "/patients").get();
                querySnapshotTask.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // Each patient document is mapped to the Patient model, and the name and
                        // id fields drive the file paths below.
                        if (queryDocumentSnapshots != null) {
                            for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                Patient p = document.toObject(Patient.class);
                                // The first sample patient gets a photo only when its photos/<id>
                                // folder does not exist yet, so an existing folder is never
                                // overwritten.
                                if (p.name.contains("Rapunzel")) {
                                    File storageFolderphotos = new File(globalVariable.getStorageLocation() + "/photos/" + p.id);
                                    File imageFile = new File(storageFolderphotos, "profile.jpg");
                                    if (!storageFolderphotos.exists()) {
                                        try {
                                            // The bundled drawable is decoded and written into the
                                            // new folder as profile.jpg; the mkdirs and
                                            // createNewFile results are ignored, and any I/O
                                            // failure ends this patient's seeding in the empty
                                            // catch.
                                            Bitmap rapunzel = BitmapFactory.decodeResource(getResources(), R.drawable.rapunzel);
                                            if (storageFolderphotos.mkdirs()) {
                                            }
                                            if (imageFile.createNewFile()) {
                                            }
                                            OutputStream fOut = new FileOutputStream(imageFile);
                                            // The image data is PNG-encoded even though the file
                                            // is named profile.jpg; it is decoded back below by
                                            // content, not by extension.
                                            rapunzel.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                            fOut.flush();
                                            fOut.close();
                                            Resources r = getResources();
                                            // Display density turns the 116 dp thumbnail size into
                                            // pixels; a zero density is replaced by 1 after a
                                            // toast so the size never becomes zero.
                                            float f = r.getDisplayMetrics().density;
                                            if (f == 0) {
                                                Toast.makeText(MainActivity.this, "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
                                                f = 1;
                                            }
                                            // Worked example: at density 2.0 the thumbnail side is
                                            // 116 * 2.0 = 232 px; at 2.75 it is 319 px; at 1.5 it
                                            // is 174 px, after Math.round.
                                            float px = 116 * f;
                                            final BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 1 decodes the file at full resolution;
                                            // the thumbnail step below does all the downscaling.
                                            options.inSampleSize = 1;
                                            options.inPurgeable = true;
                                            Bitmap b2 = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                                            // extractThumbnail center-crops and scales the photo
                                            // to a square of px by px.
                                            Bitmap img2thumb = ThumbnailUtils.extractThumbnail(b2, Math.round(px), Math.round(px));
                                            //get image file without extension
                                            String filename = imageFile.getName().replaceFirst("[.][^.]+$", "");
                                            File thumbfile = new File(storageFolderphotos, filename + ".thumb");
                                            // Any old thumbnail is deleted before a new one is
                                            // created, so the file written below holds only the
                                            // new JPEG bytes.
                                            if (thumbfile.exists()) thumbfile.delete();
                                            if (thumbfile.createNewFile()) {
                                            }
                                            // The thumbnail is JPEG-encoded in memory at quality
                                            // 100 and then written to the .thumb file in one call.
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            img2thumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            byte[] thebytes = stream.toByteArray();
                                            FileOutputStream outstream = new FileOutputStream(thumbfile);
                                            outstream.write(thebytes);
                                            outstream.close();

                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                // The second sample patient is handled by the same steps with its
                                // own drawable. This is a separate if, not an else: a name
                                // containing both markers enters both blocks, but the second finds
                                // the folder created by the first and skips.
                                if (p.name.contains("Shrek")) {
                                    File storageFolderphotos = new File(globalVariable.getStorageLocation() + "/photos/" + p.id);
                                    File imageFile = new File(storageFolderphotos, "profile.jpg");
                                    if (!storageFolderphotos.exists()) {
                                        try {
                                            Bitmap shrek = BitmapFactory.decodeResource(getResources(), R.drawable.shrek);
                                            if (storageFolderphotos.mkdirs()) {
                                            }
                                            if (imageFile.createNewFile()) {
                                            }
                                            OutputStream fOut = new FileOutputStream(imageFile);
                                            shrek.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                            fOut.flush();
                                            fOut.close();
                                            Resources r = getResources();
                                            float f = r.getDisplayMetrics().density;
                                            if (f == 0) {
                                                Toast.makeText(MainActivity.this, "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
                                                f = 1;
                                            }
                                            float px = 116 * f;
                                            final BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            options.inPurgeable = true;
                                            Bitmap b2 = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                                            Bitmap img2thumb = ThumbnailUtils.extractThumbnail(b2, Math.round(px), Math.round(px));
                                            //get image file without extension
                                            String filename = imageFile.getName().replaceFirst("[.][^.]+$", "");
                                            File thumbfile = new File(storageFolderphotos, filename + ".thumb");
                                            if (thumbfile.exists()) thumbfile.delete();
                                            if (thumbfile.createNewFile()) {
                                            }
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            img2thumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            byte[] thebytes = stream.toByteArray();
                                            FileOutputStream outstream = new FileOutputStream(thumbfile);
                                            outstream.write(thebytes);
                                            outstream.close();

                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                // Any failure of the patients read is shown as a long toast with the exception
                // text; no seeding happens for that run.
                querySnapshotTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                });

                // These reads are started without listeners and their results are not used here. A
                // completed read is kept in Firestore's local cache, which the demo account's
                // cache-only reads then find.
                firebaseFirestore.collection("users/" + getStoredUserId() + "/progresspayments").get();
                firebaseFirestore.collection("users/" + getStoredUserId() + "/conditions").get();
                firebaseFirestore.collection("users/" + getStoredUserId() + "/drugs").get();
                firebaseFirestore.collection("users/" + getStoredUserId() + "/expenses").get();
                firebaseFirestore.collection("users/" + getStoredUserId() + "/healthplans").get();
                // The task variable is reused for the procedures read, whose success alone marks
                // the first run as done, whatever happened to the other reads.
                querySnapshotTask = firebaseFirestore.collection("users/" + getStoredUserId() + "/procedures").get();
                querySnapshotTask.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = sp.edit();
                        // apply writes the flag asynchronously, so a later firstRun in the same
                        // process already sees false through the in-memory preferences.
                        editor.putBoolean("firstrundemo", false);
                        editor.apply();
                    }
                });
                querySnapshotTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Check if the user has purchased a subscription">
    private boolean checkSubscription(final boolean notifyoff) {
        // The demo account always counts as subscribed and never reaches the preference check or
        // the dialog.
        String demouser = "demo@vendor.example";
        if (!getStoredUserEmail().equals(demouser)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            boolean subscribed=false;
            try {
                // Reads the "subscribed" preference, defaulting to false; true returns at once.
                subscribed = sp.getBoolean("subscribed", false);
                if (subscribed) {
                    return true;
                } else {
                    // With notifyoff true (from onCreate) a lapsed subscription shows a dialog;
                    // with false (from addPatient) the method just returns false.
                    if (notifyoff) {
                        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        dialogBuilder.setMessage(getString(R.string.you_have_cacnceled_subscription))
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        })
                                .setNegativeButton(R.string.change_subscription,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The change-subscription button opens Subscription,
                                                // marked as coming from MainActivity and with empty
                                                // email and password extras.
                                                Intent i1 = new Intent(MainActivity.this, Subscription.class);
                                                i1.putExtra("sourceActivity", "MainActivity");
                                                i1.putExtra("email", "");
                                                i1.putExtra("password", "");
                                                startActivity(i1);
                                            }
                                        });
                        dialogBuilder.show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            // Reached when the subscription flag is false or reading it threw, so callers such as
            // addPatient stop.
            return false;
        }
        return true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Logout user">
    public void logout(View v) {
        try {
            // Signs out through Firebase Auth and then finishes this activity whether or not
            // sign-out threw.
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        finish();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Add a patient">
    public void addPatient(View v) {
        // Opening the patient folder for a new patient is gated on the subscription check, which
        // stays silent here; patients() has no such check.
        if(!checkSubscription(false)) return;
        Intent intent = new Intent(this, PatientFolderActivity.class);
        startActivity(intent);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Check the permissions">
    public void checkPermissions(boolean notice) {
        // Builds two lists: permissionsList gets every permission not yet granted, and
        // permissionsNeeded gets a label for each one that is missing and for which addPermission
        // reports that no rationale should be shown. Only the count of labels is used, to choose a
        // branch.
        List<String> permissionsNeeded = new ArrayList<>();

        List<String> permissionsList = new ArrayList<>();
        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add(getString(R.string.permission_camera)+"\n");
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            permissionsNeeded.add(getString(R.string.permission_read_contacts)+"\n");
        // Write contacts, get accounts, read phone state and write storage are requested when
        // missing but never add a label.
        addPermission(permissionsList, Manifest.permission.WRITE_CONTACTS);
        if (!addPermission(permissionsList, Manifest.permission.READ_CALENDAR))
            permissionsNeeded.add(getString(R.string.permission_read_calendar)+"\n");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_CALENDAR))
            permissionsNeeded.add(getString(R.string.permission_write_calendar)+"\n");
        addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS);
        addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);
        if (!addPermission(permissionsList, Manifest.permission.CALL_PHONE))
            permissionsNeeded.add(getString(R.string.permission_call_phone)+"\n");
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add(getString(R.string.permission_read_external)+"\n");
        addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both branches request the same missing permissions; they differ only in the accepted
        // toast. Example: CAMERA missing and rationale true gives no label, so with notice true
        // the accepted toast shows and the request still follows.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return;
            }

            if (notice) Toast.makeText(this, getString(R.string.permissions_accepted), Toast.LENGTH_SHORT).show();
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
        else{
            // Nothing is missing: with notice true (from the menu item) the accepted toast
            // confirms it; from onCreate nothing is shown.
            if(permissionsNeeded.size()==0 && notice) Toast.makeText(this, getString(R.string.permissions_accepted), Toast.LENGTH_SHORT).show();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Check if the permissions are accepted">
    public boolean addPermission(List<String> permissionsList, String permission) {
        // Returns true when the permission is already granted. Otherwise it adds the permission to
        // the list and returns the platform's rationale answer.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            return shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Permissions callback">
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
            {
                // Every permission starts as granted so that those not in this result count as
                // granted; the loop then overwrites the ones the user answered.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all requested permissions
                perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                // Worked example: if only CAMERA was requested and refused, its entry becomes
                // PERMISSION_DENIED and the check below shows the denied toast. An interrupted
                // request returns empty arrays, so all defaults remain and the accepted toast
                // shows.
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CALENDAR, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_CALENDAR, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i=0; i<permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // All ten entries must equal PERMISSION_GRANTED for the accepted toast; any single
                // denial gives the denied toast.
                if (perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    Toast.makeText(MainActivity.this, getString(R.string.permissions_accepted), Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Permission Denied
                    Toast.makeText(MainActivity.this, getString(R.string.permissions_denied), Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;
            default:
                // Results for other request codes are passed to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Check if network is available">
    public boolean isNetworkAvailable() {
        // Returns whether the active network reports connected; a null active network gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A missing active network yields false, which makes searchForUpdates show the
            // no-internet toast.
            return ni != null && ni.isConnected();

        } catch (Exception e) {
        }
        // assume a connection when it cannot be checked
        return true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Check for updates">
    public void searchForUpdates() {
        // The update check runs only when a network is reported; otherwise the user gets the
        // no-internet toast and nothing is started.
        if (isNetworkAvailable()) {
            // Builds the update checker with this activity and true, sets its title, button text,
            // timeout of 10 and the version file address, then runs it with execute.
            updater.UpdateChecker ut = new updater.UpdateChecker(this, true);
            ut.setTitle(getString(R.string.action_update));
            ut.setButtonText(getString(R.string.update_now));
            ut.setTimeout(10);
            ut.setUrl("https://www.vendor.example/version.txt");
            ut.execute();
        } else {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
        }
    }
    //</editor-fold>

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // No request codes are handled here; results go straight to the superclass.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    //<editor-fold defaultstate="collapsed" desc="Patients button listener">
    public void patients(View v) {
        // Opens the patient list with no subscription check.
        Intent intent = new Intent(this, PatientsActivity.class);
        startActivity(intent);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Appointments button listener">
    public void appointments(View v) {

        // The "appointmentsActivity" preference chooses among four appointment screens by class
        // name.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String appointmentsActivity = "Appointments60Activity";

        // Default intent; a stored value matching none of the four names below leaves this
        // Appointments60Activity intent in place.
        Intent intent = new Intent(this, Appointments60Activity.class);
        try {
            // A read error, such as a non-string value under the key, falls back to the 60 screen
            // after a toast.
            appointmentsActivity = sp.getString("appointmentsActivity", "Appointments60Activity");
        } catch (Exception e) {
            appointmentsActivity = "Appointments60Activity";
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        if(appointmentsActivity.equals("Appointments60Activity"))
            intent = new Intent(this, Appointments60Activity.class);
        else if(appointmentsActivity.equals("Appointments20Activity"))
            intent = new Intent(this, Appointments20Activity.class);
        else if(appointmentsActivity.equals("Appointments30Activity"))
            intent = new Intent(this, Appointments30Activity.class);
        else if(appointmentsActivity.equals("AppointmentsListActivity"))
            intent = new Intent(this, AppointmentsListActivity.class);
        // Exactly one of the screens is started, whichever branch matched.
        startActivity(intent);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Drawers toggle">
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the drawer indicator with the drawer's restored open or closed state once creation
        // has finished.
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Drawers configuration changes">
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Create MainActivity">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creation order matters here: the layout and toolbar must exist before the drawer toggle
        // is built, and globalVariable and the storage path must be set before firstRun and the
        // drawer logo loader read them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        smsReminderButton = findViewById(R.id.sms_reminder_button);
        searchForUpdatesButton = findViewById(R.id.searchForUpdatesButton);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        // After setSupportActionBar the toolbar serves as the action bar used by setTitle and the
        // drawer callbacks.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            toolbar.setTitle(R.string.app_name);
            toolbar.setSubtitle(R.string.subtitle_activity_main);
        }

        // The read mode is chosen before any Firestore read in this activity, so the demo account
        // never reads the server through mode.
        if (getStoredUserEmail().equals("demo@vendor.example"))
            mode = Source.CACHE;

        // Get App Global Variables
        globalVariable = new StoragePrefs(this);

        // Android 6.0 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermissions(false);

        // Check if user is subscribed
        checkSubscription(true);
        new SubscriptionManager(this);

        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        // The header is added as the first list row, so the drawer items sit at positions 1 to 5
        // in the click handler.
        View header = getLayoutInflater().inflate(R.layout.drawer_header, null, false);
        mDrawerList.addHeaderView(header);

        drawerClinicInfoText = (TextView) header.findViewById(R.id.drawer_clinic_info);
        final ImageView drawerLogo = (ImageView) header.findViewById(R.id.drawer_logo_image);

        // Add items for drawer menu
        IntStringPair[] dmi = new IntStringPair[5];
        // The order of these five entries must match the click handler's cases 1 to 5. For
        // example, entry 0, the business card, appears at position 1 and calls shareClinicInfo.
        dmi[0] = new IntStringPair(R.drawable.business_card, getResources().getString(R.string.business_card));
        dmi[1] = new IntStringPair(R.drawable.icon_email, getResources().getString(R.string.feedback));
        dmi[2] = new IntStringPair(R.drawable.icon_website, getResources().getString(R.string.faq));
        dmi[3] = new IntStringPair(R.drawable.icon_fb, "Facebook page");
        dmi[4] = new IntStringPair(R.drawable.icon_youtube, "YouTube channel");

        // Drawer menu adapter
        DrawerItemAdapter adapter = new DrawerItemAdapter(this, R.layout.drawer_list_view_row, dmi);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header and matches no case, so tapping it does nothing.
                switch (position) {
                    case 1://business card (header is position 0)
                        shareClinicInfo(null);
                        break;
                    case 2://feedback & support
                        FragmentManager fm1 = getSupportFragmentManager();
                        FeedbackDialog fd1 = new FeedbackDialog();
                        fd1.show(fm1, "dialog");
                        break;
                    case 3://faq
                        // Opens the page with the system's ACTION_VIEW handler, usually a browser;
                        // cases 4 and 5 work the same way.
                        Intent myIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/app.html#faq"));
                        startActivity(myIntent1);
                        break;
                    case 4://fb page
                        Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example-page"));
                        startActivity(fbIntent);
                        break;
                    case 5://youtube channel
                        Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
                        startActivity(youtubeIntent);
                        break;
                }
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Both titles start as the activity title.
        mTitle = mDrawerTitle = getTitle();
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.app_name, R.string.app_name) {

            // loads the clinic info and logo into the drawer header
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // The action bar keeps the drawer title while open; the list is brought to the
                // front and a layout pass requested so it draws above the content.
                getSupportActionBar().setTitle(mDrawerTitle);
                mDrawerList.bringToFront();
                mDrawerLayout.requestLayout();
                Task<DocumentSnapshot> userDocumentSnapshotTask = FirebaseFirestore.getInstance().collection("users")
                        .document(getStoredUserId())
                        .get(mode);

                userDocumentSnapshotTask.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot userDocumentSnapshot) {
                        // Missing or unreadable user documents leave the header as it was.
                        if (userDocumentSnapshot != null && userDocumentSnapshot.exists()) {
                            User user = userDocumentSnapshot.toObject(User.class);
                            String infoprint = user.infoprint;
                            // Null or empty clinic info leaves the header text untouched, which
                            // after onDrawerClosed means it stays cleared.
                            if (infoprint != null && !infoprint.equals("")) {
                                drawerClinicInfoText.setText(infoprint);
                            }
                            Bitmap btm = null;
                            try {
                                // mkdirs makes sure the logo folder exists before listing. Only
                                // the first file listed is used, and listFiles gives no fixed
                                // order.
                                File storageImagesDir = new File(globalVariable.getStorageLocation() + "/photos/logo");
                                storageImagesDir.mkdirs();
                                File[] files = storageImagesDir.listFiles();
                                int count = files.length;
                                if (count > 0) {
                                    File file = files[0].getAbsoluteFile();
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // A bounds-only decode reads the logo's size without loading
                                    // pixels.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                    int scalewidth = options.outWidth;
                                    int scaleheight = options.outHeight;
                                    // Worked example: a 1200 x 800 logo is skipped and the header
                                    // keeps its current image; a 1024 x 1024 logo is decoded in
                                    // full.
                                    if (scalewidth > 1024 || scaleheight > 1024)
                                        btm = null;
                                    else
                                        btm = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
                                    if (btm != null) drawerLogo.setImageBitmap(btm);
                                }
                            } catch (OutOfMemoryError OOM) {
                                // Decoding a large image can still run out of memory, so that
                                // error is caught and reported with a toast.
                                Toast.makeText(thiscontext, "Logo image is too large!" + OOM.toString(), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(thiscontext, e.toString(), Toast.LENGTH_LONG).show();
                            }
                            // Rebuilds the options menu after the header is filled;
                            // onPrepareOptionsMenu leaves it unchanged.
                            invalidateOptionsMenu();
                        }
                    }
                });
                userDocumentSnapshotTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed read of the user document shows the error text and leaves the
                        // header unchanged.
                        Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Clearing on close means the header never shows stale text while the next read is
                // still pending.
                drawerClinicInfoText.setText(null);
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        // Shows the hamburger indicator and lets the toggle follow drawer slides.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Enables the home button that onOptionsItemSelected forwards to the toggle to open or
        // close the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Resolves the storage location when StoragePrefs has none. A saved storage_option.sys is
        // read back; otherwise the app's external Pictures folder is used and saved to that file.
        if (globalVariable.getStorageLocation() == null || globalVariable.getStorageLocation().equals("")) {
            File file1 = getBaseContext().getFileStreamPath("storage_option.sys");
            boolean fexists = file1.exists();
            if (fexists) {
                readStorageLocationFromFile();
            } else {
                // getExternalFilesDir gives an app-specific folder on external storage that needs
                // no storage permission.
                globalVariable.setStorageLocation(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                try {
                    FileOutputStream outputStream = openFileOutput("storage_option.sys", Context.MODE_PRIVATE);
                    //write the string to the file
                    outputStream.write(globalVariable.getStorageLocation().getBytes());
                    outputStream.close();
                } catch (Exception e) {
                    Toast.makeText(this, "code:1 " + e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // firstRun has to come after the storage path is resolved above, because its picture paths
        // are built from getStorageLocation.
        firstRun();

        // Startup also passes through onResume, which calls smsReminder(false) again, so the
        // automatic recall check runs twice when the activity is created.
        smsReminder(false);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Listen for pressing back">
    @Override
    public void onBackPressed() {
        // Back never leaves directly: it asks for confirmation, and only the Yes button finishes.
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        dialogBuilder.setMessage(R.string.exit_confirmation)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Emptying the location makes the checks in onCreate and onResume
                                // reload it from storage_option.sys next time.
                                globalVariable.setStorageLocation("");
                                String demouser = "demo@vendor.example";
                                // The demo account is also signed out on exit.
                                if (getStoredUserEmail().equals(demouser)) {
                                    FirebaseAuth.getInstance().signOut();
                                    finish();
                                }
                                finish();
                            }
                        });
        // Dismissing the dialog or pressing No keeps the activity open.
        dialogBuilder.show();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Create app menu">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // true tells the system to display the inflated menu.
        return true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Prepare options menu">
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is shown as inflated, with no items hidden or changed.
        return true;
    }
    //</editor-fold>

    @Override
    public void setTitle(CharSequence title) {
        // Records the title and pushes it to the support action bar, which onCreate set from the
        // toolbar.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    //<editor-fold defaultstate="collapsed" desc="Main menu actions">
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // Clicks on the drawer indicator are handled by the toggle and go no further.
            return true;
        }
        // Handle action buttons
        switch (item.getItemId()) {
            case R.id.main_action_change_password:
                // The demo account cannot change its password; it gets the demo toast instead.
                if (!getStoredUserEmail().equals("demo@vendor.example")) {
                    FragmentManager fm2 = getSupportFragmentManager();
                    ChangePasswordDialog fd2 = new ChangePasswordDialog();

                    fd2.show(fm2, "dialog");
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.demo), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.main_action_google_account:

                // Each dialog here is a new fragment shown under the tag "dialog".
                FragmentManager fm = getSupportFragmentManager();
                AccountPickerDialog editNameDialogFragment = new AccountPickerDialog();
                editNameDialogFragment.show(fm, "dialog");
                return true;
            case R.id.main_action_google_calendars:
                // Create an instance of the dialog fragment and show it
                FragmentManager fm3 = getSupportFragmentManager();
                CalendarPickerDialogFragment editNameDialogFragment1 = new CalendarPickerDialogFragment();
                editNameDialogFragment1.show(fm3, "dialog");
                return true;
            case R.id.main_action_practice_book:
                Intent intent = new Intent(this, PracticeBookActivity.class);
                startActivity(intent);
                return true;
            case R.id.main_action_conditions:
                Intent intent1 = new Intent(this, ConditionsActivity.class);
                startActivity(intent1);
                return true;
            case R.id.main_action_currency:
                FragmentManager fm1 = getSupportFragmentManager();
                SelectCurrencyDialog fd1 = new SelectCurrencyDialog();
                fd1.show(fm1, "dialog");
                return true;
            case R.id.main_action_drugs:
                Intent intent2 = new Intent(this, DrugsActivity.class);
                startActivity(intent2);
                return true;
            case R.id.main_action_healthplan:
                Intent intent3 = new Intent(this, HealthplanListActivity.class);
                startActivity(intent3);
                return true;
            case R.id.main_action_procedures:
                Intent intent4 = new Intent(this, ProcedureHostActivity.class);
                startActivity(intent4);
                return true;

            case R.id.main_action_subscription:
                // The demo account cannot open the subscription screen; others get the same extras
                // as the dialog in checkSubscription.
                if (!getStoredUserEmail().equals("demo@vendor.example")) {
                    Intent intent5 = new Intent(this, Subscription.class);
                    intent5.putExtra("sourceActivity", "MainActivity");
                    intent5.putExtra("email", "");
                    intent5.putExtra("password", "");
                    startActivity(intent5);
                } else
                    Toast.makeText(this, getString(R.string.demo), Toast.LENGTH_LONG).show();
                return true;

            case R.id.main_action_support:
                FragmentManager fm2 = getSupportFragmentManager();
                FeedbackDialog fd2 = new FeedbackDialog();
                fd2.show(fm2, "dialog");
                return true;
            case R.id.main_action_permissions:
                // Runtime permissions exist only from Android 6.0; on older versions the toast
                // appends "6.0" to the not-supported message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // true lets checkPermissions confirm with a toast when the accepted branch is
                    // reached.
                    checkPermissions(true);
                } else {
                    Toast.makeText(this, getString(R.string.not_supported_android) + "6.0", Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.main_action_about:
                FragmentManager fmc = getSupportFragmentManager();
                AboutDialog aboutDialog = new AboutDialog();
                aboutDialog.show(fmc, "dialog");
                return true;
            case R.id.main_action_message:
                FragmentManager fmc3 = getSupportFragmentManager();
                MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
                messageDialogFragment.show(fmc3, "dialog");
                return true;
            default:
                // Unhandled items go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Main activity menus listener">
    public void update_click(View view) {
        // Stops the pulse that onResume starts when an update is flagged, then runs the update
        // check.
        AnimationDrawable searchForUpdates = (AnimationDrawable) searchForUpdatesButton.getDrawable();
        searchForUpdates.stop();
        searchForUpdates();
    }

    public void sms_reminder_click(View v) {
        // Stops the recall pulse started by onMessageCount, then offers two fixed choices with
        // item ids 1 and 2.
        AnimationDrawable recall_anim = (AnimationDrawable) smsReminderButton.getDrawable();
        recall_anim.stop();

        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenu().add(Menu.NONE, 1, 1, getString(R.string.send_recall_sms));
        popupMenu.getMenu().add(Menu.NONE, 2, 2, getString(R.string.action_recalls));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent;
                switch (item.getItemId()) {
                    case 1:
                        // true marks this run as started by the user, unlike the automatic runs
                        // from onCreate and onResume.
                        smsReminder(true);
                        break;
                    case 2:
                        // Opens the recalls list.
                        intent = new Intent(MainActivity.this, RecallsActivity.class);
                        startActivity(intent);
                        break;
                }
                // Any choice is consumed, including ids not listed.
                return true;
            }
        });

        popupMenu.show();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Restore saved state">
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the superclass state is restored; drawer titles and header text are rebuilt by
        // onCreate and the drawer callbacks.
        super.onRestoreInstanceState(savedInstanceState);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Save current state">
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing extra is saved beyond the superclass state.
        super.onSaveInstanceState(savedInstanceState);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Resume MainActivity">
    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared context back at this activity before any callback uses it.
        thiscontext = this;
        // Unlike onCreate, resuming only reloads a saved location and never creates a default, so
        // without the file the location stays empty.
        if (globalVariable.getStorageLocation() == null || globalVariable.getStorageLocation().equals("")) {
            File file1 = getBaseContext().getFileStreamPath("storage_option.sys");
            boolean fexists = file1.exists();
            if (fexists) {
                readStorageLocationFromFile();
            }
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(thiscontext);
        // Both animations are stopped first. Only the update animation is restarted here, and only
        // when the "isUpdateAvailable" preference is true. The recall animation is restarted by
        // the reminder's onMessageCount callback.
        AnimationDrawable searchForUpdates = (AnimationDrawable) searchForUpdatesButton.getDrawable();
        AnimationDrawable recall_anim = (AnimationDrawable) smsReminderButton.getDrawable();
        searchForUpdates.stop();
        recall_anim.stop();
        try {
            // A read error on the flag leaves the update animation stopped.
            if (sp.getBoolean("isUpdateAvailable", false))
                searchForUpdates.start();
        } catch (Exception e) {
        }
        // Every resume rechecks recalls automatically; the recall animation is started again only
        // if the reminder reports a count.
        smsReminder(false);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Read storage option from file">
    public void readStorageLocationFromFile() {
        // Reads the whole path file in 1024-byte chunks, appending each chunk decoded with the
        // default charset.
        try {
            FileInputStream inputStream = openFileInput("storage_option.sys");
            StringBuffer stringBuffer = new StringBuffer("");
            byte[] buffer = new byte[1024];
            int length;
            try {
                while ((length = inputStream.read(buffer)) != -1) {
                    stringBuffer.append(new String(buffer, 0, length));
                }
            } finally {
                // The finally block closes the stream even when a read throws.
                inputStream.close();
            }
            // A saved path that still exists is used as is.
            File storage_path_file = new File(stringBuffer.toString());
            if (storage_path_file.exists()) {
                globalVariable.setStorageLocation(stringBuffer.toString());
            } else {
                // Otherwise the app's external Pictures folder replaces it, the file is rewritten
                // and a dialog tells the user the new location.
                globalVariable.setStorageLocation(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                try {
                    FileOutputStream outputStream = openFileOutput("storage_option.sys", Context.MODE_PRIVATE);
                    //write the string to the file
                    outputStream.write(globalVariable.getStorageLocation().getBytes());
                    outputStream.close();
                } catch (Exception e) {
                    Toast.makeText(this, "code:13 " + e.toString(), Toast.LENGTH_SHORT).show();
                }
                // This dialog uses the androidx AlertDialog builder without the theme the other
                // dialogs pass.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(getString(R.string.storage_location_changed) + "\n"
                        + globalVariable.getStorageLocation());
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog alert = dialogBuilder.create();
                alert.show();
            }
        } catch (Exception e) {
            // Any failure opening or reading the file shows a toast with code 14 and leaves the
            // location as it was.
            Toast.makeText(this, "code:14 " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    //</editor-fold>

    @Override
    public void onDestroy() {
        // The demo session ends whenever this activity is destroyed, not only on the exit
        // confirmation.
        super.onDestroy();
        String demouser = "demo@vendor.example";
        if (getStoredUserEmail().equals(demouser)) {
            FirebaseAuth.getInstance().signOut();
        }
    }

    // Loads the SMS message of the user and starts the SMS reminder
    public void smsReminder(final boolean manual) {
        // Reads the user document in the current mode; SmsReminder reads the SMS text from it
        // itself. The callbacks drive the recall button animation: onMessageCount starts it, and
        // onError, onDone and onEmpty stop it.
        Task<DocumentSnapshot> userDocumentSnapshotTask = FirebaseFirestore.getInstance().collection("users")
                .document(getStoredUserId())
                .get(mode);
        // With no user document the reminder is never created and the animation stays as onResume
        // left it, stopped.
        userDocumentSnapshotTask.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot userDocumentSnapshot) {
                if (userDocumentSnapshot != null && userDocumentSnapshot.exists()) {
                    // SmsReminder gets this activity and the manual flag; its callbacks drive the
                    // recall button animation and user messages.
                    SmsReminder smsr = new SmsReminder(MainActivity.this, manual, new SmsReminder.Callback() {
                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                            // On error the animation stops and a dialog that only the OK button
                            // can close shows the exception text.
                            AnimationDrawable recall_anim = (AnimationDrawable) smsReminderButton.getDrawable();
                            recall_anim.stop();
                            try {
                                android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                                dialogBuilder.setCancelable(false).setMessage(e.toString())
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                });
                                dialogBuilder.show();
                            } catch (Exception ignored1) {
                            }
                        }

                        @Override
                        public void onDone() {
                            // The try block means a failed cast or a missing drawable cannot throw
                            // out of the callback.
                            try {
                                AnimationDrawable recall_anim = (AnimationDrawable) smsReminderButton.getDrawable();
                                recall_anim.stop();
                            } catch (Exception e) {}
                        }

                        @Override
                        public void onMessageCount(int count) {
                            // Any reported count starts the pulse; the number itself is not shown
                            // here.
                            AnimationDrawable recall_anim = (AnimationDrawable) smsReminderButton.getDrawable();
                            recall_anim.start();
                        }

                        @Override
                        public void onEmpty() { // no recalls - notify
                            // The no-recalls dialog can be dismissed with back or an outside tap,
                            // and the pulse is stopped.
                            android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                            dialogBuilder.setMessage(getString(R.string.no_sms_recalls)).setCancelable(true);
                            dialogBuilder.show();
                            try {
                                AnimationDrawable recall_anim = (AnimationDrawable) smsReminderButton.getDrawable();
                                recall_anim.stop();
                            } catch (Exception e) {}
                        }
                    });
                    // Only a started reminder calls back.
                    smsr.start();
                }
            }
        });
        // A failed user document read shows a toast, and no reminder runs.
        userDocumentSnapshotTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    //<editor-fold defaultstate="collapsed" desc="Share clinic info">
    public void shareClinicInfo(View view) {
        // Always reads from the local cache, whatever mode is. If the user document has never been
        // cached, the task fails and the failure listener shows the error.
        Task<DocumentSnapshot> userDocumentSnapshotTask = FirebaseFirestore.getInstance().collection("users")
                .document(getStoredUserId())
                .get(Source.CACHE);
        userDocumentSnapshotTask.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot userDocumentSnapshot) {
                if (userDocumentSnapshot != null && userDocumentSnapshot.exists()) {
                    String infoprint = null;
                    // infoprint may be null, and it is passed to the business card dialog as
                    // "doctorInfoPrint" either way.
                    infoprint = userDocumentSnapshot.toObject(User.class).infoprint;
                    FragmentManager fm = getSupportFragmentManager();
                    BusinessCardDialog clinicInfoDialogFragment = new BusinessCardDialog();
                    Bundle arguments = new Bundle();
                    arguments.putString("doctorInfoPrint", infoprint);
                    clinicInfoDialogFragment.setArguments(arguments);
                    clinicInfoDialogFragment.show(fm, "dialog");
                }
            }
        });
        userDocumentSnapshotTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Update clinic logo photo">
    public void updateClinicLogo(View view) {
        // Shows the logo dialog and then closes the drawer.
        FragmentManager fm = getSupportFragmentManager();
        ChangeLogoDialogFragment editNameDialogFragment = new ChangeLogoDialogFragment();
        editNameDialogFragment.show(fm, "dialog");

        mDrawerLayout.closeDrawer(mDrawerList);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Update clinic info">
    public void updateClinicInfo(View view) {

        // Reads the user document in the current mode, then builds an editing dialog around its
        // clinic info.
        Task<DocumentSnapshot> userDocumentSnapshotTask = FirebaseFirestore.getInstance().collection("users")
                .document(getStoredUserId())
                .get(mode);
        userDocumentSnapshotTask.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot userDocumentSnapshot) {
                if (userDocumentSnapshot != null && userDocumentSnapshot.exists()) {
                    User user = userDocumentSnapshot.toObject(User.class);
                    String infoprint = user.infoprint;
                    // The update below targets users/<user.id> from the document, not the stored
                    // preference id.
                    final String userId = user.id;

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.edit_clinicinfo_dialog, null);
                    dialogBuilder.setView(dialogView);

                    final EditText clinicInfo = (EditText) dialogView.findViewById(R.id.txt_edit_clinicinfo);
                    final Button btn_edit_clinicinfo_done = (Button) dialogView.findViewById(R.id.btn_edit_clinicinfo_done);
                    clinicInfo.setText(infoprint);
                    // Touches outside do not close the dialog; only the done button or the double
                    // back press below do.
                    final AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    // The flag is reset before showing, so a half-finished back sequence from an
                    // earlier dialog does not carry over.
                    isBackPressed = false;
                    alertDialog.show();

                    // back closes the dialog only when pressed twice
                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Worked example: the first back press shows the press-again toast,
                            // sets the flag and consumes the key; the second dismisses the dialog
                            // and clears the flag. Key-up events and other keys return false.
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == event.KEYCODE_BACK) {//keycode=4 back
                                if (isBackPressed) {
                                    alertDialog.dismiss();
                                    isBackPressed = false;
                                    return true;
                                }
                            }
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == event.KEYCODE_BACK) {//keycode=4 back
                                if (!isBackPressed) {
                                    Toast toast = Toast.makeText(MainActivity.this, getString(R.string.press_again_to_close), Toast.LENGTH_SHORT);
                                    toast.show();
                                    isBackPressed = true;
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    btn_edit_clinicinfo_done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The demo account cannot save; the dialog stays open after the demo
                            // toast.
                            if (!getStoredUserEmail().equals("demo@vendor.example")) {
                                Toast toast;
                                if (clinicInfo != null && clinicInfo.getText().toString() != null) {
                                    FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

                                    // The update is not awaited, so the drawer text and the
                                    // updated toast appear right away, before the write's outcome
                                    // is known.
                                    firebaseFirestore
                                            .collection("users")
                                            .document(userId)
                                            .update("infoprint", clinicInfo.getText().toString());

                                    drawerClinicInfoText.setText(clinicInfo.getText().toString());
                                    toast = Toast.makeText(thiscontext, getString(R.string.updated), Toast.LENGTH_SHORT);
                                } else
                                    toast = Toast.makeText(MainActivity.this, "Unknown error. Please try again.", Toast.LENGTH_SHORT);
                                toast.show();
                                // Closing the dialog here ends editing; the next edit reads the
                                // document again.
                                alertDialog.dismiss();
                            } else
                                Toast.makeText(MainActivity.this, getString(R.string.demo), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        userDocumentSnapshotTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed read shows the error, and no edit dialog opens.
                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }
    //</editor-fold>
}
