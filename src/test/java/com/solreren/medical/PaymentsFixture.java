package com.solreren.medical;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.Progress;

import static org.robolectric.Shadows.shadowOf;

/** The payments tab's and the practice book's tests: payments in the store, dates, texts. */
final class PaymentsFixture {
    private PaymentsFixture() {
    }

    /** Stores a payment as the add dialog does (id and userId filled). */
    static void store(String uid, String id, Progress progress) {
        progress.id = id;
        progress.userId = uid;
        FirebaseFirestore.getInstance().collection("users/" + uid + "/progresspayments").document(id).set(progress);
        TestSupport.idle();
    }

    static List<Progress> payments(String uid) {
        return read(FirebaseFirestore.getInstance().collection("users/" + uid + "/progresspayments"), Progress.class);
    }

    static <T> List<T> read(Query query, Class<T> type) {
        Task<QuerySnapshot> task = query.get(Source.CACHE);
        TestSupport.idle();
        List<T> all = new ArrayList<>();
        for (QueryDocumentSnapshot doc : task.getResult()) all.add(doc.toObject(type));
        return all;
    }

    /** Noon of that day (month 0-11). */
    static long at(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 12, 0, 0);
        return cal.getTimeInMillis();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the dialogs' 300 ms resets and the lists' 2 s double-tap guards pass. */
    static void later() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
