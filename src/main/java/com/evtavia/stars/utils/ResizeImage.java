/*
 * Decodes an image file into a downsampled, upright thumbnail, and can also write a larger JPEG
 * copy for upload. decodeSampledBitmapFromFile first reads the EXIF rotation, then reads only the
 * image dimensions. From those it takes a thumbnail sample size from calcSampleSize and a
 * 960-pixel upload sample size from calcSampleSizeUpload. It then decodes and rotates each bitmap,
 * and createUploadFile writes the copy.
 */
package com.evtavia.stars.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.evtavia.stars.persistance.FileBackend;
import com.brivania.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ResizeImage {

    /**
     * Power-of-two factor for the thumbnail. For example, 4000x3000 with size 500: at factor 1 and
     * factor 2, both halves stay above 500, so the factor doubles to 4. At 4, 1500/4 is 375, so
     * the loop stops, 4 is returned and the decode comes out at 1000x750. An image no larger than
     * size on both sides keeps 1.
     */
    public static int calcSampleSize(BitmapFactory.Options options, int size) {
        final int w = options.outWidth;
        final int h = options.outHeight;
        int inSampleSize = 1;
        if (h > size || w > size) {
            final int halfHeight = h / 2;
            final int halfWidth = w / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // halved height and width larger than the requested size.
            while ((halfHeight / inSampleSize) > size && (halfWidth / inSampleSize) > size) {
                    inSampleSize *= 2;
            }
        }
        Logger.i("Bitmapresize"," Calc sample size Image height "+h+" width "+w + " size "+size);
        Logger.i("Bitmapresize"," Calc sample size thumb sample size "+ Integer.toString(inSampleSize));
        return inSampleSize;
    }

    /**
     * Divides the longer side by size and floors the result, without rounding to a power of two. A
     * square image takes the width branch, which gives the same value. For example, 4000x3000 with
     * 960 gives 4000/960, about 4.17, so 4. BitmapFactory rounds a sample size down to a power of
     * two, so 3 would act as 2.
     */
    public static int calcSampleSizeUpload(BitmapFactory.Options options, int size) {
        final int w = options.outWidth;
        final int h = options.outHeight;
        int inSampleSize = 1;

        if(h > w) {
            if(h <= size) {
                inSampleSize = 1;
            } else {
                inSampleSize = (int)Math.floor((float)h/size);
            }
        } else { // if( h <= w)
            if(w <= size) {
                inSampleSize = 1;
            } else {
                inSampleSize = (int)Math.floor((float)w/size);
            }
        }
        Logger.i("Bitmapresize"," Calc sample size Upload height "+(options.outHeight)+" width "+(options.outWidth) + " size "+size);
        Logger.i("Bitmapresize"," Calc sample size Upload "+inSampleSize);

        return inSampleSize;
    }

    /**
     * Returns a thumbnail turned upright from its EXIF orientation, or null when the file can't be
     * decoded. When createUploadFile is true it also writes an "upload_" copy. An unreadable EXIF
     * leaves rotate at 0.
     */
    public static Bitmap decodeSampledBitmapFromFile(String fullFilePath, int reqHeight, boolean createUploadFile) {

        Logger.d("Bitmapresize ", "Filepath : " + fullFilePath + " Create upload file " + Boolean.toString(createUploadFile));

        Bitmap myBitmap = null;
        int orientation = 0;
        int rotate = 0;

        try {
            ExifInterface exif = new ExifInterface(fullFilePath);
             // Only the three plain rotations are handled; mirrored and other orientations leave
             // rotate at 0.
             orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
                    break;
            }
            Logger.i("Exif info ", "Rotate :"+Integer.toString(rotate));
            Logger.i("Exif info ", "Orientation :"+Integer.toString(orientation));

        } catch (IOException e) {
            e.printStackTrace();
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(rotate);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns
        // null. Both sample sizes below are therefore worked out before any pixels are read.
        options.inJustDecodeBounds = true;
        myBitmap = BitmapFactory.decodeFile(fullFilePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calcSampleSize(options, reqHeight);

        int uploadSampleSize = 0;
        if(createUploadFile)
            uploadSampleSize = calcSampleSizeUpload(options, 960);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        myBitmap = BitmapFactory.decodeFile(fullFilePath, options);
        if (myBitmap == null) {
            return null;
        }

        final Bitmap thumbBitmap;
        if(rotate == 0) {
            thumbBitmap = myBitmap;
        } else {
            // Builds a new, filtered, rotated bitmap from the decoded one. When rotate is 0, the
            // decoded bitmap itself is used.
            thumbBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
        }
        Logger.d("Bitmapresize ", "bitmap thumb  : "+ thumbBitmap.getWidth() + " - "+ thumbBitmap.getHeight() + " - " +thumbBitmap.getByteCount());

        if(createUploadFile) {
            // Reuses the options from the thumbnail decode, changing only the sample size.
            options.inSampleSize = uploadSampleSize;
            myBitmap = BitmapFactory.decodeFile(fullFilePath, options);

            final Bitmap uploadBitmap;
            if(rotate == 0) {
                uploadBitmap = myBitmap;
            } else {
                uploadBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
            }
            Logger.d("Bitmapresize ","bitmap upload  : "+ uploadBitmap.getWidth() + " - "+ uploadBitmap.getHeight() + " - " +uploadBitmap.getByteCount());
            createUploadFile(uploadBitmap, fullFilePath);

            Logger.d("Bitmapresize ","bitmap recycle");
            // The upload bitmap is freed once written. The thumbnail is returned and left to the
            // caller.
            uploadBitmap.recycle();
        }

        return thumbBitmap;

    }

    public static void createUploadFile(final Bitmap bitmap, String filePath){
        // For example, "/x/IMG_1.jpg" becomes "upload_IMG_1.jpg". The name is appended to the
        // directory string with no separator added, so that string must already end with one.
        String fileName = "upload_"+new File(filePath).getName();
        Logger.d("Bitmapresize ","Creating upload file with file name " + fileName);
        File uploadFile = null;
        OutputStream out = null;

        try {
            FileBackend.getConversationsImageDirectory();
            final String dir = FileBackend.getConversationsImageDirectory();
            uploadFile = new File(dir+fileName);

            uploadFile.getParentFile().mkdirs();
            // createNewFile returns false when the file exists, and the stream below then
            // truncates and overwrites it.
            uploadFile.createNewFile();

            out = new FileOutputStream(uploadFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }

        Logger.d("Bitmapresize ","Creating upload file - Done  " +uploadFile.getPath());

    }
}
