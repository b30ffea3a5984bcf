/*
 * Wraps a SQLite file named DB at schema version 1 through a nested SQLiteOpenHelper, and also
 * reads the cloud-edition preference and gets a Firestore instance. Callers construct it with a
 * Context, call open() to put the writable connection in the database field, and call close() when
 * done. The first open() on a device runs onCreate, which creates the tables for patients, drugs,
 * conditions, progress, price list, expenses, health plans and the user profile and seeds one user
 * row.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.firestore.FirebaseFirestore;

public class LocalDatabase {
    public Context context;
    private final DatabaseOpenHelper dbHelper;
    private final FirebaseFirestore firestore;
    private boolean cloudEdition=false;
    /**
     * Null until open() is called; package-private, so classes in this package can run queries on
     * it directly.
     */
    SQLiteDatabase database;

    public LocalDatabase(Context ctx)
    {
        this.context = ctx;
        dbHelper = new DatabaseOpenHelper(context);
        firestore = FirebaseFirestore.getInstance();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {

            // getBoolean throws ClassCastException when the value stored under this key is not a
            // boolean; the catch shows the error and keeps false.
            cloudEdition  = sharedPrefs.getBoolean("isCloudEdition",false);

        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

            cloudEdition = false;

        }
    }
    /**
     * Closing the helper closes the connection open() handed out; the database field still refers
     * to that closed object afterwards.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * getWritableDatabase creates the file and runs onCreate on the first call on a device, and
     * onOpen each time a connection is opened; returning this lets a caller write new
     * LocalDatabase(ctx).open().
     */
    public LocalDatabase open()  {
        database = dbHelper.getWritableDatabase();

        return this;

    }






    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        private final Context context;

        public DatabaseOpenHelper(Context context) {
            // A null cursor factory selects the default cursors; raising the version above 1 makes
            // SQLiteOpenHelper call onUpgrade for existing files.
            super(context, "DB", null, 1);
            this.context = context;

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All statements share one try, so a failing statement skips every later one and the
            // exception is only printed; onCreate still returns normally.
            try {

                // A column declared Integer primary key aliases the SQLite rowid, so inserts that
                // omit id, like the seeded user row, get the next free integer.
                db.execSQL("create table patient_drugs (id Integer primary key, pid Integer, drugname text, drugid Integer);");
                db.execSQL("create table patient_conditions (id Integer primary key, pid Integer, conditionid Integer);");


                db.execSQL("create table pricelist (id Integer primary key, name text, cost text, cost_other text, category text);");

                db.execSQL("create table user (id Integer primary key, name text, password text, message text, office text, currency text, terms text, specialty text, degree text, website text, fb text, linkdin text, email text, country text );");
                db.execSQL("create table conditions (id Integer primary key, name text);");
                db.execSQL("create table progress (id Integer primary key, pid Integer, name text, cost text,  notes text,  paid text, comments text, date text, payment_method text, receipt text, cost_other text, category text, healthplan_description text, copay text, healthplan_completed text);");

                db.execSQL("create table patients (id Integer primary key, name text not null, email text, phone1 text, phone2 text, address text, occupation text, insurance_company text, insurance_number text, city text, status text, medical_alerts text, gender text, comments text, birthdate text, referred text, recall_date text, recall_date_2 text, recall_notes text, send_sms_status text, patient_number text, registration_date text, postcode text, medical_prescription text, medical_diagnosis text, medical_comments text, icd text);");

                db.execSQL("create table expenses (id Integer primary key, amount text, details text, month text, year text);");
                db.execSQL("create table drugs (id Integer primary key, name text);");

                db.execSQL("create table healthplans (id Integer primary key, name text, copay text, type text);");

                // Default values:

                db.execSQL("INSERT INTO user (message, office, password) VALUES ('Medical examination automatic reminder', '', '0000');");
            }
            catch (android.database.SQLException e){
                e.printStackTrace();
            }

        }

        /**
         * The empty body replaces the base behaviour, which throws on a version downgrade, so a
         * file with a higher version opens with its tables as they are.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            if (!db.isReadOnly()) {
                // Enable foreign key constraints
                db.execSQL("PRAGMA foreign_keys=ON;");
            }

        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        }

    }



}
