package com.evtavia.stars.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keys for the disk cache of media thumbnails.
 */
public final class ImageCache {

    private ImageCache() {
    }

    /**
     * An MD5 hex digest of the key, so any string gives a safe file name; the hash code is the
     * fallback where MD5 is missing.
     */
    public static String hashKeyForDisk(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
