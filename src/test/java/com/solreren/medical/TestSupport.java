package com.solreren.medical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.PlayStoreAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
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
        forgetFileProviderRoots();
        forgetSnackbars();
        idle();
        return uid;
    }

    /**
     * A paying account, as the app learns it: the store (billing stand-in) owns a monthly
     * subscription, and the app's own SubscriptionManager stores the licence code from it.
     */
    static void storeLicence() {
        PlayStoreAccount.addPurchase("monthly", true);
        new SubscriptionManager(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
    }

    /**
     * A subscriber as the main screen knows one: the store owns a monthly subscription, and the
     * app's own Subscription screen records it.
     */
    static void subscribe() {
        PlayStoreAccount.addPurchase("monthly", true);
        Robolectric.buildActivity(Subscription.class).setup();
        idle();
    }

    /**
     * FileProvider keeps the roots it resolved (this test's files dirs) in a static cache that
     * outlives the test; each test's app has new dirs, so the cache is emptied as a new device's is.
     */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Material's SnackbarManager is a static singleton whose timeouts die with a test's looper, so a
     * snackbar left showing by an earlier test would hold this test's snackbars back: a new device
     * starts with none.
     */
    static void forgetSnackbars() {
        try {
            java.lang.reflect.Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
