// Stand-in for Firebase Storage: a file store in the running app's files folder.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Application app;

    private FirebaseStorage(Application app) {
        this.app = app;
    }

    /** The file store of the running Application (its files folder). */
    public static synchronized FirebaseStorage getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) instance = new FirebaseStorage(current);
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(app, "");
    }
}
