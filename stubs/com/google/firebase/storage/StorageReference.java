// Stand-in for Firebase Storage: a path in the local file store (under the app's files folder).
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Copies the bytes synchronously into a file under the app's files folder and returns an already
 * finished task, unlike Firebase Storage, which uploads to the cloud in the background.
 */
public class StorageReference {
    private final Context context;
    private final String path;

    StorageReference(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(context, p);
    }

    /** Copies what the Uri holds, through the ContentResolver. */
    public UploadTask putFile(Uri uri) {
        return upload(() -> context.getContentResolver().openInputStream(uri));
    }

    public UploadTask putBytes(byte[] bytes) {
        return upload(() -> new ByteArrayInputStream(bytes));
    }

    private UploadTask upload(Callable<InputStream> source) {
        File file = new File(context.getFilesDir(), path);
        try (InputStream in = source.call()) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(Uri.fromFile(file))));
        } catch (Exception e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }
}
