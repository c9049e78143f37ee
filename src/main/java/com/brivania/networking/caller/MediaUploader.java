package com.brivania.networking.caller;

import android.webkit.MimeTypeMap;

import java.io.File;

public class MediaUploader {
    public static String getMimeType(File file) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null) type = "image/*"; // fallback type
        return type;
    }
}
