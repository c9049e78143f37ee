// Stand-in for GlideBitmapPool's GlideBitmapFactory, which no registry here serves: only the members the app calls.
package com.glidebitmappool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class GlideBitmapFactory {

    private GlideBitmapFactory() {
    }

    /**
     * Decodes the file, subsampled by the largest power of two that keeps it at least
     * reqWidth x reqHeight. Throws IllegalArgumentException when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String pathName, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Cannot decode " + pathName);
        }
        return bitmap;
    }
}
