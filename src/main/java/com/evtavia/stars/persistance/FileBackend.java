package com.evtavia.stars.persistance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;

import com.evtavia.stars.entities.DownloadableFile;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.StarsConnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Where the app keeps its files: avatars in the app's files folder, conversation media on shared
 * storage (a private folder, and a public one the gallery shows), and the square crops of both.
 */
public class FileBackend {

    private static final String CONVERSATIONS_DIRECTORY = "/Stars/Media/";

    private final Context context;

    /**
     * The service argument is the owning StarsConnect; a plain screen passes null.
     */
    public FileBackend(Context context, StarsConnect service) {
        this.context = context;
    }

    /**
     * The folder for conversation media, ending with "/".
     */
    public static String getConversationsImageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + CONVERSATIONS_DIRECTORY;
    }

    /**
     * Media kept out of the gallery, ending with "/".
     */
    public static String getConversationsPrivateImageDirectory() {
        return getConversationsImageDirectory() + ".private/";
    }

    /**
     * Media the user saved to the gallery, ending with "/".
     */
    public static String getConversationsPublicImageDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/Stars/";
    }

    public static String getConversationsPublicImageDirectoryWithUrl(String name) {
        return getConversationsPublicImageDirectory() + name;
    }

    /**
     * The path for the compressed copy of the file at path that is uploaded instead of it.
     */
    public static String getUploadFileName(String path) {
        return getConversationsImageDirectory() + "upload_" + new File(path).getName();
    }

    /**
     * The path of a file URI; any other URI as its string form.
     */
    public static String getAbsoluteFilePath(Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /**
     * Copies the file at source into directory under name, creating the directory.
     */
    public static void copyFile(String source, String name, String directory) throws IOException {
        File dir = new File(directory);
        dir.mkdirs();
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * The path of the avatar file with this name in the app's files folder.
     */
    public String getAvatarPath(String name) {
        File dir = new File(context.getFilesDir(), "avatars");
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * The avatar at this path cropped to a size x size square, or null when there is none.
     */
    public Bitmap getAvatar(String path, int size) {
        if (path == null) {
            return null;
        }
        return cropCenterSquare(Uri.fromFile(new File(path)), size);
    }

    /**
     * A new file URI in the media folder for the camera to write to: a JPEG for type 1, an MP4
     * video otherwise.
     */
    public Uri getTakePhotoUri(int type, Context context) {
        File dir = new File(getConversationsImageDirectory());
        dir.mkdirs();
        String name = UUID.randomUUID() + (type == 1 ? ".jpg" : ".mp4");
        return Uri.fromFile(new File(dir, name));
    }

    /**
     * The local file of the message: relativeFilePath when it is absolute, else that name (or the
     * message uuid) in the media folder.
     */
    public DownloadableFile getFile(Message message) {
        String path = message.getRelativeFilePath();
        if (path != null && path.startsWith("/")) {
            return new DownloadableFile(path);
        }
        return new DownloadableFile(getConversationsImageDirectory() + (path != null ? path : message.getUuid()));
    }

    /**
     * Copies what the URI points to into the media folder, keeping its name, and returns the copy's
     * file URI.
     */
    public Uri moveFileToLocal(Uri uri) throws IOException {
        File dir = new File(getConversationsImageDirectory());
        dir.mkdirs();
        String name = uri.getLastPathSegment() == null ? UUID.randomUUID().toString()
                : new File(uri.getLastPathSegment()).getName();
        File target = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        return Uri.fromFile(target);
    }

    /**
     * The image at the URI (or at a plain path, as the "avatar" attribute holds) cut to its centred
     * square and scaled to size x size, or null when it cannot be read.
     */
    public Bitmap cropCenterSquare(Uri uri, int size) {
        Bitmap source;
        try (InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - side) / 2;
        int top = (source.getHeight() - side) / 2;
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(square).drawBitmap(source, new Rect(left, top, left + side, top + side),
                new Rect(0, 0, size, size), null);
        return square;
    }

    public Bitmap cropCenterSquareBitmap(Uri uri, int size) {
        return cropCenterSquare(uri, size);
    }
}
