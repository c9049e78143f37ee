package com.evtavia.stars.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets once and keeps them, since every styled row asks again.
 */
public final class TypefaceUtils {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private TypefaceUtils() {
    }

    /**
     * Returns null when the asset cannot be read, so the text keeps its font.
     */
    public static synchronized Typeface load(AssetManager assets, String path) {
        if (!CACHE.containsKey(path)) {
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(assets, path);
            } catch (RuntimeException e) {
                typeface = null;
            }
            CACHE.put(path, typeface);
        }
        return CACHE.get(path);
    }
}
