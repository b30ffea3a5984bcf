// Stands in for Firebase Auth (com.google.firebase.auth.FirebaseAuth), a sign-in service that is not
// served here. Accounts (email, password, uid) are kept by the stand-in itself for the life of the
// application instance; nothing is sent anywhere and no mail is sent. Results come through real gms
// Tasks, whose listeners run on the main thread; auth-state listeners are posted to the main thread too.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    // One instance per application instance: a new Application (each Robolectric test has its own)
    // starts with no accounts and nobody signed in.
    private static FirebaseAuth instance;
    private static WeakReference<Object> owner = new WeakReference<>(null);

    private final Map<String, String[]> accounts = new HashMap<>(); // email -> {uid, password}
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        Object application = ActivityThread.currentApplication();
        if (instance == null || owner.get() != application) {
            instance = new FirebaseAuth();
            owner = new WeakReference<>(application);
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = checkedEmail(email, password);
        if (!EMAIL.matcher(key).matches()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is not valid."));
        }
        if (accounts.containsKey(key)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "An account with this email address already exists."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must have at least 6 characters."));
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        accounts.put(key, new String[] {uid.toString(), password});
        return signedIn(key);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = checkedEmail(email, password);
        String[] account = accounts.get(key);
        if (account == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "No account exists for this email address."));
        }
        if (!account[1].equals(password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is wrong."));
        }
        return signedIn(key);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        String key = checkedEmail(email, "-");
        if (!accounts.containsKey(key)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "No account exists for this email address."));
        }
        return Tasks.forResult(null); // a real service would mail a reset link here
    }

    public synchronized void signOut() {
        if (currentUser != null) {
            currentUser = null;
            for (AuthStateListener listener : listeners) {
                tell(listener);
            }
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private static String checkedEmail(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return email.toLowerCase(Locale.ROOT);
    }

    private Task<AuthResult> signedIn(String email) {
        final FirebaseUser user = new FirebaseUser(accounts.get(email)[0], email);
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
        return Tasks.<AuthResult>forResult(() -> user);
    }

    // Like the real service, listeners hear of a change on the main thread, after the call returns.
    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
