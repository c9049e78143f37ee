// Stand-in for Firebase Storage's StorageReference, which no registry here serves: only the members the app calls.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public final class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; empty, "." and ".." segments are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return new StorageReference(storage, sb.toString());
    }

    /** Copies the content at uri to files/firebase-storage/<path>, replacing what was there. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask(storage.context, uri, new File(storage.root, path));
    }
}
