/*
 * Shows and edits the general details of one patient inside PatientFolderActivity, whose public
 * fields hold the patient record for the whole folder screen. onCreateView copies those activity
 * fields into the views, loads the stored photo and signature, and only then attaches listeners
 * that write every later edit straight back to the activity. Around the form it launches other
 * activities for a contact import, a camera photo, speech input, a signature screen, calls and
 * messages, and onActivityResult routes the returned results by request code. Photos, thumbnails
 * and signatures live in one folder per patient, built as the StoragePrefs location plus
 * "/photos/" plus the activity's patientId. Firestore queries on the signed-in user's patients
 * collection supply the referral dialog and the referral suggestions.
 */
package com.solreren.medical;

import static com.google.android.material.snackbar.Snackbar.LENGTH_LONG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import model.Patient;

/**
 * Most views are held in static fields, so every run of onCreateView replaces them for all code
 * that reads them, and they stay null until the first view is built. An empty or null patientId
 * marks a patient that has not been saved yet, and every feature that needs the patient's folder
 * or id refuses to run in that state.
 */
public class PatientGeneralFragment extends Fragment {
  /**
   * Passed to both Firestore reads in this class; with Source.DEFAULT Firestore asks the server
   * first and falls back to its local cache when the server cannot be reached.
   */
  Source firestoreSource = Source.DEFAULT;
  RadioGroup genderGroup;
  RadioGroup statusGroup;
  public StoragePrefs photoStorage;
  /**
   * The static field references are assigned in onCreateView and then read by the listeners,
   * dialogs and onActivityResult, rather than each of those looking the view up again.
   */
  static EditText pidField;
  static EditText nameField;
  static EditText phone1Field;
  static EditText phone2Field;
  static EditText emailField;
  static EditText addressField;
  static EditText cityField;
  static EditText insuranceCompanyField;
  static EditText insuranceNumberField;
  static EditText patientCodeField;
  static EditText medicalAlertsField;
  static EditText occupationField;
  static EditText commentsField;
  static EditText birthdayField;
  /**
   * Shows the square profile thumbnail built by loadProfilePicture; tapping it starts the camera
   * flow.
   */
  static ImageView photoView;
  static ImageView signatureView;
  static TextView ageView;
  static EditText registrationDateField;
  static EditText postcodeField;
  /**
   * Holds the name of the referring person; its text is copied into the activity's referred field
   * and its suggestion list is refilled from Firestore on touch.
   */
  static AutoCompleteTextView referralSearchField;
  static RadioButton maleRadio;
  static RadioButton femaleRadio;
  static RadioButton otherGenderRadio;
  static RadioButton singleRadio;
  static RadioButton marriedRadio;
  /**
   * Not static; its background switches between the activated and deactivated drawables depending
   * on whether medicalAlertsField holds any text.
   */
  ToggleButton medicalAlertToggle;
  /**
   * The three request codes (this one, REQUEST_PHOTO and speechRequestCode) must stay distinct,
   * because onActivityResult tells the returned results apart only by comparing these numbers.
   */
  static int REQUEST_CONTACT = 4;
  static int REQUEST_PHOTO = 5;
  /**
   * Set in onAttach and read by getUserId and isGuestMode, which run later inside Firestore
   * callbacks.
   */
  Context context;
  /**
   * Request code for the speech recognizer; its result is appended to the comments field in
   * onActivityResult.
   */
  private final int speechRequestCode = 1001;
  /**
   * Formats stored millisecond dates into the birthday and registration fields and computes the
   * years shown in the age view.
   */
  DateFormatter dateFormatter = new DateFormatter();
  /**
   * Asks the package manager for every activity that answers ACTION_IMAGE_CAPTURE; the photo click
   * handler does nothing beyond its animation when this returns false.
   */
  protected boolean hasCameraApp () {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    PackageManager packageManager = getActivity().getPackageManager();
    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
    // An empty list means no installed app can take the picture, so the result is false; one or
    // more matches gives true.
    boolean isIntentSafe = activities.size() > 0;
    return isIntentSafe;
  }
  /**
   * Returns true only when the storage state string equals MEDIA_MOUNTED, compared ignoring case;
   * a read-only or missing volume reports another state and gives false.
   */
  public boolean isExternalStorageWritable () {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
      return true;
    }
    return false;
  }
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
  /**
   * Decodes the given image at reduced resolution, centre-crops it to a square of 116 dp converted
   * to pixels, and writes it as a JPEG named after the image with a ".thumb" extension in the
   * patient's folder. Example: after the camera writes profile.jpg on a screen of density 2.0, a
   * 232 by 232 pixel image is written to profile.thumb. Nothing is returned; every failure ends in
   * a short toast.
   */
  private void saveThumbnail (File file) {
    try {
      Bitmap bitmap;
      float thumbnailDp = 116; // dp
      // Density converts dp to pixels: 116 dp at density 1.5 gives Math.round(174.0), which is 174
      // pixels per side.
      float scale = getActivity().getResources().getDisplayMetrics().density;
      // A density of zero would ask for a zero-pixel thumbnail, so the code warns and falls back
      // to 1, which makes the thumbnail 116 pixels per side.
      if (scale == 0) {
        Toast.makeText(getActivity(), "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
        scale = 1;
      }
      // The folder of this patient's photos
      PatientFolderActivity activity = (PatientFolderActivity) getActivity();
      // The same folder layout is rebuilt in loadProfilePicture, loadSignature, the camera click
      // handler, onActivityResult and the signature viewer; changing it here alone would split one
      // patient's files across two folders.
      File folder = new File(photoStorage.getStorageLocation() + "/photos/" + activity.patientId);
      /*
       * Create a Bitmap that will be saved as thumbnail.
       */
      // Get the bitmap of the file
      BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
      // A sample size of 4 keeps one pixel in four along each side, so a 4000 by 3000 photo
      // decodes as 1000 by 750 and needs a sixteenth of the memory of the full image.
      bmfOptions.inSampleSize = 4;
      bmfOptions.inPurgeable = true;
      // decodeFile reads the image path given by the caller, which for the camera flow is the
      // patient's profile.jpg.
      bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmfOptions);
      // Extract a thumbnail
      bitmap = ThumbnailUtils.extractThumbnail(bitmap, Math.round(thumbnailDp * scale), Math.round(thumbnailDp * scale));
      // The regular expression below removes only the last dot and what follows it: "pic12.jpg"
      // becomes "pic12", "a.b.jpg" becomes "a.b", and a name without a dot is kept whole.
      String fileName = file.getName();
      // Remove extension
      fileName = fileName.replaceFirst("[.][^.]+$", "");
      // Create a new file for the thumbnail
      File thumbFile = new File(folder, fileName + ".thumb");
      // Delete file if exists
      if (thumbFile.exists()) {
        // Removing the earlier thumbnail first lets createNewFile start an empty file for the new
        // bytes.
        thumbFile.delete();
      }
      // Create the file
      thumbFile.createNewFile();
      // Convert bitmap to byte array and save it to file
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The whole JPEG is compressed into memory at quality 100 and then written to the file in a
      // single call.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
      byte[] byteBitmap = bos.toByteArray();
      FileOutputStream fos = new FileOutputStream(thumbFile);
      // The finally block closes the stream even when the write throws; the exception then reaches
      // the outer catch and becomes a toast.
      try {
        fos.write(byteBitmap);
      } finally {
        fos.close();
      }
    } catch (OutOfMemoryError oome){
      Toast.makeText(getActivity(), "Image too large! Error: " + oome, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      Toast.makeText(getActivity(), "Error while creating thumbnail. Error: " + e, Toast.LENGTH_SHORT).show();
    }
  }
  /**
   * Shows profile.jpg from the patient's folder as a 116 dp square in photoView and does nothing
   * when that file is absent. It first decodes at half resolution and, only when that runs out of
   * memory, tries again at quarter resolution.
   */
  public void loadProfilePicture () {
    float thumbnailDp = 116; // dp
    // Density is read once here and shared by both decoding attempts below, so both produce the
    // same thumbnail size.
    float scale = getActivity().getResources().getDisplayMetrics().density;
    if (scale == 0) {
      Toast.makeText(getActivity(), "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
      scale = 1;
    }
    // Photos of this patient are in this directory
    PatientFolderActivity activity = (PatientFolderActivity) getActivity();
    // Same folder layout as saveThumbnail; the displayed image is profile.jpg itself, not the
    // .thumb file written there.
    File folder = new File(photoStorage.getStorageLocation() + "/photos/" + activity.patientId);
    File profileFile = new File(folder,"profile.jpg");
    // With no profile.jpg the view keeps whatever image the layout or an earlier call gave it.
    if (profileFile.exists()) {
      try {
        // Create the bitmap of the thumbnail
        Bitmap bitmap;
        BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
        // A sample size of 2 halves each side: a 4000 by 3000 photo decodes as 2000 by 1500, a
        // quarter of the full pixel count.
        bmfOptions.inSampleSize = 2;
        bmfOptions.inPurgeable = true;
        bitmap = BitmapFactory.decodeFile(profileFile.getPath(), bmfOptions);
        // Extract a thumbnail
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, Math.round(thumbnailDp * scale), Math.round(thumbnailDp * scale));
        // The view gets the centre-cropped square, so only the middle of a wide or tall photo is
        // visible.
        photoView.setImageBitmap(bitmap);
      } catch (OutOfMemoryError e) {
        // Second attempt after running out of memory: a sample size of 4 needs a sixteenth of the
        // full-size pixels instead of a quarter.
        try {
          Bitmap bitmap;
          // Create the bitmap of the thumbnail
          BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
          bmfOptions.inSampleSize = 4;
          bmfOptions.inPurgeable = true;
          bitmap = BitmapFactory.decodeFile(profileFile.getPath(), bmfOptions);
          // Extract a thumbnail
          bitmap = ThumbnailUtils.extractThumbnail(bitmap, Math.round(thumbnailDp * scale), Math.round(thumbnailDp * scale));
          photoView.setImageBitmap(bitmap);
        } catch (OutOfMemoryError e2) {
          // When even the smaller decode fails, only this toast appears and photoView keeps its
          // previous image.
          Toast.makeText(getActivity(), "Profile picture is too large! " + e2, Toast.LENGTH_LONG).show();
        } catch (Exception e2) {
          Toast.makeText(getActivity(), "Error loading profile picture. " + e2, Toast.LENGTH_SHORT).show();
        }
      }
      catch (Exception e) {
        // Any other exception from the first attempt ends here with a toast; the smaller retry is
        // tried only after an out-of-memory error.
        Toast.makeText(getActivity(), "Error loading profile picture. " + e, Toast.LENGTH_SHORT).show();
      }
    }
  }
  /**
   * Finds the patient's signature by scanning the folder for a file whose name contains "sign" but
   * not "thumb", decodes it at full size and puts it into signatureView. The view is left
   * untouched when the folder or such a file is missing. It builds its own StoragePrefs instead of
   * using photoStorage, so it works even when called before onCreate has set that field.
   */
  public void loadSignature() {
    float scale = getActivity().getResources().getDisplayMetrics().density;
    if (scale == 0) {
      Toast.makeText(getActivity(), "Error: Screen density is zero.", Toast.LENGTH_SHORT).show();
    }
    // A fresh StoragePrefs reads the same storage location setting that photoStorage reads.
    StoragePrefs prefs = new StoragePrefs(getActivity());
    // Photos of this patient are in this directory
    PatientFolderActivity activity = (PatientFolderActivity) getActivity();
    // Same folder layout as the photo code, so the signature is expected to sit beside
    // profile.jpg.
    File folder = new File(prefs.getStorageLocation() + "/photos/" + activity.patientId);
    File file = null;
    // Without the folder the file stays null and the method ends without touching signatureView.
    if (folder.exists()) {
      // listFiles gives no guaranteed order, and the loop keeps overwriting the match, so when
      // several names match the one listed last is used.
      File[] files = folder.listFiles();
      for (int i = 0; i < files.length; i++) {
        // Example: "signature.png" matches, while "signature.thumb" and "profile.jpg" do not.
        if (files[i].getName().contains("sign") && !files[i].getName().contains("thumb")) {
          file = files[i].getAbsoluteFile();
        }
      }
    }
    // No matching file means no change to signatureView.
    if (file != null) {
      try {
        // Decoded without a sample size, so the bitmap has the full pixel size of the stored
        // signature; decodeFile returns null for a file it cannot decode, and the view then shows
        // no image.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

        //load the bitmap into the ImageView!
        signatureView.setImageBitmap(bitmap);
      } catch (Exception e) {
        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
      }
    }
  }
  /**
   * Handles results from the contact picker, the camera and the speech recognizer. The first three
   * branches form one if-else chain: a picked contact fills the form, a taken photo builds a
   * thumbnail and reloads the picture, and any other cancelled result shows a toast. The speech
   * check is a separate if, so it is tested after that chain has run.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only a successful pick is read; a cancelled pick falls through to the cancelled branch
    // below.
    if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
      // The result can arrive while the fragment has no view or activity, and every step below
      // needs both.
      if (getView() != null && getActivity() != null) {
        // Get field where user will add the name
        TextView fieldName = getView().findViewById(R.id.txt_patient_name);
        // Get field where user will add phone 1
        TextView fieldPhone1 = getView().findViewById(R.id.txt_phone1);
        // Get field where user will add phone 2
        TextView fieldPhone2 = getView().findViewById(R.id.txt_phone2);
        // Get field where user will add e-mail address
        TextView fieldEmail = getView().findViewById(R.id.txt_email_address);
        // Get field where user will add address
        TextView fieldAddress = getView().findViewById(R.id.txt_address);
        //Clear all fields
        fieldName.setText("");
        // Fields are emptied before the import so no earlier details stay beside the new ones, and
        // the phone loop below depends on phone 1 starting empty to place the first number there.
        fieldPhone1.setText("");
        fieldPhone2.setText("");
        fieldEmail.setText("");
        fieldAddress.setText("");
        // The id of the selected contact
        Uri contactId = intent.getData();
        // Holds whichever cursor is open at the moment, so the finally block below closes the
        // right one.
        Cursor cursor = null;
        // The picker returns the chosen contact's URI in the intent data; it is queried only for
        // the display name.
        try {
          // We only need the display name of the selected contact
          String[] nameProjection =
                  { ContactsContract.Contacts.DISPLAY_NAME};
          // Query the name
          cursor = getActivity().getContentResolver().query(contactId, nameProjection, null, null, null);
          // Must iterate through all the fields
          if (cursor != null) {
            // An empty cursor leaves every field cleared and nothing is imported.
            if (cursor.moveToFirst()) {
              // Only the first row is read; the name is both written to the form and used as the
              // key for the second query.
              String name = cursor
                      .getString(cursor
                              .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
              // Set the name to the field
              fieldName.setText(name);
              // DISPLAY_NAME, the phone number column and MIMETYPE are enough to tell each detail
              // row's kind and read its value.
              String[] fieldsProjection = new String[] {
                      ContactsContract.Data.DISPLAY_NAME,
                      ContactsContract.CommonDataKinds.Phone.NUMBER,
                      ContactsContract.Data.MIMETYPE
              };
              // Query the other contact details of the person selected
              cursor.close();
              // The first cursor is closed just above, before this assignment, so only one cursor
              // is open at a time. Data rows are matched by a display name equal to the picked
              // name, one row per stored detail, with the name passed as a selection argument
              // rather than pasted into the SQL.
              cursor = getActivity().getContentResolver().query(
                      ContactsContract.Data.CONTENT_URI,
                      fieldsProjection,
                      ContactsContract.Data.DISPLAY_NAME
                              + " = ?",
                      new String[] { name }, null);
              // Iterate all the fields of the selected person
              if (cursor != null && cursor.moveToFirst()) {
                // MIMETYPE tells whether a row holds a phone number, an e-mail address, a postal
                // address or something else.
                int mimeTypeIdx = cursor
                        .getColumnIndex(ContactsContract.Data.MIMETYPE);
                // Phone.NUMBER is the generic DATA1 column, which also holds the address for
                // e-mail rows and the formatted address for postal rows, so this one index serves
                // all three kinds.
                int dataIdx = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Walks every detail row: the last e-mail row and the last postal row win, the
                // first phone row fills phone 1 because it is still empty, and each later phone
                // row overwrites phone 2. Example: three numbers A, B and C give phone 1 A and
                // phone 2 C.
                do {
                  // Rows of other kinds, such as names or photos, match none of the checks below
                  // and are skipped.
                  String mimeType = cursor.getString(mimeTypeIdx);
                  // Get the e-mail
                  if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                          .equalsIgnoreCase(mimeType)) {
                    // Every e-mail row overwrites the field, so with two addresses the second one
                    // is shown.
                    String email = cursor.getString(dataIdx);
                    fieldEmail.setText(email);
                  }
                  // Get first phone
                  if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                          .equalsIgnoreCase(mimeType) && fieldPhone1.getText().toString().equals("")) {
                    // The number is formatted for display by the platform before it is placed in
                    // the field.
                    String mobile = PhoneNumberUtils.formatNumber(cursor.getString(dataIdx));
                    fieldPhone1.setText(mobile);
                  }
                  // Get second phone
                  else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                          .equalsIgnoreCase(mimeType) && !fieldPhone1.getText().toString().equals("")) {
                    // Reached only for phone rows after phone 1 already has text, so the first
                    // number is never replaced here.
                    String mobile = PhoneNumberUtils.formatNumber(cursor.getString(dataIdx));
                    fieldPhone2.setText(mobile);
                  }
                  // Get the address
                  if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                          .equalsIgnoreCase(mimeType)) {
                    // For postal rows the same DATA1 column holds the formatted address, which
                    // goes into the field as one text.
                    String address = cursor.getString(dataIdx);
                    fieldAddress.setText(address);
                  }

                } while (cursor.moveToNext());
              }
            }
          }
        } catch (Exception e) {
          // Any failure while reading the contact is shown with its exception text; fields already
          // filled before the failure keep their new values.
          Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), e.toString(), LENGTH_LONG);
          TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
          tv.setSingleLine(false);
          snackbar.show();
        }
        finally {
          // Closes the second cursor when it was opened, or the first one when the code stopped
          // before reopening.
          if (cursor != null) {
            cursor.close();
          }
        }
      }
      else Toast.makeText(getActivity(), "Error: GetActivity() = null", Toast.LENGTH_LONG).show();
    } else if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
      // The camera has already written the picture to profile.jpg through the output URI set in
      // the click handler, so the intent itself is not read here.
      Snackbar snackbar;
      // Photo file created successfully
      // Create the folder for this patient if it doesn't exist
      PatientFolderActivity activity = (PatientFolderActivity) getActivity();
      // Same folder the click handler created before launching the camera.
      File folder = new File(photoStorage.getStorageLocation() + "/photos/" + activity.patientId);
      // Creating the folder again only matters if it disappeared while the camera was open.
      if (!folder.isDirectory()) {
        folder.mkdirs();
      }
      // The camera's output file always has this name; older photos were renamed to pic plus a
      // time value before the camera started.
      File file = new File(folder,"profile.jpg");
      // The thumbnail is written first and the view reloaded second; both read the same
      // profile.jpg from disk.
      saveThumbnail(file);
      // Replaces the picture shown in photoView with the new photo at once.
      loadProfilePicture();
      // Show a message that the photo has been saved
      snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.photo_saved), LENGTH_LONG);
      // Turning off single-line mode lets a long message wrap instead of being cut off; every
      // snackbar in this class does the same.
      TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
      tv.setSingleLine(false);
      snackbar.show();
    }
    else if (resultCode == Activity.RESULT_CANCELED) {
      // Reached for any cancelled result that the branches above did not handle, including a
      // cancelled photo or speech request.
      Toast.makeText(getActivity(), R.string.operation_canceled, Toast.LENGTH_SHORT).show();
    }
    // A separate if, so a speech result is handled even though the chain above has already run;
    // the null check covers a result delivered without an intent.
    if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK && intent != null) {
      // The recognizer lists its guesses with the most likely first, and only that first entry is
      // used.
      ArrayList<String> result = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      // The spoken text is appended after one space to the trimmed current comments, and the next
      // line trims again. Example: "knee pain" plus "since Monday" gives "knee pain since Monday";
      // an empty field first gives " since Monday", which the second call trims to "since Monday".
      commentsField.setText(commentsField.getText().toString().trim() + " " + result.get(0));
      // Each setText also runs the comments watcher, so the activity's generalComments follows
      // both steps.
      commentsField.setText(commentsField.getText().toString().trim());
    }
  }
  /**
   * Reads the "userid" value from the default shared preferences, using the context stored in
   * onAttach; the result forms the Firestore path users/<id>/patients.
   */
  private String getUserId () {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The second argument is the value returned when no "userid" has been stored.
    String userid = preferences.getString("userid", "");
    return userid;
  }
  /**
   * Reads the "guest_mode" flag, false when unset; it is used only to hide Firestore failure
   * toasts.
   */
  private boolean isGuestMode () {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    boolean guest_mode = preferences.getBoolean("guest_mode", false);
    return guest_mode;
  }
  /**
   * Reuses the icd_picker layout as a plain text editor prefilled with the current alerts; Done
   * copies the text back into medicalAlertsField and updates the toggle's look.
   */
  private void showMedicalAlertDialog () {
    // Prepare the medical alerts dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Inflate and set the layout for the search dialog
    View searchViewer = getActivity().getLayoutInflater().inflate(R.layout.icd_picker, null);
    // Declared final so the Done listener below can read its text.
    final AutoCompleteTextView icdSearch = searchViewer.findViewById(R.id.icd_auto_search);
    TextView title = searchViewer.findViewById(R.id.icd_title);
    Button clearBtn = searchViewer.findViewById(R.id.button_icd_clear);
    Button doneBtn = searchViewer.findViewById(R.id.icd_done);
    // The layout's texts are replaced with the medical alert hint and title so the shared layout
    // reads as an alerts editor.
    icdSearch.setHint(R.string.hint_medical_alerts);
    // No suggestions list
    icdSearch.setAdapter(null);
    // The editor starts with the current alerts and, with no adapter set above it, shows no
    // dropdown of suggestions.
    icdSearch.setText(medicalAlertsField.getText().toString());
    icdSearch.setWidth(50);
    title.setText(R.string.medical_alerts);
    // The clear button is hidden; the alerts are cleared by deleting the text and pressing Done.
    clearBtn.setVisibility(View.GONE);
    builder.setView(searchViewer);
    // show returns the created dialog, which the Done listener needs in order to dismiss it.
    final AlertDialog icd = builder.show();
    // A touch outside no longer closes the dialog, so Done is the way to apply changes; the back
    // key can still close it without copying anything.
    icd.setCanceledOnTouchOutside(false);
    // The Done handler is attached after the dialog is shown; it is the only place that writes the
    // editor's text back.
    doneBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // This setText also runs the medical alerts watcher, which sets the background and stores
        // the text in the activity; the lines below add or remove the flashing animation.
        medicalAlertsField.setText(icdSearch.getText().toString());
        // Any non-empty text counts as an active alert, even a single space.
        if (!medicalAlertsField.getText().toString().equals("")) {
          medicalAlertToggle.setBackgroundResource(R.drawable.medical_alert_activated);
          Animation startAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flash1);
          medicalAlertToggle.startAnimation(startAnimation);
        }
        else {
          // Empty alerts give the deactivated background, and clearAnimation stops any flashing
          // started earlier.
          medicalAlertToggle.setBackgroundResource(R.drawable.medical_alert_deactivated);
          medicalAlertToggle.clearAnimation();
        }
        // Close the dialog
        icd.dismiss();
      }
    });
  }
  /**
   * Keeps the attaching context for the preference helpers, which may run after getActivity has
   * become null.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }
  /**
   * Turns on the options menu and creates photoStorage, which the photo methods need before
   * onCreateView calls loadProfilePicture.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class step runs first so the fragment is fully created before the code below uses
    // getActivity.
    super.onCreate(savedInstanceState);
    // IMPORTANT: tell Android this fragment has a menu
    setHasOptionsMenu(true);
    // photoStorage is read by saveThumbnail, loadProfilePicture, the camera click handler and
    // onActivityResult.
    photoStorage = new StoragePrefs(getActivity());
  }
  /**
   * Builds the view in a fixed order: bind every view, copy the activity's values into them, load
   * the stored images, and then attach the listeners. Because the text watchers are attached after
   * the fields are filled, filling them does not write the same values back to the activity.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.general_fragment, container, false);

    // Get field where user will add the id
    pidField = (EditText) view.findViewById(R.id.general_pid);
    // Get field where user will add the name
    nameField = (EditText) view.findViewById(R.id.txt_patient_name);
    // Get field where user will add phone 1
    phone1Field = (EditText) view.findViewById(R.id.txt_phone1);
    // Get field where user will add phone 2
    phone2Field = (EditText) view.findViewById(R.id.txt_phone2);
    // Get field where user will add e-mail address
    emailField = (EditText) view.findViewById(R.id.txt_email_address);
    // Get field where user will add address
    addressField = (EditText) view.findViewById(R.id.txt_address);
    // Get field where user will add patient's city
    cityField = (EditText) view.findViewById(R.id.txt_city);
    // Get field where user will add insurance company
    insuranceCompanyField = (EditText) view.findViewById(R.id.txt_insurance_comp);
    // Get field where user will add insurance number
    insuranceNumberField = (EditText) view.findViewById(R.id.txt_insurance_number);
    // Get field where user will add patient code
    patientCodeField = (EditText) view.findViewById(R.id.txt_patient_code);
    // Get field where user will add medical alerts
    medicalAlertsField = (EditText) view.findViewById(R.id.txt_medical_alerts);
    // Get male radio
    maleRadio = (RadioButton) view.findViewById(R.id.gender_radio_male);
    // Get female radio
    femaleRadio = (RadioButton) view.findViewById(R.id.gender_radio_female);
    // The third gender choice, checked when the stored gender is "2".
    otherGenderRadio = (RadioButton) view.findViewById(R.id.gender_radio_other);
    // Get single radio
    singleRadio = (RadioButton) view.findViewById(R.id.status_radio_single);
    // Get married radio
    marriedRadio = (RadioButton) view.findViewById(R.id.status_radio_married);
    // Get field where user will add patient's occupation
    occupationField = (EditText) view.findViewById(R.id.txt_occupation);
    // Get field where user will add patient's comments
    commentsField = (EditText) view.findViewById(R.id.txt_comments);
    // Get field where user will add birthday
    birthdayField = (EditText) view.findViewById(R.id.txt_patient_birthday);
    // The photo and signature image views get their pictures from the patient folder and act as
    // buttons.
    photoView = (ImageView) view.findViewById(R.id.imageview_patient_general_photo);
    signatureView = (ImageView) view.findViewById(R.id.imageview_patient_signature);
    // The toggle is used as a button that opens the alerts editor; its background shows whether
    // alerts exist.
    medicalAlertToggle = (ToggleButton) view.findViewById(R.id.imageview_medical_alert);
    // Get field where user will search the referral
    referralSearchField = (AutoCompleteTextView) view.findViewById(R.id.referral_auto_search);
    // The two radio groups report changes of gender and marital status through the listeners set
    // further down.
    genderGroup = (RadioGroup) view.findViewById(R.id.rdbGp_gender);
    statusGroup = (RadioGroup) view.findViewById(R.id.rdbGp_status);
    // Filled with the age text whenever a birthdate is known.
    ageView = (TextView) view.findViewById(R.id.general_age);
    registrationDateField = (EditText) view.findViewById(R.id.txt_registration_date);
    postcodeField = (EditText) view.findViewById(R.id.txt_postcode);
    // These three buttons are local because they are needed only to attach click listeners below.
    ImageButton speechButton = (ImageButton) view.findViewById(R.id.general_mic);
    ImageButton searchSignatureButton = (ImageButton) view.findViewById(R.id.search_signature);
    ImageButton viewSignatureButton = (ImageButton) view.findViewById(R.id.view_signature);
    // The id field is filled only for a saved patient; for a new patient it keeps the layout's
    // default text.
    if (((PatientFolderActivity)getActivity()).patientId != null && !((PatientFolderActivity)getActivity()).patientId.equals("")) {
      // The same non-empty patientId test guards the photo, signature, reminder and referral
      // actions.
      pidField.setText(((PatientFolderActivity)getActivity()).patientId);
    }
    // Set default values
    nameField.setText(((PatientFolderActivity)getActivity()).patientName);
    // Each field starts from the matching activity field, which the watchers attached below keep
    // up to date afterwards.
    phone1Field.setText(((PatientFolderActivity)getActivity()).phone1);
    phone2Field.setText(((PatientFolderActivity)getActivity()).phone2);
    emailField.setText(((PatientFolderActivity)getActivity()).email);
    addressField.setText(((PatientFolderActivity)getActivity()).address);
    postcodeField.setText(((PatientFolderActivity)getActivity()).postcode);
    cityField.setText(((PatientFolderActivity)getActivity()).city);
    insuranceCompanyField.setText(((PatientFolderActivity)getActivity()).insuranceCompany);
    insuranceNumberField.setText(((PatientFolderActivity)getActivity()).insuranceNumber);
    patientCodeField.setText(((PatientFolderActivity)getActivity()).patientCode);
    commentsField.setText(((PatientFolderActivity)getActivity()).generalComments);
    medicalAlertsField.setText(((PatientFolderActivity)getActivity()).medicalAlerts);
    occupationField.setText(((PatientFolderActivity)getActivity()).occupation);
    // The registration date is stored in milliseconds and turned into text by DateFormatter.
    registrationDateField.setText(dateFormatter.formatDayMonthYear(((PatientFolderActivity)getActivity()).registrationDate, true));
    // If there is a gender
    if (((PatientFolderActivity)getActivity()).gender.equals("1")) {
      // Gender codes: "1" checks male, "0" female and "2" other, matching what the gender listener
      // writes back; any other value leaves no gender checked.
      maleRadio.setChecked(true);
    }
    else if (((PatientFolderActivity)getActivity()).gender.equals("0")) {
      femaleRadio.setChecked(true);
    }
    else if (((PatientFolderActivity)getActivity()).gender.equals("2")) {
      otherGenderRadio.setChecked(true);
    }
    // If there is a status
    if (((PatientFolderActivity)getActivity()).status.equals("1")) {
      // Status codes: "1" checks married and "0" single, matching the status listener.
      marriedRadio.setChecked(true);
    }
    else if (((PatientFolderActivity)getActivity()).status.equals("0")) {
      singleRadio.setChecked(true);
    }
    // Existing alerts show the activated background and start the flashing animation as soon as
    // the form opens; empty alerts leave the layout's default background.
    if (!((PatientFolderActivity)getActivity()).medicalAlerts.equals("")) {
      medicalAlertToggle.setBackgroundResource(R.drawable.medical_alert_activated);
      Animation startAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flash1);
      medicalAlertToggle.startAnimation(startAnimation);
    }
    // The referral name is shown as plain text; suggestions are loaded only on the first touch.
    referralSearchField.setText(((PatientFolderActivity)getActivity()).referred);
    // A birthdate of 0 means none is known; the birthday field and the age view then stay as the
    // layout left them.
    if (((PatientFolderActivity)getActivity()).birthdate != 0) {
      // Set field with birthdate
      Calendar calendar = Calendar.getInstance();
      // Setting the calendar from the stored time and reading it back yields the same millisecond
      // value for formatting.
      calendar.setTimeInMillis(((PatientFolderActivity)getActivity()).birthdate);
      // Shows the birthdate as day, month and year.
      birthdayField.setText(dateFormatter.formatDayMonthYear(calendar.getTimeInMillis(), true));
      // Age text is the localized "age" label followed by the whole years since the birthdate that
      // DateFormatter computes.
      ageView.setText(getActivity().getString(R.string.age) + dateFormatter.yearsSince(((PatientFolderActivity)getActivity()).birthdate));
    }
    // Add icon on search fields
    try {
      // Image in referral search field
      String hint = referralSearchField.getHint().toString();
      // The platform's search icon is placed inside the referral hint, as drawn by an ImageSpan.
      Drawable ico = getResources().getDrawable(android.R.drawable.ic_menu_search);
      // Three spaces come before the hint; the span below covers only the middle one, so the icon
      // has one space on each side of it.
      SpannableStringBuilder stringBuilder = new SpannableStringBuilder("   ");
      stringBuilder.append(hint);
      // The icon is a quarter larger than the text: a 32 pixel text size gives a 40 by 40 pixel
      // icon.
      int height = (int) (referralSearchField.getTextSize() * 1.25);
      // A Drawable must have bounds before an ImageSpan can draw it.
      ico.setBounds(0, 0, height, height);
      // Characters 1 to 2 are the middle space, which the icon replaces on screen.
      stringBuilder.setSpan(new ImageSpan(ico), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Only the hint changes; the field's text and its watcher are not touched.
      referralSearchField.setHint(stringBuilder);
      // Image in comments field
      hint = commentsField.getHint().toString();
      // The same spacing trick places the platform's edit icon in the comments hint.
      Drawable pencil = getResources().getDrawable(android.R.drawable.ic_menu_edit);
      stringBuilder = new SpannableStringBuilder("   ");
      stringBuilder.append(hint);
      // The top of the bounds is -3, shifting the pencil three pixels upward while keeping the
      // same size as the search icon.
      pencil.setBounds(0, -3, height, height);
      // Any exception in this block, for example from a field with no hint, leaves the remaining
      // hints as they were and the form keeps working.
      stringBuilder.setSpan(new ImageSpan(pencil), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      commentsField.setHint(stringBuilder);
    } catch (Exception e) {

    }
    // Load signature and profile picture
    if (((PatientFolderActivity)getActivity()).patientId != null && !((PatientFolderActivity)getActivity()).patientId.equals("")) {
      // Images are loaded only for a saved patient because the folder is named after the patient's
      // id.
      loadProfilePicture();
      loadSignature();
    }
    // Pick the birthday
    birthdayField.setOnClickListener(new View.OnClickListener() {
      // Tapping the birthday field opens a dialog built from the birthday_picker layout instead of
      // the keyboard.
      @Override
      public void onClick(View v) {
        // process the click
        LayoutInflater inflater = getLayoutInflater();
        // The layout supplies the DatePicker and the OK button; there is no cancel button, so the
        // dialog is closed by the back key or a tap outside.
        final View mView = inflater.inflate(R.layout.birthday_picker, null);
        final DatePicker datePicker = (DatePicker) mView.findViewById(R.id.dpStartDate);
        Button okBtn = (Button) mView.findViewById(R.id.button1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mView);
        // The dialog returned by show is kept so the OK handler can dismiss it.
        final AlertDialog alert = builder.show();
        // Only OK stores the date; closing the dialog any other way leaves the birthdate
        // unchanged.
        okBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The calendar starts at the current moment and only day, month and year are replaced,
            // so the stored value keeps the current time of day. The month is zero-based in both
            // DatePicker and Calendar, so no conversion is needed. The birthdate is saved in the
            // activity before the field's text is set, because the birthday watcher reads it from
            // the activity to recompute the age.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.YEAR, datePicker.getYear());
            ((PatientFolderActivity)getActivity()).birthdate = calendar.getTimeInMillis();
            // Format date
            birthdayField.setText(dateFormatter.formatDayMonthYear(calendar.getTimeInMillis(), true));
            // Closing the dialog comes after the field is filled, and the watcher has already
            // updated the age by then.
            alert.dismiss();
          }
        });
      }
    });
    // Pick the registration date
    registrationDateField.setOnClickListener(new View.OnClickListener() {
      // Tapping the registration date field opens the platform DatePickerDialog.
      @Override
      public void onClick(View v) {
        // process the click
        // Get current date by calendar
        final Calendar calendar = Calendar.getInstance();
        // The dialog opens on today's date, not on the stored registration date.
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        // date picker dialog
        DatePickerDialog picker = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                  // Called only when the user confirms a date; a cancelled dialog changes nothing.
                  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Set selected date into textview
                    String dateSet = dateFormatter.formatFullDate(dayOfMonth, monthOfYear, year);
                    // The text comes from formatFullDate with the zero-based month the dialog
                    // reports.
                    registrationDateField.setText(dateSet);
                    // The registration field has no text watcher, so the activity field must be
                    // set here by hand.
                    Calendar dateCalendar = Calendar.getInstance();
                    // Hours, minutes and seconds are set to zero, so the stored registration date
                    // points at the start of the chosen day in local time.
                    dateCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    ((PatientFolderActivity)getActivity()).registrationDate = dateCalendar.getTimeInMillis();
                  }
                }, yy, mm, dd);
        // The title comes from a string resource, so it follows the app's language.
        picker.setTitle(R.string.select_date);
        picker.show();
      }
    });

    // Tapping the photo animates it and, for a saved patient with a camera app and mounted
    // storage, starts the camera writing straight into the patient's folder.
    photoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The animation plays on every tap, even when the checks below stop the capture.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.photo_click);
        v.startAnimation(animation);
        // With no app for ACTION_IMAGE_CAPTURE the tap has no further effect.
        if (hasCameraApp()) {
          // The folder is named after patientId, so an unsaved patient gets the save-first message
          // in the else branch below.
          if (((PatientFolderActivity)getActivity()).patientId != null && !((PatientFolderActivity)getActivity()).patientId.equals("")) {
            // Pictures are written to the storage location, so without a mounted volume the
            // capture is refused.
            if (isExternalStorageWritable() == false) {
              Toast.makeText(getActivity(), "Sorry, cannot take picture! EXTERNAL STORAGE NOT WRITABLE." , Toast.LENGTH_LONG).show();
            }
            else {
              // Every failure from building the URI or starting the camera is reported below as a
              // snackbar.
              try {
                // The camera activity is asked to take a full-size picture into the file given in
                // EXTRA_OUTPUT.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Create the folder for this patient if it doesn't exist
                PatientFolderActivity activity = (PatientFolderActivity) getActivity();
                // Same patient folder that onActivityResult reads after the camera returns.
                File folder = new File(photoStorage.getStorageLocation() + "/photos/" + activity.patientId);
                // The folder may not exist yet for a patient who has never had a photo.
                if (!folder.isDirectory()) {
                  folder.mkdirs();
                }
                // Rename the old file (if any)
                File oldProfile = new File(folder,"profile.jpg");
                // An existing profile.jpg is renamed to "pic" plus the current time in
                // milliseconds plus ".jpg" before the camera starts, so the new photo does not
                // overwrite it; the old profile.thumb stays until saveThumbnail replaces it.
                if (oldProfile.exists()) {
                  // Milliseconds give each renamed photo a different name unless two renames
                  // happen within the same millisecond.
                  File rename = new File(folder,"pic" + System.currentTimeMillis() + ".jpg");
                  // renameTo reports failure by returning false, which is not checked; the camera
                  // then writes over the existing profile.jpg.
                  oldProfile.renameTo(rename);
                }
                // The new photo always goes to profile.jpg, the only name loadProfilePicture
                // reads.
                File file = new File(folder,"profile.jpg");
                // For API 24 and above
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= 24) {
                  // The authority is the package name plus ".provider" and must equal the
                  // authority of a FileProvider declared for this app, or getUriForFile throws.
                  fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
                  cameraIntent .putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                } else {
                  cameraIntent .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                }
                // setFlags replaces any earlier flags with the read grant. The camera is then
                // started for a result with REQUEST_PHOTO, so onActivityResult receives the photo
                // once the picture is taken.
                cameraIntent .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Start the camera application
                startActivityForResult(cameraIntent, REQUEST_PHOTO);

              } catch (SecurityException e) {
                // Show a message that something went wrong
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
                // A SecurityException while starting the camera activity ends here with the
                // no-permission message.
                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setSingleLine(false);
                snackbar.show();
              } catch (ActivityNotFoundException e) {
                // Show a message that something went wrong
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.application_not_found), LENGTH_LONG);
                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setSingleLine(false);
                snackbar.show();
              } catch (Exception e) {
                // Show a message that something went wrong
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.error) + ": " + e, LENGTH_LONG);
                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setSingleLine(false);
                snackbar.show();
              }
            }
          }
          else {
            // An unsaved patient has no folder name, so the user is asked to save first.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.save_patient_first, LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          }
        }
      }
    });

    // The toggle and the alerts field both open the same editor dialog.
    medicalAlertToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showMedicalAlertDialog();
      }
    });

    // Tapping the alerts field opens the dialog instead of editing the field in place.
    medicalAlertsField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showMedicalAlertDialog();
      }
    });

    // Each text watcher in this block uses only afterTextChanged to copy the full field text into
    // the matching activity field, so the activity always holds the current form values;
    // beforeTextChanged and onTextChanged are left empty.
    nameField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The name also feeds the referral query, which reads it from nameField directly.
        if (s != null) {
          ((PatientFolderActivity)getActivity()).patientName = s.toString();
        }
      }
    });

    phone1Field.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The raw phone text, spaces and punctuation included, is stored; the action buttons strip
        // these only when they use the number.
        if (s != null) {
          ((PatientFolderActivity)getActivity()).phone1 = s.toString();
        }
      }
    });

    phone2Field.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).phone2 = s.toString();
        }
      }
    });

    emailField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).email = s.toString();
        }
      }
    });

    addressField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).address = s.toString();
        }
      }
    });

    postcodeField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).postcode = s.toString();
        }
      }
    });

    cityField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).city = s.toString();
        }
      }
    });

    insuranceCompanyField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).insuranceCompany = s.toString();
        }
      }
    });

    insuranceNumberField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).insuranceNumber = s.toString();
        }
      }
    });

    patientCodeField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).patientCode = s.toString();
        }
      }
    });

    // Besides storing the text, this watcher keeps the toggle's background in step with whether
    // any alerts exist; animation is started only in onCreateView and by the dialog's Done button.
    medicalAlertsField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // This watcher switches the background as soon as the text changes, including typing and
        // the Done button's setText.
        if (s != null) {
          // Empty text means no alert and gives the deactivated background.
          if (!s.toString().equals("")) {
            medicalAlertToggle.setBackgroundResource(R.drawable.medical_alert_activated);
          }
          else {
            medicalAlertToggle.setBackgroundResource(R.drawable.medical_alert_deactivated);
          }
          ((PatientFolderActivity)getActivity()).medicalAlerts = s.toString();
        }
      }
    });

    occupationField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).occupation = s.toString();
        }
      }
    });

    commentsField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).generalComments = s.toString();
        }
      }
    });

    // Does not parse the shown text; it recomputes the age from the birthdate held in the
    // activity, which the birthday picker sets just before changing this field.
    birthdayField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Runs on every change of the birthday text, including those from the picker's OK button.
        if (s != null) {
          // Without a stored birthdate the age view keeps its old text.
          if (((PatientFolderActivity)getActivity()).birthdate != 0) {
            ageView.setText(getActivity().getString(R.string.age) + dateFormatter.yearsSince(((PatientFolderActivity) getActivity()).birthdate));
          }
        }
      }
    });

    // Typed text and a chosen suggestion both change the field's text, so either way the
    // activity's referred value follows it.
    referralSearchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s != null) {
          ((PatientFolderActivity)getActivity()).referred = s.toString();
        }
      }
    });

    // Female is tested first and male second; any other state, including an empty selection with a
    // checkedId of -1, stores "2".
    genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Get selected gender
        if (femaleRadio.isChecked()) {
          ((PatientFolderActivity)getActivity()).gender = "0";
        }
        else if (maleRadio.isChecked()) {
          ((PatientFolderActivity)getActivity()).gender = "1";
        }
        else {
          ((PatientFolderActivity)getActivity()).gender = "2";
        }
      }
    });

    // Unlike the gender listener there is no else branch, so if neither button is checked the
    // stored status keeps its previous value.
    statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Get selected status
        if (marriedRadio.isChecked()) {
          ((PatientFolderActivity)getActivity()).status = "1";
        }
        else if (singleRadio.isChecked()) {
          ((PatientFolderActivity)getActivity()).status = "0";
        }
      }
    });

    // Button importing phone contacts
    Button btnImportPhoneContacts = (Button) view.findViewById(R.id.btn_add_from_phone_contacts);
    // The button for calling the phone 1 of the patient
    ImageButton btnCallPhone1 = (ImageButton) view.findViewById(R.id.btn_call_phone1);
    // The button for calling the phone 2 of the patient
    ImageButton btnCallPhone2 = (ImageButton) view.findViewById(R.id.btn_call_phone2);
    // The button for sending SMS to phone 1 of the patient
    final ImageButton btnSMS1 = (ImageButton) view.findViewById(R.id.btn_send_sms1);
    // The button for sending SMS to phone 2 of the patient
    final ImageButton btnSMS2 = (ImageButton) view.findViewById(R.id.btn_send_sms2);
    // The button for sending Viber message to phone 1 of the patient
    final ImageButton btnViber1 = (ImageButton) view.findViewById(R.id.btn_send_viber1);
    // The button for sending Viber message to phone 2 of the patient
    final ImageButton btnViber2 = (ImageButton) view.findViewById(R.id.btn_send_viber2);
    //The button for sending WhatsApp to phone 1 of the patient
    final ImageButton btnWhatsApp1 = (ImageButton) view.findViewById(R.id.btn_send_whatsapp1);
    //The button for sending WhatsApp to phone 2 of the patient
    final ImageButton btnWhatsApp2 = (ImageButton) view.findViewById(R.id.btn_send_whatsapp2);
    //The button for sending SMS reminder to the patient 1
    ImageButton btnSmsReminder = (ImageButton) view.findViewById(R.id.btn_send_reminder);
    //The button for sending Other reminder to the patient 1
    ImageButton btnOtherReminder1 = (ImageButton) view.findViewById(R.id.btn_send_other1);
    //The button for sending SMS reminder to the patient 2
    ImageButton btnSmsReminder2 = (ImageButton) view.findViewById(R.id.btn_send_reminder_2);
    //The button for sending Other reminder to the patient 2
    ImageButton btnOtherReminder2 = (ImageButton) view.findViewById(R.id.btn_send_other2);
    // The button for sending e-mail
    ImageButton btnSendEmail = (ImageButton) view.findViewById(R.id.btn_send_email);
    // The button for referrals
    ImageButton btnReferrals = (ImageButton) view.findViewById(R.id.btn_referrals);

    // Handle click on button import phone contacts
    btnImportPhoneContacts.setOnClickListener(new View.OnClickListener() {
      // Opens the contacts picker for a result with REQUEST_CONTACT; onActivityResult then fills
      // the name, phones, e-mail and address.
      @Override
      public void onClick(View v) {
        // A missing contacts app and any other failure give a toast instead of ending the screen.
        try {
          // ACTION_PICK on the Contacts URI lets the user choose one contact and returns its URI.
          Intent contactPickerIntent =
                  new Intent(Intent.ACTION_PICK,
                          ContactsContract.Contacts.CONTENT_URI);
          // Started from the fragment so the result is delivered to this fragment's
          // onActivityResult.
          startActivityForResult(contactPickerIntent, REQUEST_CONTACT);
        } catch (ActivityNotFoundException e) {
          // Show a message that app is not found
          Toast.makeText(getActivity(), "App missing! " + e, Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
          Toast.makeText(getActivity(), getString(R.string.error) + ": " + e, Toast.LENGTH_LONG).show();
        }

      }
    });

    // Handle click on button call phone 1
    btnCallPhone1.setOnClickListener(new View.OnClickListener() {
      // Places a call to phone 1 directly, without a dialer screen in between.
      @Override
      public void onClick(View v) {
        // Spaces, dashes, parentheses and dots are removed while a plus sign is kept. Example:
        // "(210) 555-01.23" becomes "2105550123".
        String phone = phone1Field.getText().toString().trim().replace(" ", "").replace("-","").replace("(", "").replace(")", "").replace(".", "");
        // The cleaned number becomes a tel: URI such as "tel:2105550123".
        String phoneContainer = "tel:" + phone;
        // Nothing happens when the cleaned number is empty.
        if (phoneContainer != null && !phone.equals("")) {
          try {
            // ACTION_CALL dials at once and needs the call permission; without it the
            // SecurityException branch shows the no-permission message.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(phoneContainer));
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.application_not_found), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (SecurityException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (Exception e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), e.toString(), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          }
        }
      }
    });
    // Handle click on button call phone 2
    btnCallPhone2.setOnClickListener(new View.OnClickListener() {
      // Same call flow as phone 1, reading phone2Field.
      @Override
      public void onClick(View v) {
        // Same cleaning as phone 1: "(210) 555-01.23" becomes "2105550123".
        String phone = phone2Field.getText().toString().trim().replace(" ", "").replace("-","").replace("(", "").replace(")", "").replace(".", "");
        String phoneContainer = "tel:" + phone;
        if (phoneContainer != null && !phone.equals("")) {
          try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(phoneContainer));
            startActivity(intent);
          }catch (ActivityNotFoundException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.application_not_found), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (SecurityException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (Exception e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), e.toString(), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          }
        }
      }
    });
    // Handle click on button send SMS 1
    btnSMS1.setOnClickListener(new View.OnClickListener() {
      // Offers two ways to text phone 1 in a popup menu: item 1 opens the device's SMS app and
      // item 2 opens the internet SMS dialog.
      @Override
      public void onClick(View v) {
        // The number is cleaned and captured once, when the menu opens; edits made while the menu
        // is showing are not seen.
        final String phone = phone1Field.getText().toString().trim().replace(" ", "").replace("-","").replace("(", "").replace(")", "").replace(".", "");
        // The AndroidX PopupMenu is anchored to the tapped button.
        final androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(getActivity(), v);

        // Items 1 and 2 are identified by these ids in the switch below.
        popup.getMenu().add(Menu.NONE, 1, 1, getString(R.string.smssimcard));
        popup.getMenu().add(Menu.NONE, 2, 2, getString(R.string.smsinternet));

        // Every path returns true, so each menu click counts as handled.
        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // The item id decides between the SIM card route and the internet route.
            switch (item.getItemId()) {
              // Opens the device SMS app for the number; an empty number skips it.
              case 1:
                if (phone != null && !phone.equals("")) {
                  try {
                    // The smsto: URI addresses the message to the cleaned number and ACTION_SENDTO
                    // lets an SMS app open a new conversation.
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                    // The body starts empty for the user to type.
                    smsIntent.putExtra("sms_body", "");
                    startActivity(smsIntent);
                    // The snackbar appears after the SMS app has been asked to start, telling the
                    // user to wait.
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.start_sms_app) + " " + getString(R.string.please_wait), LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                  } catch (ActivityNotFoundException e) {
                    // Show a message that something went wrong
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.sms_application_not_found), LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                  } catch (SecurityException s) {
                    // Show a message that something went wrong
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                  } catch (Exception e) {
                    // Show a message that something went wrong
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.cannot_send_sms), LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                  }
                }
                // Returning true closes the menu as handled.
                return true;
              // Item 2 hands the cleaned number to sendSmsFromGateway, which opens the internet
              // SMS dialog.
              case 2:
                // An empty number does not open the dialog.
                if (phone != null && !phone.equals("")) {
                  // If phone 1 is not empty
                  sendSmsFromGateway(phone);
                }
                return true;
            }
            return true;
          }
        });

        popup.show();
      }
    });
    // Handle click on button send SMS 2
    btnSMS2.setOnClickListener(new View.OnClickListener() {
      // Same two-route SMS menu as phone 1, reading phone2Field.
      @Override
      public void onClick(View v) {
        // Cleaned and captured when the menu opens, as for phone 1.
        final String phone = phone2Field.getText().toString().trim().replace(" ", "").replace("-","").replace("(", "").replace(")", "").replace(".", "");
        final androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(getActivity(), v);

        popup.getMenu().add(Menu.NONE, 1, 1, getString(R.string.smssimcard));
        popup.getMenu().add(Menu.NONE, 2, 2, getString(R.string.smsinternet));

        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
              case 1:
                if (phone != null && !phone.equals("")) {
                  try {
                    // If phone 2 is not empty
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                    smsIntent.putExtra("sms_body", "");
                    startActivity(smsIntent);
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.start_sms_app) + " " + getString(R.string.please_wait), LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();

                  } catch (ActivityNotFoundException e) {
                    // Show a message that something went wrong
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.sms_application_not_found), LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                  } catch (SecurityException s) {
                    // Show a message that something went wrong
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                  } catch (Exception e) {
                    // Show a message that something went wrong
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.cannot_send_sms) + e, LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setSingleLine(false);
                    snackbar.show();
                  }
                }
                return true;
              case 2:
                if (phone != null && !phone.equals("")) {
                  // If phone 2 is not empty
                  if (phone != null && !phone.equals("")) {
                    // The same internet SMS dialog is opened with phone 2.
                    sendSmsFromGateway(phone);
                  }
                }
                return true;
            }
            return true;
          }
        });

        popup.show();
      }
    });
    // Handle click on button send Viber 1
    btnViber1.setOnClickListener(new View.OnClickListener() {
      // Opens the Viber app for phone 1 with an sms: URI carrying the cleaned number.
      @Override
      public void onClick(View v) {
        // Same cleaning as the call buttons: "(210) 555-01.23" becomes "2105550123".
        String phone = phone1Field.getText().toString().trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");
        if (phone != null && !phone.equals("")) {
          try {
            // The sms: URI carries the number to the explicitly named activity below.
            Uri uri = Uri.parse("sms:" + phone);
            // Check that Viber is installed
            getActivity().getPackageManager().getPackageInfo("com.viber.voip", PackageManager.GET_META_DATA);
            // getPackageInfo on the line above throws NameNotFoundException when the
            // com.viber.voip package is not installed, which leads to the not-found message before
            // any launch is tried.
            Intent viberIntent = new Intent(Intent.ACTION_VIEW);
            // The intent names one activity of that package, so no other app is offered.
            viberIntent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            viberIntent.setData(uri);
            startActivity(viberIntent);
          } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            // Show a message that Viber is not found
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.viber_not_found), LENGTH_LONG);
            // A missing package and a missing activity share this catch and show the same
            // not-found message.
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (SecurityException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.no_permission), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (Exception e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.cannot_send_sms) + e, LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          }
        }
      }
    });
    // Handle click on button send Viber 2
    btnViber2.setOnClickListener(new View.OnClickListener() {
      // Same Viber flow as phone 1, reading phone2Field.
      @Override
      public void onClick(View v) {
        // Cleaned the same way as phone 1.
        String phone = phone2Field.getText().toString().trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");
        if (phone != null && !phone.equals("")) {
          try {
            Uri uri = Uri.parse("sms:" + phone);
            // Check that Viber is installed
            getActivity().getPackageManager().getPackageInfo("com.viber.voip", PackageManager.GET_META_DATA);
            Intent viberIntent = new Intent(Intent.ACTION_VIEW);
            viberIntent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            viberIntent.setData(uri);
            startActivity(viberIntent);
          } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            // Show a message that Viber is not found
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.viber_not_found), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (SecurityException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getString(R.string.no_permission), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (Exception e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.cannot_send_sms) + e, LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          }
        }
      }
    });
    // Handle click on button send WhatsApp 1
    btnWhatsApp1.setOnClickListener(new View.OnClickListener() {
      // Lets the user choose between the standard and the business WhatsApp app; the chosen
      // package is checked and the number opened in that app through a send link.
      @Override
      public void onClick(View v) {

        // A one-element final array lets the menu listener, an inner class, change the package
        // name.
        final String[] packages = {"com.whatsapp"};
        // This is the platform PopupMenu, unlike the AndroidX one used by the SMS buttons.
        PopupMenu popup = new PopupMenu(getActivity(), v);
        //Adding menu items
        popup.getMenu().add(Menu.NONE, 0, 0, "WhatsApp");
        // Item 0 is the standard app and item 1 the business app; the listener checks these ids.
        popup.getMenu().add(Menu.NONE, 1, 1, "WhatsApp Business");
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          // Both items are checked with separate if statements and the method always returns true.
          public boolean onMenuItemClick(MenuItem item) {
            // Item 0 uses the com.whatsapp package.
            if (item.getItemId() == 0) {
              // The package is set again on each click, so choosing the business app earlier does
              // not carry over.
              packages[0] = "com.whatsapp";
              // The number is read and cleaned when the item is chosen, not when the menu opens.
              String phone = phone1Field.getText().toString().trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");
              if (phone != null && !phone.equals("")) {
                try {
                  // getPackageInfo throws NameNotFoundException when the chosen package is
                  // missing, which leads to the not-found message.
                  PackageManager pm = getActivity().getPackageManager();
                  // Only the package's presence matters here; the returned info is not used.
                  pm.getPackageInfo(packages[0], PackageManager.GET_META_DATA);
                  Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
                  // The send link carries the cleaned number and an empty text. Example: "+30 210
                  // 555" becomes "phone=+30210555".
                  String url = "http://api.whatsapp.com/send?phone=" + phone + "&text=";
                  whatsAppIntent.setData(Uri.parse(url));
                  // setPackage limits the link to the chosen app, so it is not offered to a
                  // browser.
                  whatsAppIntent.setPackage(packages[0]);

                  // If a country code is not available show dialogue saying
                  // WhatsApp does not handle contacts without a country code
                  if (!phone.contains("+")) {
                    // Prepare the country code notice dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // String that will be displayed on the dialog
                    String str_msg = getString(R.string.whatsapp_message_info);
                    // Set the notice
                    builder.setMessage(str_msg)
                            // If OK is pressed start WhatsApp
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              // Shown when the number has no plus sign: the intent starts only if
                              // the user presses OK on the notice; cancelling the notice sends
                              // nothing.
                              public void onClick(DialogInterface dialog, int id) {
                                // Start WhatsApp
                                startActivity(whatsAppIntent);
                              }
                            });
                    // Show the notice
                    builder.show();
                  } else {
                    // Start WhatsApp
                    startActivity(whatsAppIntent);
                  }
                } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.whatsapp_not_found), LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                } catch (SecurityException e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                } catch (Exception e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.cannot_send_sms) + e, LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                }
              }
            }
            // Item 1 repeats the same flow with the business package com.whatsapp.w4b and its own
            // not-found message.
            if (item.getItemId() == 1) {
              // Writing into the shared array replaces the standard package name for this click.
              packages[0] = "com.whatsapp.w4b";
              String phone = phone1Field.getText().toString().trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");
              if (phone != null && !phone.equals("")) {
                try {
                  PackageManager pm = getActivity().getPackageManager();
                  // The business package is checked the same way before its intent is built.
                  pm.getPackageInfo(packages[0], PackageManager.GET_META_DATA);
                  Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
                  String url = "http://api.whatsapp.com/send?phone=" + phone + "&text=";
                  whatsAppIntent.setData(Uri.parse(url));
                  whatsAppIntent.setPackage(packages[0]);
                  // If a country code is not available show dialogue saying
                  // WhatsApp does not handle contacts without a country code
                  if (!phone.contains("+")) {
                    // Prepare the country code notice dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // String that will be displayed on the dialog
                    String str_msg = getString(R.string.whatsapp_message_info);
                    // Set the notice
                    builder.setMessage(str_msg)
                            // If OK is pressed start WhatsApp
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                // Start WhatsApp
                                startActivity(whatsAppIntent);
                              }
                            });
                    // Show the notice
                    builder.show();
                  } else {
                    // Start WhatsApp
                    startActivity(whatsAppIntent);
                  }
                } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.whatsapp_b_not_found), LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                } catch (SecurityException e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                } catch (Exception e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.cannot_send_sms) + e, LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                }
              }
            }
            return true;
          }
        });

        popup.show(); //showing popup menu

      }
    });
    // Handle click on button send WhatsApp 2
    btnWhatsApp2.setOnClickListener(new View.OnClickListener() {
      // Same two-app choice as the first button, reading phone2Field.
      @Override
      public void onClick(View v) {
        // Starts as the standard package; each menu item sets its own package before use.
        final String[] packages = {"com.whatsapp"};
        PopupMenu popup = new PopupMenu(getActivity(), v);
        //Adding menu items
        popup.getMenu().add(Menu.NONE, 0, 0, "WhatsApp");
        popup.getMenu().add(Menu.NONE, 1, 1, "WhatsApp Business");
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            // Item 0 uses the standard package for phone 2.
            if (item.getItemId() == 0) {
              packages[0] = "com.whatsapp";
              String phone = phone2Field.getText().toString().trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");
              if (phone != null && !phone.equals("")) {
                try {
                  PackageManager pm = getActivity().getPackageManager();
                  pm.getPackageInfo(packages[0], PackageManager.GET_META_DATA);
                  Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
                  String url = "http://api.whatsapp.com/send?phone=" + phone + "&text=";
                  whatsAppIntent.setData(Uri.parse(url));
                  whatsAppIntent.setPackage(packages[0]);
                  // If a country code is not available show dialogue saying
                  // WhatsApp does not handle contacts without a country code
                  if (!phone.contains("+")) {
                    // Prepare the country code notice dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // String that will be displayed on the dialog
                    String str_msg = getString(R.string.whatsapp_message_info);
                    // Set the notice
                    builder.setMessage(str_msg)
                            // If OK is pressed start WhatsApp
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                // Start WhatsApp
                                startActivity(whatsAppIntent);
                              }
                            });
                    // Show the notice
                    builder.show();
                  } else {
                    // Start WhatsApp
                    startActivity(whatsAppIntent);
                  }
                } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.whatsapp_not_found), LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                } catch (SecurityException e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                } catch (Exception e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.cannot_send_sms) + e, LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                }
              }
            }
            // Item 1 uses the business package for phone 2.
            if (item.getItemId() == 1) {
              packages[0] = "com.whatsapp.w4b";
              String phone = phone2Field.getText().toString().trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace(".", "");
              if (phone != null && !phone.equals("")) {
                try {
                  PackageManager pm = getActivity().getPackageManager();
                  pm.getPackageInfo(packages[0], PackageManager.GET_META_DATA);
                  Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
                  String url = "http://api.whatsapp.com/send?phone=" + phone + "&text=";
                  whatsAppIntent.setData(Uri.parse(url));
                  whatsAppIntent.setPackage(packages[0]);
                  // If a country code is not available show dialogue saying
                  // WhatsApp does not handle contacts without a country code
                  if (!phone.contains("+")) {
                    // Prepare the country code notice dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // String that will be displayed on the dialog
                    String str_msg = getString(R.string.whatsapp_message_info);
                    // Set the notice
                    builder.setMessage(str_msg)
                            // If OK is pressed start WhatsApp
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                // Start WhatsApp
                                startActivity(whatsAppIntent);
                              }
                            });
                    // Show the notice
                    builder.show();
                  } else {
                    // Start WhatsApp
                    startActivity(whatsAppIntent);
                  }
                } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.whatsapp_b_not_found), LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                } catch (SecurityException e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                } catch (Exception e) {
                  // Show a message that something went wrong
                  Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.cannot_send_sms) + e, LENGTH_LONG);
                  TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                  tv.setSingleLine(false);
                  snackbar.show();
                }
              }
            }
            return true;
          }
        });

        popup.show(); //showing popup menu

      }
    });
    // Handle click on button to send SMS reminder to the patient
    btnSmsReminder.setOnClickListener(new View.OnClickListener() {
      // Opens SendMessageDialog with a one-item list for this patient, using phone 1 as the target
      // number. It needs a saved patient and text in at least one phone field; the raw field texts
      // are passed without cleaning.
      @Override
      public void onClick(View v) {
        // If patient id is not empty then it is safe to send reminders to patient
        if (((PatientFolderActivity)getActivity()).patientId != null && !((PatientFolderActivity)getActivity()).patientId.equals("")) {
          // If all of the phone fields are blank
          if (phone1Field.getText().toString().equals("") && phone2Field.getText().toString().equals("")) {
            // Make toast saying the contact number is missing
            Toast.makeText(getActivity(), getActivity().getString(R.string.please_add_phone), Toast.LENGTH_LONG).show();
          }
          else {
            // Add the patient's name and phone 1 to the list
            MessageItem messageitem = new MessageItem(nameField.getText().toString(),
                    phone1Field.getText().toString(), phone2Field.getText().toString(),
                    phone1Field.getText().toString(), getResources().getStringArray(R.array.message_methods)[0], "",
                    ((PatientFolderActivity)getActivity()).patientId, "", "");
            // Create list for adding the patient's
            ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
            // Add the patient's
            messageItems.add(messageitem);
            // Start the dialog for sending the reminder messages
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The list holds one MessageItem with the name, both phones, phone 1 again as the
            // fourth argument, the first entry of the message_methods array and the patient id.
            SendMessageDialog sendMessageDialog = new SendMessageDialog();
            Bundle bundle = new Bundle();
            // SendMessageDialog receives the list under "messageitems" in its arguments bundle.
            bundle.putParcelableArrayList("messageitems", messageItems);
            // The "from" value "generalfragment" tells the dialog which screen opened it.
            bundle.putString("from", "generalfragment");
            sendMessageDialog.setArguments(bundle);
            // The dialog is shown on the activity's fragment manager with the tag "dialog".
            sendMessageDialog.show(fragmentManager, "dialog");
          }
        }
        else {
          // Make toast saying that the patient needs to be added first
          Toast.makeText(getActivity(), getActivity().getString(R.string.save_patient_first), Toast.LENGTH_LONG).show();
        }
      }
    });
    // Handle click on button to send a message to phone 1 through another app
    btnOtherReminder1.setOnClickListener(new View.OnClickListener() {
      // Shares an empty text to any app that handles ACTION_SEND of plain text, with the cleaned
      // phone 1 in an "address" extra.
      @Override
      public void onClick(View v) {
        // Cleaned the same way as the call buttons; an empty number skips the share.
        final String phone = phone1Field.getText().toString().trim().replace(" ", "").replace("-","").replace("(", "").replace(")", "").replace(".", "");
        if (phone != null && !phone.equals("")) {
          try {
            // No chooser is built; the system shows its own picker when several apps can take the
            // text.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // The "address" extra is a plain key and is used only by receiving apps that read it.
            intent.putExtra("address", phone);
            intent.setType("text/plain");
            // A missing receiver ends in the not-found snackbar below.
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.application_not_found), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (SecurityException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (Exception e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), e.toString(), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          }
        }
      }
    });
    // Handle click on button to send SMS reminder 2 to the patient
    btnSmsReminder2.setOnClickListener(new View.OnClickListener() {
      // Same as the first reminder button, with phone 2 as the fourth MessageItem argument.
      @Override
      public void onClick(View v) {
        // If patient id is not empty then it is safe to send reminders to patient
        if (((PatientFolderActivity)getActivity()).patientId != null && !((PatientFolderActivity)getActivity()).patientId.equals("")) {
          // If all of the phone fields are blank
          if (phone1Field.getText().toString().equals("") && phone2Field.getText().toString().equals("")) {
            // Make toast saying the contact number is missing
            Toast.makeText(getActivity(), getActivity().getString(R.string.please_add_phone), Toast.LENGTH_LONG).show();
          }
          else {
            // Add the patient's name and phone 2 to the list
            MessageItem messageitem = new MessageItem(nameField.getText().toString(),
                    phone1Field.getText().toString(), phone2Field.getText().toString(),
                    phone2Field.getText().toString(), getResources().getStringArray(R.array.message_methods)[0], "",
                    ((PatientFolderActivity)getActivity()).patientId, "", "");
            // Create list for adding the patient's
            ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
            // Add the patient's
            messageItems.add(messageitem);
            // Start the dialog for sending the reminder messages
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Built and shown the same way as for phone 1, under the same "dialog" tag.
            SendMessageDialog sendMessageDialog = new SendMessageDialog();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("messageitems", messageItems);
            bundle.putString("from", "generalfragment");
            sendMessageDialog.setArguments(bundle);
            sendMessageDialog.show(fragmentManager, "dialog");
          }
        }
        else {
          // Make toast saying that the patient needs to be added first
          Toast.makeText(getActivity(), getActivity().getString(R.string.save_patient_first), Toast.LENGTH_LONG).show();
        }
      }
    });
    // Handle click on button to send a message to phone 2 through another app
    btnOtherReminder2.setOnClickListener(new View.OnClickListener() {
      // Same plain-text share as the first button, addressed to phone 2.
      @Override
      public void onClick(View v) {
        // Cleaned the same way as phone 2's call button.
        final String phone = phone2Field.getText().toString().trim().replace(" ", "").replace("-","").replace("(", "").replace(")", "").replace(".", "");
        if (phone != null && !phone.equals("")) {
          try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.putExtra("address", phone);
            intent.setType("text/plain");
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.application_not_found), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (SecurityException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_permission), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (Exception e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), e.toString(), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          }
        }
      }
    });
    // Handle click on button send e-mail
    btnSendEmail.setOnClickListener(new View.OnClickListener() {
      // Opens a chooser of e-mail apps with the patient's address filled in; an empty address
      // after trimming does nothing.
      @Override
      public void onClick(View v) {
        // Get patient's email address
        String emailAddress = emailField.getText().toString().trim();
        // If the patient's e-mail address is not empty
        if (emailAddress != null && !emailAddress.equals("")) {
          // ACTION_SEND with the message/rfc822 type narrows the choice to apps that send e-mail.
          Intent email = new Intent(Intent.ACTION_SEND);
          // The type is set before the recipient is added.
          email.setType("message/rfc822");
          // EXTRA_EMAIL expects an array, here holding the single trimmed address.
          email.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress});
          try {
            // The chooser title is the literal "E-mail app".
            startActivity(Intent.createChooser(email, "E-mail app"));
          } catch (ActivityNotFoundException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.application_not_found), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          }
        }
      }
    });
    // Handle click on button for referrals
    btnReferrals.setOnClickListener(new View.OnClickListener() {
      // Finds the patients whose "referred" field equals the name now typed in nameField and lists
      // their names in a dialog titled with the count, only for a saved patient.
      @Override
      public void onClick(View v) {
        // Unsaved patients get the save-first toast in the else branch below.
        if (((PatientFolderActivity)getActivity()).patientId != null && !((PatientFolderActivity)getActivity()).patientId.equals("")) {
          // The query reads users/<userid>/patients with an equality filter on "referred",
          // comparing with the current field text, which may differ from the saved name.
          FirebaseFirestore.getInstance().collection("users/" + getUserId() + "/patients").whereEqualTo("referred", nameField.getText().toString())
                  .get(firestoreSource)
                  .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                      // The callback can run after the fragment has left its activity, so the
                      // dialog is built only while an activity exists.
                      if (queryDocumentSnapshots != null && getActivity() != null) {
                        // Collects one name per matching document.
                        ArrayList<String> strings = new ArrayList<>();
                        for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                          // toObject maps each document onto Patient, and its name field supplies
                          // the list entry.
                          Patient patient = documentSnapshot.toObject(Patient.class);
                          strings.add(patient.name);
                        }
                        // The array is sized to the result count, so toArray below fills it in
                        // place.
                        String[] items = new String[strings.size()];
                        // The counter is the number shown in the title.
                        int counter = strings.size();
                        // With no matches the list gets one placeholder entry, the "empty" string,
                        // while the title still reports 0. Example: two matches give a list of two
                        // names and the title count 2.
                        if (strings.size() <= 0) {
                          items = new String[1];
                          counter = 0;
                          strings.add(getString(R.string.empty));
                        }
                        // When the array is large enough, toArray fills and returns the same
                        // array.
                        items = strings.toArray(items);
                        // Prepare the dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                        // The dialog can be cancelled, and its title reads name, "has", count and
                        // "referrals" from string resources.
                        builder.setCancelable(true)
                            .setTitle(nameField.getText().toString() + " " + getString(R.string.has) + " " + counter + " " + getString(R.string.referrals))
                            .setItems(items, new DialogInterface.OnClickListener() {
                          // Tapping a name only closes the dialog.
                          public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            dialog.dismiss();
                          }
                        });
                        // show returns the dialog, which is needed to look for its title divider.
                        AlertDialog alert = builder.show();
                        // Looking up the divider may fail on some themes; any exception is ignored
                        // and the dialog stays as shown.
                        try {
                          // titleDivider is looked up by its platform resource name; when found it
                          // takes the dialog background colour.
                          View dividerView = alert.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
                          if (dividerView != null)
                            dividerView.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                        } catch (Exception e) {
                          // Ignore, the divider is optional
                        }
                      }
                    }
                  })
                  .addOnFailureListener(new OnFailureListener() {
                    // The failure message is hidden in guest mode and when the fragment no longer
                    // has an activity.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                      // Make Toast when exception occurs
                      if (!isGuestMode() && getActivity() != null)
                      Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                  });
        }
        else {
          // Make toast saying that the patient needs to be added first
          Toast.makeText(getActivity(), R.string.save_patient_first, Toast.LENGTH_LONG).show();
        }
      }
    });
    // Load the patient names as suggestions when the user touches the referral search field
    referralSearchField.setOnTouchListener(new View.OnTouchListener() {
      // Every touch event on the field starts a new query for all patient names and replaces the
      // suggestions adapter when the result arrives.
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Reads the whole patients collection with the same source setting as the referral query.
        FirebaseFirestore.getInstance().collection("users/" + getUserId() + "/patients")
                .get(firestoreSource)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                  @Override
                  public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                    // Convert query snapshot to a list of patient names
                    if (queryDocumentSnapshots != null) {
                      // One name per patient document, in the order Firestore returns them.
                      ArrayList<String> strings = new ArrayList<>();
                      for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                        Patient patient = documentSnapshot.toObject(Patient.class);
                        strings.add(patient.name);
                      }
                      // Without an activity there is no context for the adapter, so the names are
                      // dropped.
                      if (getActivity() != null) {
                        // AutoCompleteTextView filters these names as the user types and shows the
                        // matches in a one-line dropdown.
                        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, strings);
                        referralSearchField.setAdapter(adapter);
                      }
                    }
                  }
                })
                .addOnFailureListener(new OnFailureListener() {
                  // The failure toast is hidden in guest mode.
                  @Override
                  public void onFailure(@NonNull Exception e) {
                    // Make Toast when exception occurs
                    if (!isGuestMode())
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                  }
                });
        // Returning false leaves the touch to the field's own handling, so focus, cursor and
        // keyboard still work.
        return false;
      }
    });
    // Define what happens when item is selected
    referralSearchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      // Choosing a suggestion already replaces the field text, which the referral watcher stores;
      // this listener adds nothing.
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      }
    });
    // The microphone button starts speech input; the result is appended to the comments in
    // onActivityResult.
    speechButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Animate the button
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
        // The animation plays before the recognizer is started.
        view.startAnimation(animation);
        // Use speech to text
        startSpeechRecognition();
      }
    });
    
    // Opens SignatureActivity for a saved patient, passing the id under "pid". It is started
    // without a result, so signatureView is not refreshed on return; the search button calls
    // loadSignature for that.
    signatureView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The save-first toast stops unsaved patients, whose folder has no name yet.
        if (((PatientFolderActivity)getActivity()).patientId != null && !((PatientFolderActivity)getActivity()).patientId.equals("")) {
          try {
            // The signature screen is an activity inside this app, started with an explicit class.
            Intent i = new Intent(getActivity(), SignatureActivity.class);
            // The id lets the signature screen find the patient's folder.
            i.putExtra("pid", ((PatientFolderActivity)getActivity()).patientId);
            // A plain startActivity, so no result comes back to onActivityResult.
            startActivity(i);
          } catch (ActivityNotFoundException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.application_not_found), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.error) + ": " + e, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(getActivity(), R.string.save_patient_first, Toast.LENGTH_LONG).show();
        }
      }
    });

    // Reloads the signature from the patient folder, for example after returning from the
    // signature screen.
    searchSignatureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Animate the button
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
        v.startAnimation(animation);
        // loadSignature leaves the view unchanged when no signature file is found.
        loadSignature();
      }
    });

    // Finds the signature file the same way as loadSignature and opens it in an image viewer
    // chosen by the user; nothing happens when no file matches.
    viewSignatureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Animate the button
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click);
        v.startAnimation(animation);
        // The ACTION_VIEW intent gets its data and type once a file is found.
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // A fresh StoragePrefs gives the same storage location as photoStorage.
        StoragePrefs prefs = new StoragePrefs(getActivity());
        // Photos of this patient are in this directory
        PatientFolderActivity activity = (PatientFolderActivity) getActivity();
        // Same folder layout as the other photo code.
        File folder = new File(prefs.getStorageLocation() + "/photos/" + activity.patientId);
        File file = null;
        // A missing folder leaves file null and nothing is opened.
        if (folder.exists()) {
          File[] files = folder.listFiles();
          for (int i = 0; i < files.length; i++) {
            // Same name rule as loadSignature: the name contains "sign" but not "thumb", and the
            // last match listed wins.
            if (files[i].getName().contains("sign") && !files[i].getName().contains("thumb")) {
              file = files[i].getAbsoluteFile();
            }
          }
        }
        // Without a matching file the click only plays the animation.
        if (file != null) {
          Uri fileUri;
          // For API 24 and above
          if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 on, a FileProvider content URI is used for the same reason as in the
            // camera flow; the authority must match the app's declared provider.
            fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
          } else {
            fileUri = Uri.fromFile(file);
          }
          try {
            intent.setDataAndType(fileUri, "image/*");
            // The read grant lets the chosen viewer open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser title comes from R.string.select_an_action.
            startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.select_an_action)));
          } catch (ActivityNotFoundException e) {
            // Show a message that something went wrong
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.application_not_found), LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            snackbar.show();
          } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.error) + ": " + e, Toast.LENGTH_LONG).show();
          }
        }
      }
    });

    // Return the inflated view back
    return view;
  }

  /**
   * Launches the platform speech recognizer for a result with speechRequestCode; a missing
   * recognizer app or any other failure gives a toast.
   */
  private void startSpeechRecognition() {
    // ACTION_RECOGNIZE_SPEECH returns its guesses in the EXTRA_RESULTS list read by
    // onActivityResult.
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    // The free-form model suits dictated notes rather than short search phrases.
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // The device's default locale is passed as a language tag such as "en-US", so recognition
    // follows the phone's language.
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());

    try {
      // Started from the fragment, so the result reaches this fragment's onActivityResult.
      startActivityForResult(intent, speechRequestCode);
    } catch (ActivityNotFoundException a) {
      // Show a message that something went wrong
      Toast.makeText(getActivity(), "App missing! " + a, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(getActivity(), getString(R.string.error) + ": " + e, Toast.LENGTH_LONG).show();
    }
  }

  // Open the dialog for sending an SMS over the internet
  private void sendSmsFromGateway(final String phone) {
    // Called by the second item of both SMS menus with the already cleaned number; the dialog is
    // shown on the activity's fragment manager.
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    SmsDialogFragment sms = new SmsDialogFragment();
    Bundle bundle = new Bundle();
    // The recipient is passed under "recipient".
    bundle.putString("recipient", phone);
    // The message starts empty under "message" for the user to write in the dialog.
    bundle.putString("message", "");
    sms.setArguments(bundle);
    // Shown under the tag "dialog", the same tag used for SendMessageDialog.
    sms.show(fragmentManager, "dialog");
  }
}
