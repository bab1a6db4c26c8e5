// Stand-in for Firebase Storage: a finished copy into the local file store; its completion is a play-services Task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Unlike Firebase's UploadTask, this is not itself a Task.
 */
public class UploadTask {
    private final Task<TaskSnapshot> task;

    UploadTask(Task<TaskSnapshot> task) {
        this.task = task;
    }

    /** The listener is called on the main Looper with the completed Task. */
    public Task<TaskSnapshot> addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        return task.addOnCompleteListener(listener);
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        /** The file: Uri of the stored copy. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
