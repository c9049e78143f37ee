package com.evtavia.stars;

import android.graphics.Bitmap;

/**
 * App-wide settings.
 */
public final class Config {

    /**
     * How avatars are stored and uploaded (group pictures are saved as "<group>.png").
     */
    public static final Bitmap.CompressFormat AVATAR_FORMAT = Bitmap.CompressFormat.PNG;

    private Config() {
    }
}
