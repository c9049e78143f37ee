// Stand-in for tungdx MediaPicker, which no registry here serves: only the members the app calls.
// One picked item. Its path is the file itself for file URIs; content the picker hands over is
// copied once into the app's cache (cache/mediapicker/) so callers get a real file path.
package vn.tungdx.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaItem {
    private final Uri uri;
    private String path;

    public MediaItem(Uri uri) {
        this.uri = uri;
    }

    /** The item's file path; if the content cannot be copied, the URI string instead. */
    public synchronized String getPathOrigin(Context context) {
        if (path == null) {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else {
                try {
                    path = copyToCache(context);
                } catch (IOException | RuntimeException e) {
                    Log.w("MediaItem", "Cannot copy " + uri, e);
                    return uri.toString();
                }
            }
        }
        return path;
    }

    private String copyToCache(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "mediapicker");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, System.currentTimeMillis() + "-" + displayName(context));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        return file.getAbsolutePath();
    }

    private String displayName(Context context) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // No name: a generic one is used below.
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        return name == null || name.isEmpty() ? "media" : name.replace('/', '_');
    }
}
