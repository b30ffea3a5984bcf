package com.solreren.medical;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.RuntimeEnvironment;

import model.User;

/** What several screens' tests need: a signed-in clinic as the sign-in screen leaves it. */
final class TestSupport {
    private TestSupport() {
    }

    /** Creates and signs in an account, writes users/<uid> and the prefs LoginActivity writes; returns the uid. */
    static String signIn(String email) {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User user = new User();
        user.id = uid;
        user.email = email;
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("userid", uid).putString("useremail", email).putBoolean("guest_mode", false)
                .putString("STORAGE_LOC", context.getExternalFilesDir(null).getPath()).commit();
        idle();
        return uid;
    }

    /** The licence code a paying account has: a prime under the key SubscriptionBilling2.saveCode writes. */
    static void storeLicence() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(new StringBuffer("93004").reverse().toString(), 7919).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
