// Stand-in for Firebase Authentication: email/password accounts kept in memory for the running app.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static Application app;
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();   // by email
    private final Map<String, String> passwords = new HashMap<>();        // by email
    private FirebaseUser currentUser;

    /** The sign-in service of the running Application: each new Application starts with no accounts, signed out. */
    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || app != current) {
            app = current;
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Checks neither password strength nor email format, unlike Firebase, which rejects weak
     * passwords. The task is already complete when returned, while Firebase completes it later.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) return failed("The email address is already in use by another account.");
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email);
        accounts.put(email, user);
        passwords.put(email, password);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // Fails with a plain Exception, where Firebase gives a FirebaseAuthException subclass.
        if (!accounts.containsKey(email) || !passwords.get(email).equals(password)) return failed("The email or password is wrong.");
        return signIn(accounts.get(email));
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        if (accounts.remove(user.getEmail(), user)) passwords.remove(user.getEmail());
        if (currentUser == user) currentUser = null;
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
        });
    }

    private static Task<AuthResult> failed(String message) {
        return Tasks.forException(new Exception(message));
    }
}
