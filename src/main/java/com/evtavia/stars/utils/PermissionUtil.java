package com.evtavia.stars.utils;

import android.Manifest;
import android.os.Build;

/**
 * The runtime permissions the screens ask for.
 */
public class PermissionUtil {

    public static class PermissionList {

        /**
         * What a call needs: camera, microphone and the calendar (the call screen checks the
         * calendar one to decide whether to ask).
         */
        public static String[] getPermission() {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
        }

        /**
         * Reading shared pictures and videos: the media permissions from Android 13, external
         * storage before.
         */
        public static String[] readMedia() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
            }
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }
}
