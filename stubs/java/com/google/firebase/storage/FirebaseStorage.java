// Stand-in for Firebase Storage, which no registry here serves: only the members the app calls.
// The "bucket" is the folder firebase-storage/ under the app's files dir.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public final class FirebaseStorage {
    private static FirebaseStorage instance;

    final Context context;
    final File root;

    private FirebaseStorage(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "firebase-storage");
    }

    /** The instance of the running application (a new one when the application changes, as between tests). */
    public static synchronized FirebaseStorage getInstance() {
        Context context = appContext();
        if (instance == null || instance.context != context) {
            if (context == null) {
                throw new IllegalStateException("No application context for FirebaseStorage");
            }
            instance = new FirebaseStorage(context);
        }
        return instance;
    }

    /** The reference to the root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The running application (there is no FirebaseApp to take it from here). */
    private static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
