/*
 * Shows the signed-in user's patients from Firestore in a list with an autocomplete search box,
 * and opens a patient's folder when one is picked. Four loaders (by name, by registration date in
 * either order, and by recent visits) clear and refill shared parallel lists: ids, names and
 * subtitles hold one entry per patient, and searchTerms holds three. refreshPatientList then
 * rebuilds the adapters from those lists, and a loading flag stops two loads from interleaving.
 * The options menu adds password-confirmed deletion of all patients and local photos, printing,
 * CSV export from the local cache, and a display setting.
 */
package com.solreren.medical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.Patient;
import model.Progress;

public class PatientsActivity extends AppCompatActivity {
    /**
     * Set to the activity in onCreate; the callbacks use it for strings, toasts and the
     * FileProvider lookup.
     */
    Context context;
    Toolbar toolbar;
    ListView patientsList;
    AutoCompleteTextView searchInput;
    /**
     * Runs parallel to ids and subtitles: position i of each list describes the same patient, so a
     * row position can index any of them.
     */
    ArrayList<String> names = new ArrayList<>();
    /**
     * Firestore document ids of the listed patients, in display order. Every loader clears this
     * list before refilling it, and the delete-all menu item checks its size to decide whether
     * anything is listed.
     */
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> subtitles = new ArrayList<>();
    /**
     * Holds three entries per patient in ids order (name, phone1, phone2), so patient i owns
     * positions 3i to 3i+2. Entries may be null or empty; the fixed layout is what lets a picked
     * suggestion be mapped back to ids.
     */
    ArrayList<String> searchTerms = new ArrayList<>();
    TextView emptyView;
    public StoragePrefs storage;
    /**
     * True while a list load is in flight. Each loader refuses to start while it is set, because
     * every loader clears and refills the same shared lists.
     */
    boolean loading;
    PatientListAdapter adapter;
    /**
     * Read from the patientsShowLastVisit preference in onCreate, and kept at true when that read
     * throws.
     */
    boolean showLastVisit = true;
    /**
     * Passed to each new PatientListAdapter; onCreate reads it from preferences and the
     * list-settings dialog changes it.
     */
    boolean showProfilePicture = true;
    DateFormatter dateFormatter = new DateFormatter();
    /**
     * Time of the last accepted row tap on the elapsedRealtime clock, used for a two-second guard
     * against double taps.
     */
    private long lastClickTime = 0;
    private ProgressBar progressBar;
    /**
     * Read source for the list loaders and the delete-all query. DEFAULT lets Firestore try the
     * server and fall back to its local cache when offline, while the exports and the per-patient
     * lookups ask for CACHE explicitly.
     */
    Source source = Source.DEFAULT;

    /**
     * The stored user id builds every Firestore collection path used here, as users/<id>/patients
     * or users/<id>/progresspayments.
     */
    private String getStoredUserId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("userid", "");
    }

    /**
     * When this flag is set, failed queries show no toast; the rest of each failure handler still
     * runs.
     */
    private boolean isGuestMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("guest_mode", false);
    }

    /**
     * Escapes a value for a double-quoted CSV cell by doubling each quote, and turns null into an
     * empty cell; the caller adds the surrounding quotes. Example: a"b becomes a""b and is written
     * as "a""b", which a CSV reader reads back as a"b.
     */
    private static String csvField(String value) {
        return value == null ? "" : value.replace("\"", "\"\"");
    }

    /**
     * Delegates entirely to LicenseChecker and passes showErrors through as given; addPatientClick
     * calls it with false.
     */
    private boolean canAddPatient(boolean showErrors) {
        return new LicenseChecker(this, showErrors).verifyLicense();
    }

    // Directories whose name contains "logo" are not emptied recursively
    public static boolean deleteDirectory(File path) {
        // A missing path skips the listing and goes straight to the final delete, whose result is
        // returned.
        if (path.exists()) {
            File[] files = path.listFiles();
            // listFiles returns null when path is not a directory or cannot be listed; the method
            // then returns true without deleting anything.
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                // A subdirectory is emptied recursively before the loop moves on. A directory
                // whose name contains logo gets a plain File.delete, which only removes an empty
                // directory. The results of the inner deletes are ignored.
                if (files[i].isDirectory() && !files[i].getName().contains("logo")) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        // The result reports only whether path itself was removed; it is false when any child,
        // such as a non-empty logo directory, is still inside.
        return (path.delete());
    }

    private void hideProgress() {
        // Hides the bar only when it is visible; the null check covers a layout that has no
        // progressBar view.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads all patients ordered by name. The lists are cleared at once, before the query
     * returns, so the shared state stays empty until onSuccess refills it. The sort choice is
     * stored only after a successful load.
     */
    private void loadPatientsByName() {
        // A request made while another load is running is dropped with a please-wait toast, not
        // queued.
        if (loading) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is raised before the lists are cleared, so a second tap during the query is
        // refused.
        loading = true;
        ids.clear();
        names.clear();
        subtitles.clear();
        searchTerms.clear();
        showProgress();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Firestore's orderBy leaves out documents that lack the ordered field, so a patient
        // without a name field does not appear in this list.
        db.collection("users/" + getStoredUserId() + "/patients")
                .orderBy("name")
                .get(source)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (snapshot != null) {
                            // Each document fills one slot in ids, names and subtitles and three
                            // consecutive slots in searchTerms. This keeps the three-per-patient
                            // layout that the suggestion click relies on.
                            for (QueryDocumentSnapshot doc : snapshot) {
                                // toObject maps the document fields onto Patient; the id comes
                                // from the mapped object's id field, not from doc.getId().
                                Patient patient = doc.toObject(Patient.class);
                                ids.add(patient.id);
                                names.add(patient.name);
                                // The subtitle is the localized registration-date label followed
                                // by the date as formatted by DateFormatter.formatDayMonthYear.
                                subtitles.add(context.getString(R.string.registration_date) + " " + dateFormatter.formatDayMonthYear(patient.registrationDate, true));
                                searchTerms.add(patient.name);
                                searchTerms.add(patient.phone1);
                                searchTerms.add(patient.phone2);
                            }
                            // Both adapters are rebuilt from the refilled lists before the count
                            // label is updated.
                            refreshPatientList();
                            if (ids != null) {
                                // The count label is written inside a try block, so a layout
                                // without that view, which makes findViewById return null, still
                                // leaves the list shown.
                                try {
                                    TextView desc = findViewById(R.id.search_patients_description);
                                    desc.setText(String.valueOf(ids.size()) + " " + getString(R.string.records));
                                } catch (Exception e) {
                                }
                            }
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PatientsActivity.this).edit();
                            // Storing the key makes onCreate reopen the screen in this order. The
                            // value must match one of the strings onCreate compares against.
                            editor.putString("patientsSortBy", "name");
                            editor.apply();
                            hideProgress();
                            loading = false;
                        }
                        // Reached for both a null and a non-null snapshot, so every successful
                        // query clears the spinner and the loading flag.
                        hideProgress();
                        loading = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@androidx.annotation.NonNull Exception e) {
                // Failures stay silent for guests. In every case the spinner is hidden and loading
                // is cleared, so later loads can run.
                if (!isGuestMode()) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
                hideProgress();
                loading = false;
            }
        });
    }

    /**
     * Follows the same flow as loadPatientsByName, but ordered by registrationDate with the oldest
     * first, and stored as IDasc.
     */
    private void loadPatientsByRegistrationAsc() {
        if (loading) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_LONG).show();
            return;
        }
        loading = true;
        ids.clear();
        names.clear();
        subtitles.clear();
        searchTerms.clear();
        showProgress();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Patients without a registrationDate field are left out of this ordered query.
        db.collection("users/" + getStoredUserId() + "/patients")
                .orderBy("registrationDate", Query.Direction.ASCENDING)
                .get(source)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (snapshot != null) {
                            for (QueryDocumentSnapshot doc : snapshot) {
                                Patient patient = doc.toObject(Patient.class);
                                ids.add(patient.id);
                                names.add(patient.name);
                                subtitles.add(context.getString(R.string.registration_date) + " " + dateFormatter.formatDayMonthYear(patient.registrationDate, true));
                                searchTerms.add(patient.name);
                                searchTerms.add(patient.phone1);
                                searchTerms.add(patient.phone2);
                            }
                            refreshPatientList();
                            if (ids != null) {
                                try {
                                    TextView desc = findViewById(R.id.search_patients_description);
                                    desc.setText(String.valueOf(ids.size()) + " " + getString(R.string.records));
                                } catch (Exception e) {
                                }
                            }
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PatientsActivity.this).edit();
                            // IDasc is the string onCreate maps back to this loader.
                            editor.putString("patientsSortBy", "IDasc");
                            editor.apply();
                            hideProgress();
                            loading = false;
                        }
                        hideProgress();
                        loading = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@androidx.annotation.NonNull Exception e) {
                if (!isGuestMode()) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
                hideProgress();
                loading = false;
            }
        });
    }

    /**
     * Newest registrations come first, the same order the PDF and CSV exports use; the choice is
     * stored as IDdesc.
     */
    private void loadPatientsByRegistrationDesc() {
        if (loading) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_LONG).show();
            return;
        }
        loading = true;
        ids.clear();
        names.clear();
        subtitles.clear();
        searchTerms.clear();
        showProgress();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users/" + getStoredUserId() + "/patients")
                .orderBy("registrationDate", Query.Direction.DESCENDING)
                .get(source)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (snapshot != null) {
                            for (QueryDocumentSnapshot doc : snapshot) {
                                Patient patient = doc.toObject(Patient.class);
                                ids.add(patient.id);
                                names.add(patient.name);
                                subtitles.add(context.getString(R.string.registration_date) + " " + dateFormatter.formatDayMonthYear(patient.registrationDate, true));
                                searchTerms.add(patient.name);
                                searchTerms.add(patient.phone1);
                                searchTerms.add(patient.phone2);
                            }
                            refreshPatientList();
                            if (ids != null) {
                                try {
                                    TextView desc = findViewById(R.id.search_patients_description);
                                    desc.setText(String.valueOf(ids.size()) + " " + getString(R.string.records));
                                } catch (Exception e) {
                                }
                            }
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PatientsActivity.this).edit();
                            // IDdesc is the string onCreate maps back to this loader.
                            editor.putString("patientsSortBy", "IDdesc");
                            editor.apply();
                            hideProgress();
                            loading = false;
                        }
                        hideProgress();
                        loading = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@androidx.annotation.NonNull Exception e) {
                if (!isGuestMode()) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
                hideProgress();
                loading = false;
            }
        });
    }

    /**
     * Opens a patient folder with no pid extra, but only when the license check passes. finish
     * closes this list, so going back from the folder does not return to this instance.
     */
    public void addPatientClick(View v) {
        if (!canAddPatient(false)) {
            return;
        }
        Intent intent = new Intent(this, PatientFolderActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reads every patient document with no ordering and collects all ids before any delete starts,
     * then issues one delete per document. The deletes are not awaited: the toast and finish
     * follow at once, so the activity can close before the cloud deletions complete.
     */
    public void deleteAllPatients() {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users/" + getStoredUserId() + "/patients")
                .get(source)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (snapshot != null) {
                            ArrayList<String> patientIds = new ArrayList<>();
                            for (QueryDocumentSnapshot doc : snapshot) {
                                Patient patient = doc.toObject(Patient.class);
                                patientIds.add(patient.id);
                            }
                            for (String id : patientIds) {
                                db.collection("users/" + getStoredUserId() + "/patients")
                                        .document(id)
                                        .delete();
                            }
                            Toast.makeText(context, getString(R.string.deleted), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@androidx.annotation.NonNull Exception e) {
                if (!isGuestMode()) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Creates a fresh PatientListAdapter over the shared lists on each call, so a changed
     * showProfilePicture takes effect. This method only hides the empty view, when at least one
     * name is present.
     */
    public void refreshPatientList() {
        adapter = new PatientListAdapter(this, names, ids, subtitles, showProfilePicture);
        patientsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (names != null && names.size() != 0) {
            emptyView.setVisibility(View.GONE);
        }

        // Suggestions come from all three terms of each patient, so typing part of a phone number
        // offers matches as well as names.
        SearchableListAdapter searchAdapter = new SearchableListAdapter(this, android.R.layout.simple_dropdown_item_1line, searchTerms);
        searchInput.setAdapter(searchAdapter);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The stored language is applied to the resource configuration before setContentView,
            // so the layout and strings inflated below use it; Auto keeps the system locale. Any
            // exception shows a toast, and the screen continues in the current locale.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String language = sharedPref.getString("appLanguage", "Auto");
            if (!language.equals("Auto")) {
                Locale locale;
                locale = new Locale(language);
                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                Configuration config = resources.getConfiguration();
                config.locale = locale;
                // Locale.setDefault changes the process-wide default used by formatting calls, and
                // setLayoutDirection picks right-to-left for languages that need it.
                Locale.setDefault(locale);
                config.setLayoutDirection(locale);
                resources.updateConfiguration(config, metrics);
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_change_language) + e, Toast.LENGTH_LONG).show();
        }
        context = this;
        setContentView(R.layout.n);

        patientsList = findViewById(R.id.patients_list);
        emptyView = findViewById(R.id.empty_list_patients);
        progressBar = findViewById(R.id.progressBar);
        // The search box lives in a separately inflated view. That view becomes the toolbar's
        // custom view below and is not part of the activity layout.
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.search_actionbar, null);
        searchInput = v.findViewById(R.id.auto_search);
        searchInput.setHint(getString(R.string.namesphonenumbers));
        // The full-width suggestion dropdown is applied only on API 24 and above.
        if (Build.VERSION.SDK_INT > 23) {
            searchInput.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        toolbar = findViewById(R.id.my_patients_toolbar);
        setSupportActionBar(toolbar);
        // Toolbar setup is skipped when the layout has no toolbar; getSupportActionBar is used
        // only inside this check.
        if (toolbar != null) {
            toolbar.setTitle(R.string.title_activity_patients);
            toolbar.setSubtitle(R.string.subtitle_activity_patients);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setCustomView(v);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        // Prefix the search hint with a search icon
        try {
            String hintText = searchInput.getHint().toString();
            Drawable d = getResources().getDrawable(android.R.drawable.ic_menu_search);
            // Three spaces lead the hint, and the ImageSpan replaces the middle one (characters 1
            // to 2) with the search icon, leaving a space on each side. The icon is a square 1.25
            // times the text size: 40 px text gives 50 px. Any failure leaves the plain hint.
            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            ssb.append(hintText);
            int textSize = (int) (searchInput.getTextSize() * 1.25);
            d.setBounds(0, 0, textSize, textSize);
            ImageSpan span = new ImageSpan(d);
            ssb.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchInput.setHint(ssb);
        } catch (Exception e) {
        }

        // Each preference read falls back to its default and shows the exception if it throws, as
        // SharedPreferences does when a key was stored with another type.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        showLastVisit = true;
        try {
            showLastVisit = SP.getBoolean("patientsShowLastVisit", true);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            showLastVisit = true;
        }
        showProfilePicture = true;
        try {
            showProfilePicture = SP.getBoolean("patientsShowProfilePicture", true);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            showProfilePicture = true;
        }
        String sortPref = "name";
        try {
            sortPref = SP.getString("patientsSortBy", "name");
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            sortPref = "name";
        }
        // The stored key picks the first loader to run. Any value other than the three the loaders
        // write starts no load, which leaves the list empty.
        if (sortPref.equals("name")) {
            loadPatientsByName();
        } else if (sortPref.equals("IDasc")) {
            loadPatientsByRegistrationAsc();
        } else if (sortPref.equals("IDdesc")) {
            loadPatientsByRegistrationDesc();
        }

        // Picking a suggestion scans searchTerms for the first entry equal to the box text. When
        // two patients share a name or number, the earlier patient in the list is opened.
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                String search = searchInput.getText().toString();
                int size = searchTerms.size();
                int p;
                for (p = 0; p < size; ++p) {
                    if (search.equals(searchTerms.get(p))) {
                        // Each patient contributes three search terms: name, phone1, phone2
                        Intent intent = new Intent(PatientsActivity.this, PatientFolderActivity.class);
                        // Integer division maps the matched term back to its patient: p = 4 is the
                        // second patient's phone1, and 4 / 3 = 1 selects ids.get(1).
                        intent.putExtra("pid", ids.get(p / 3));
                        startActivity(intent);
                        finish();
                        break;
                    }
                }
            }
        });

        patientsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Taps within 2000 ms of the last accepted tap are ignored, so a double tap opens
                // only one folder.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                Intent intent = new Intent(PatientsActivity.this, PatientFolderActivity.class);
                // The row position indexes ids directly, because the adapter was built from the
                // same ordered lists.
                intent.putExtra("pid", ids.get(position));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // MenuBuilder is the support library's menu class; enabling optional icons makes item
        // icons show in the overflow menu too.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        getMenuInflater().inflate(R.menu.h, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_all:
                // The check counts the patients currently loaded in this list, not what the cloud
                // holds; with none, no dialog opens.
                if (ids.size() <= 0) {
                    Toast.makeText(context, getString(R.string.not_found), Toast.LENGTH_LONG).show();
                } else {
                    // The dialog body is built in code: a centered warning text above a masked
                    // password field.
                    LinearLayout l = new LinearLayout(this);
                    l.setOrientation(LinearLayout.VERTICAL);
                    l.setFocusable(true);
                    final EditText password = new EditText(this);
                    TextView message = new TextView(this);
                    l.addView(message);
                    l.addView(password);
                    message.setFocusableInTouchMode(true);
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    password.setHint(R.string.hint_password);
                    LinearLayout.LayoutParams m = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    message.setLayoutParams(m);
                    m.setMargins(0, 10, 0, 0);
                    message.setText(getString(R.string.delete_all_patients_warning) + "\n" + getString(R.string.delete_all_patients_cloud));
                    message.setTextSize(15);
                    message.setGravity(Gravity.CENTER);
                    password.setGravity(Gravity.CENTER);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setTitle(R.string.delete_all_patients)
                            .setView(l).setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // storage is created here so the success callback can find the
                                    // photos folder through getStorageLocation.
                                    storage = new StoragePrefs(context);
                                    // Deletion proceeds only when the entered text is the signed-in account's password;
                                    // a guest, who has no account, leaves it blank
                                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                    // A signed-in user must type a non-empty password, which is
                                    // checked by signing in again with the account's email. A
                                    // guest's blank entry is wrapped in an already-completed
                                    // Tasks.forResult, so both cases share the same success path.
                                    if (user == null ? password.getText().toString().trim().equals("") : !password.getText().toString().equals("")) {
                                        (user == null ? Tasks.<AuthResult>forResult(null) : FirebaseAuth.getInstance().signInWithEmailAndPassword(user.getEmail(), password.getText().toString()))
                                                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                                                    @Override
                                                    public void onSuccess(AuthResult result) {
                                                        // Local photos are removed before the cloud query
                                                        // starts, whatever the outcome of deleteAllPatients.
                                                        File patientsPhotosFolder = new File(storage.getStorageLocation() + "/photos/");
                                                        if (patientsPhotosFolder.isDirectory()) {
                                                            deleteDirectory(patientsPhotosFolder);
                                                        }
                                                        deleteAllPatients();
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@androidx.annotation.NonNull Exception e) {
                                                        // Any sign-in failure, not only a wrong password,
                                                        // reports the wrong-password message.
                                                        Toast.makeText(context, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    } else {
                                        Toast.makeText(context, getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    // builder.show returns the dialog so the platform title divider can be
                    // recolored. getIdentifier looks the id up by name in the android package, and
                    // the null check covers themes that lack that view.
                    Dialog d = builder.show();
                    try {
                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                        View divider = d.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                        }
                    } catch (Exception e) {
                    }
                }
                // Returning here skips the shared return at the end; the item counts as handled
                // whether or not the dialog opened.
                return true;
            case R.id.action_patients_export_pdf:
                // The printout lists only what the local Firestore cache holds (Source.CACHE),
                // newest registrations first. A failed cache read shows the error except in guest
                // mode.
                FirebaseFirestore pdfDb = FirebaseFirestore.getInstance();
                pdfDb.collection("users/" + getStoredUserId() + "/patients")
                        .orderBy("registrationDate", Query.Direction.DESCENDING)
                        .get(Source.CACHE)
                        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot snapshot) {
                                if (snapshot != null) {
                                    ArrayList<String> pdfIds = new ArrayList<>();
                                    ArrayList<String> pdfPhone1 = new ArrayList<>();
                                    ArrayList<String> pdfPhone2 = new ArrayList<>();
                                    ArrayList<String> pdfNames = new ArrayList<>();
                                    ArrayList<String> pdfEmails = new ArrayList<>();
                                    for (QueryDocumentSnapshot doc : snapshot) {
                                        Patient patient = doc.toObject(Patient.class);
                                        pdfIds.add(patient.id);
                                        pdfNames.add(patient.name);
                                        // Null phone numbers become empty strings for printing,
                                        // while emails are passed on unchanged, null included.
                                        String phone1 = patient.phone1 != null ? patient.phone1 : "";
                                        String phone2 = patient.phone2 != null ? patient.phone2 : "";
                                        pdfPhone1.add(phone1);
                                        pdfPhone2.add(phone2);
                                        pdfEmails.add(patient.email);
                                    }
                                    // The print framework shows its own dialog, which offers
                                    // printing or saving as PDF. The adapter gets four parallel
                                    // lists with one entry per patient in query order.
                                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                                    String jobName = "Folda _patients_list";
                                    printManager.print(jobName, new PatientListPrintAdapter(PatientsActivity.this, pdfNames, pdfPhone1, pdfPhone2, pdfEmails), null);
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@androidx.annotation.NonNull Exception e) {
                        if (!isGuestMode()) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            case R.id.action_export_csv:
                // The dialog explains the export before it runs. OK starts it, and the negative
                // button opens an app-store listing through a view intent.
                AlertDialog.Builder csvBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                csvBuilder
                        .setMessage(getString(R.string.export_to_csv_info))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Exports go to the app-specific pictures directory on external
                                // storage, which is created when absent.
                                final File exportDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
                                if (!exportDir.exists()) {
                                    exportDir.mkdirs();
                                }

                                FirebaseFirestore csvDb = FirebaseFirestore.getInstance();
                                csvDb.collection("users/" + getStoredUserId() + "/patients")
                                        .orderBy("registrationDate", Query.Direction.DESCENDING)
                                        .get(Source.CACHE)
                                        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                            @Override
                                            public void onSuccess(QuerySnapshot snapshot) {
                                                if (snapshot != null) {
                                                    // FileOutputStream without append replaces any
                                                    // earlier patients.csv in that directory.
                                                    File file = new File(exportDir, "patients.csv");
                                                    ArrayList<String> csvIds = new ArrayList<>();
                                                    ArrayList<String> csvPhone1 = new ArrayList<>();
                                                    ArrayList<String> csvPhone2 = new ArrayList<>();
                                                    ArrayList<String> csvNames = new ArrayList<>();
                                                    ArrayList<String> csvDates = new ArrayList<>();
                                                    ArrayList<String> csvEmails = new ArrayList<>();
                                                    ArrayList<String> csvAddresses = new ArrayList<>();
                                                    ArrayList<String> csvCities = new ArrayList<>();
                                                    ArrayList<String> csvPostcodes = new ArrayList<>();
                                                    ArrayList<String> csvReferred = new ArrayList<>();
                                                    Calendar calendar = Calendar.getInstance();
                                                    // Dates use a fixed year-month-day
                                                    // hour:minute:second pattern with Locale.US digits,
                                                    // converted in the device's default time zone by
                                                    // Calendar.
                                                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                                                    for (QueryDocumentSnapshot doc : snapshot) {
                                                        Patient patient = doc.toObject(Patient.class);
                                                        csvIds.add(patient.id);
                                                        csvNames.add(patient.name);
                                                        String phone1 = patient.phone1 != null ? patient.phone1 : "";
                                                        String phone2 = patient.phone2 != null ? patient.phone2 : "";
                                                        csvPhone1.add(phone1);
                                                        csvPhone2.add(phone2);
                                                        csvEmails.add(patient.email);
                                                        csvAddresses.add(patient.address);
                                                        csvCities.add(patient.city);
                                                        csvPostcodes.add(patient.postcode);
                                                        csvReferred.add(patient.referred);
                                                        // If reading or formatting the date throws, the cell
                                                        // reads unavailable and the export continues.
                                                        try {
                                                            calendar.setTimeInMillis(patient.registrationDate);
                                                            csvDates.add(formatter.format(calendar.getTime()));
                                                        } catch (Exception e1) {
                                                            csvDates.add("unavailable");
                                                        }
                                                    }
                                                    FileOutputStream out;
                                                    try {
                                                        out = new FileOutputStream(file);
                                                        OutputStreamWriter outWriter = new OutputStreamWriter(out);
                                                        // Header cells are the localized field labels with
                                                        // colons removed, each wrapped in quotes: a label
                                                        // Phone 1: becomes Phone 1. The ID header is fixed
                                                        // text.
                                                        outWriter.append("\"ID\",\"" + getString(R.string.patient_name).replace(":", "") + "\",\"" + getString(R.string.phone1).replace(":", "") + "\",\"" + getString(R.string.phone2).replace(":", "") + "\",\"" + getString(R.string.email_address).replace(":", "") + "\",\"" + getString(R.string.address).replace(":", "") + "\",\"" + getString(R.string.city).replace(":", "") + "\",\"" + getString(R.string.postcode).replace(":", "") + "\",\"" + getString(R.string.referred_by).replace(":", "") + "\",\"" + getString(R.string.registration_date).replace(":", "") + "\"");
                                                        outWriter.append("\n");
                                                        // Row i takes element i from every list. Each
                                                        // document added exactly one entry to all ten lists,
                                                        // the date list included on both paths, so they stay
                                                        // aligned.
                                                        for (int i = 0, count = csvIds.size(); i < count; i++) {
                                                            outWriter.append("\"" + csvField(csvIds.get(i)) + "\",\"" + csvField(csvNames.get(i)) + "\",\"" + csvField(csvPhone1.get(i)) + "\",\"" + csvField(csvPhone2.get(i)) + "\",\"" + csvField(csvEmails.get(i)) + "\",\"" + csvField(csvAddresses.get(i)) + "\",\"" + csvField(csvCities.get(i)) + "\",\"" + csvField(csvPostcodes.get(i)) + "\",\"" + csvField(csvReferred.get(i)) + "\",\"" + csvField(csvDates.get(i)) + "\"");
                                                            outWriter.append("\n");
                                                        }
                                                        // The writer is closed before the stream, because
                                                        // closing it flushes the buffered text into the
                                                        // file.
                                                        outWriter.close();
                                                        out.close();
                                                        // The saved path stays on screen until dismissed.
                                                        // The empty OK handler exists so the snackbar has an
                                                        // action button, which dismisses it when tapped, and
                                                        // the text is made multi-line so a long path wraps.
                                                        Snackbar snackbar = Snackbar
                                                                .make(findViewById(android.R.id.content), getString(R.string.saved_csv) + file.getPath(), Snackbar.LENGTH_INDEFINITE)
                                                                .setAction(getString(android.R.string.ok), new View.OnClickListener() {
                                                                    public void onClick(View v) {
                                                                    }
                                                                })
                                                                .setActionTextColor(Color.YELLOW);
                                                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                                                                .setSingleLine(false);
                                                        snackbar.show();
                                                    } catch (Exception e) {
                                                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                                                    }
                                                    Uri uri;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                                                    } else {
                                                        uri = Uri.fromFile(file);
                                                    }
                                                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                                    // The MIME type comes from the content resolver, and
                                                    // the read-permission flag lets the chosen app open
                                                    // the provider URI.
                                                    openIntent.setDataAndType(uri, getContentResolver().getType(uri));
                                                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(Intent.createChooser(openIntent, getString(R.string.open_csv_with)));
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@androidx.annotation.NonNull Exception e) {
                                        if (!isGuestMode()) {
                                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("INSTALL WPS", new android.content.DialogInterface.OnClickListener() {
                            // Opens an app-store listing through a view intent; an error, such as
                            // no app to handle the intent, is shown as a toast.
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=cn.wps.moffice_eng");
                                    Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
                                    startActivity(viewIntent);
                                } catch (Exception e) {
                                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                csvBuilder.show();
                break;
            case R.id.action_loading_speed:
                // Opens the list-settings dialog, whose profile-picture switch starts from the
                // stored preference.
                final SharedPreferences sharedPC = PreferenceManager.getDefaultSharedPreferences(this);
                View viewInflated = getLayoutInflater().inflate(R.layout.patients_list_settings, null);

                final Button confirmBtn = (Button) viewInflated.findViewById(R.id.btn_patients_list_settings_done);

                final Switch switchProfilePic = (Switch) viewInflated.findViewById(R.id.patients_list_settings_switch_profile_pic);
                switchProfilePic.setChecked(sharedPC.getBoolean("patientsShowProfilePicture", true));
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(viewInflated);
                // show returns the dialog, so the Done button handler can dismiss it.
                final AlertDialog alertD = alertDialogBuilder.show();
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The two checks are complementary, so exactly one write runs. The adapter
                        // is then rebuilt so rows re-render with the new setting at once.
                        if (switchProfilePic.isChecked()) {
                            sharedPC.edit().putBoolean("patientsShowProfilePicture", true).apply();
                            showProfilePicture = true;
                        }
                        if (!switchProfilePic.isChecked()) {
                            sharedPC.edit().putBoolean("patientsShowProfilePicture", false).apply();
                            showProfilePicture = false;
                        }
                        Toast.makeText(context, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        refreshPatientList();
                        alertD.dismiss();
                    }
                });
                break;
            // The sort items reuse the loaders, which also store the choice for the next onCreate.
            case R.id.action_sort_by_name:
                loadPatientsByName();
                break;
            case R.id.action_sort_by_id_asc:
                loadPatientsByRegistrationAsc();
                break;
            case R.id.action_sort_by_id_desc:
                loadPatientsByRegistrationDesc();
                break;
            default:
                // Other items, the toolbar's up button included, go to the superclass.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Lists patients by latest visit: reads the 50 newest progresspayments entries, keeps the
     * first entry for each patientid, then fills in names from cached patient documents. The query
     * runs newest first, so each subtitle shows that patient's latest visit, and 50 entries yield
     * at most 50 rows.
     */
    public void sortPatientsByRecentProgress(View v) {
        if (loading) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_LONG).show();
            return;
        }
        loading = true;
        // The click animation plays only after the loading check, so a refused tap does not
        // animate.
        Animation click = AnimationUtils.loadAnimation(this, R.anim.image_click);
        v.startAnimation(click);
        ids.clear();
        names.clear();
        subtitles.clear();
        searchTerms.clear();
        showProgress();

        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users/" + getStoredUserId() + "/progresspayments")
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(50)
                .get(source)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (snapshot != null) {
                            DateFormatter df = new DateFormatter();
                            for (QueryDocumentSnapshot doc : snapshot) {
                                Progress prog = doc.toObject(Progress.class);
                                // Example: entries for A, B, A in date order give ids [A, B]; the
                                // later A entry is skipped, so A keeps its newest date. A
                                // placeholder name and three empty search terms keep every list
                                // aligned until the patient's document arrives.
                                if (!ids.contains(prog.patientid)) {
                                    ids.add(prog.patientid);
                                    names.add("");
                                    searchTerms.add("");
                                    searchTerms.add("");
                                    searchTerms.add("");
                                    subtitles.add(context.getString(R.string.last_visit) + " " + df.formatDayMonthYear(prog.date, true));
                                }
                            }
                            // Lookups read the local cache and finish independently, in any order.
                            // Each one finds its current index from its own document id, because
                            // earlier removals may have shifted positions.
                            for (String patientId : ids) {
                                db.collection("users/" + getStoredUserId() + "/patients")
                                        .document(patientId)
                                        .get(Source.CACHE)
                                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                            @Override
                                            public void onSuccess(DocumentSnapshot doc) {
                                                if (doc != null) {
                                                    // A negative index means the id is no longer listed,
                                                    // for example because another load cleared the
                                                    // lists, and the callback stops.
                                                    int index = ids.indexOf(doc.getId());
                                                    if (index < 0) {
                                                        return;
                                                    }
                                                    if (!doc.exists()) { // a visit of a deleted patient: no row
                                                        subtitles.remove(index);
                                                        names.remove(index);
                                                        // Removing at index*3 three times deletes the
                                                        // patient's whole triple, because each removal
                                                        // shifts the next term down: index 2 removes the
                                                        // terms at 6, 7 and 8 in turn.
                                                        searchTerms.remove(index * 3);
                                                        searchTerms.remove(index * 3);
                                                        searchTerms.remove(index * 3);
                                                        ids.remove(index);
                                                    } else {
                                                    Patient patient = doc.toObject(Patient.class);
                                                    names.set(index, patient.name);
                                                    searchTerms.set(index * 3, patient.name);
                                                    searchTerms.set(index * 3 + 1, patient.phone1);
                                                    searchTerms.set(index * 3 + 2, patient.phone2);
                                                    }
                                                    // The list is rebuilt after every lookup, so names
                                                    // appear as their documents arrive.
                                                    refreshPatientList();
                                                    if (ids != null) {
                                                        try {
                                                            TextView desc = findViewById(R.id.search_patients_description);
                                                            desc.setText(String.valueOf(ids.size()) + " " + getString(R.string.records));
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@androidx.annotation.NonNull Exception e) {
                                        if (!isGuestMode()) {
                                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                                        }
                                        // A failed lookup also hides the spinner and clears
                                        // loading, even while other lookups are still pending.
                                        hideProgress();
                                        loading = false;
                                    }
                                });
                            }
                        }
                        // Runs right after the lookups are started, so the list first shows rows
                        // with empty names and their visit dates. loading is cleared here, not
                        // when the lookups finish.
                        refreshPatientList();
                        hideProgress();
                        loading = false;
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@androidx.annotation.NonNull Exception e) {
                if (!isGuestMode()) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
                // loading must be cleared before the fallback call; otherwise loadPatientsByName
                // would refuse to run and only show the please-wait toast.
                hideProgress();
                loading = false;
                // Fall back to the list sorted by name
                loadPatientsByName();
            }
        });
    }
}
