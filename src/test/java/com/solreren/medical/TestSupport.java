package com.solreren.medical;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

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

    /**
     * FileProvider keeps the roots it first resolved in a static cache, but every test has its own
     * files folders: forgets them, so content uris of this test's files resolve.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
