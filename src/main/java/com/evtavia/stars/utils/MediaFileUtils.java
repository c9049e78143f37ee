package com.evtavia.stars.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.evtavia.stars.ui.XmppActivity;
import com.brivania.common.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Local media files: paths behind URIs, size limits, and the thumbnails kept in a ".thumb" folder
 * next to each picture (the message rows read them from there).
 */
public final class MediaFileUtils {

    /**
     * Larger videos are refused before compression.
     */
    public static final long MAX_VIDEO_SIZE = 200L * 1000 * 1000;
    private static final int THUMB_SIZE = 300;

    private MediaFileUtils() {
    }

    /**
     * Content URIs are resolved through the media store; anything else is taken as a file path.
     */
    public static String getFilePath(Uri uri, Context context) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.e("MediaFileUtils", "No path for " + uri);
            }
            return null;
        }
        return uri.getPath();
    }

    /**
     * True when the file is small enough to send.
     */
    public static boolean checkFileSize(Uri uri) {
        return new File(uri.getPath()).length() <= MAX_VIDEO_SIZE;
    }

    /**
     * Logs the size, length and bit rate of a video.
     */
    public static void getVidInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Logger.d("MediaFileUtils", "Video " + path + " " + new File(path).length() + " bytes, "
                    + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "x"
                    + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) + ", "
                    + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) + " ms, "
                    + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE) + " bps");
        } catch (Exception e) {
            Logger.e("MediaFileUtils", "No video info for " + path);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Where the thumbnail of a media file is kept: in thumbDir, or in ".thumb" next to the file
     * when thumbDir is null.
     */
    public static String getThumbnailName(File thumbDir, Uri uri, Context context) {
        String path = getFilePath(uri, context);
        File file = new File(path == null ? uri.toString() : path);
        File dir = thumbDir != null ? thumbDir : new File(file.getParentFile(), ".thumb");
        return new File(dir, file.getName()).getPath();
    }

    public static String[] getThumbFileNames(Context context, String[] paths) {
        String[] names = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            names[i] = getThumbnailName(null, Uri.parse(paths[i]), context);
        }
        return names;
    }

    /**
     * Writes a JPEG of at most 300 px a side to the picture's thumbnail place and returns it, or
     * null when the picture cannot be decoded.
     */
    public static File createResizedImagesInCache(XmppActivity activity, Context context, File thumbDir, Uri uri) {
        String path = getFilePath(uri, context);
        Bitmap bitmap = decodeBounded(path, THUMB_SIZE);
        if (bitmap == null) {
            return null;
        }
        return writeThumbnail(bitmap, new File(getThumbnailName(thumbDir, uri, context)));
    }

    /**
     * A frame of the video, also stored as its thumbnail.
     */
    public static Bitmap getThumbnailforVideo(XmppActivity activity, Context context, File thumbDir, Uri uri) {
        String path = getFilePath(uri, context);
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            writeThumbnail(bitmap, new File(getThumbnailName(thumbDir, uri, context)));
        }
        return bitmap;
    }

    /**
     * The picture scaled down to fit the screen.
     */
    public static Bitmap getFullViewPic(String path, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return decodeBounded(path, Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    private static Bitmap decodeBounded(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    private static File writeThumbnail(Bitmap bitmap, File target) {
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return target;
        } catch (Exception e) {
            Logger.e("MediaFileUtils", "Thumbnail not written: " + target);
            return null;
        }
    }
}
