// Stand-in for GlideBitmapPool, which no registry here serves: only the members the app calls.
// No bitmaps are pooled: GlideBitmapFactory decodes fresh ones, so there is nothing to clear.
package com.glidebitmappool;

public final class GlideBitmapPool {

    private GlideBitmapPool() {
    }

    public static void initialize(int maxSizeBytes) {
    }

    public static void clearMemory() {
    }
}
