// Stand-in for Firebase Storage's UploadTask, which no registry here serves: only the members the app calls.
// The copy is done when the task is made; listeners then run on the main thread, as with any
// play-services Task.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UploadTask {
    private final Task<TaskSnapshot> task;

    /**
     * The copy runs on the calling thread and blocks it until done, unlike Firebase, which uploads
     * in the background.
     */
    UploadTask(Context context, Uri source, File target) {
        Task<TaskSnapshot> result;
        try {
            copy(context, source, target);
            result = Tasks.forResult(new TaskSnapshot());
        } catch (IOException | RuntimeException e) {
            // Failures arrive as the IOException or RuntimeException itself, where Firebase
            // reports a StorageException.
            result = Tasks.forException(e);
        }
        this.task = result;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    private static void copy(Context context, Uri source, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File partial = new File(target.getPath() + ".part");
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(partial)) {
            if (in == null) {
                throw new IOException("Cannot open " + source);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            partial.delete();
            throw e;
        }
        if (!partial.renameTo(target)) {
            partial.delete();
            throw new IOException("Cannot write " + target);
        }
    }

    /** The state of a finished upload. */
    public static final class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
