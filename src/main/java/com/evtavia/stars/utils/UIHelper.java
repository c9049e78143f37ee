package com.evtavia.stars.utils;

/**
 * Static helpers for showing entities on screen.
 */
public final class UIHelper {

    /**
     * Tile colours for generated avatars.
     */
    private static final int[] TILE_COLORS = {
            0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF009688,
            0xFF4CAF50, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B, 0xFFF44336
    };

    private UIHelper() {
    }

    /**
     * The same name always gets the same tile colour.
     */
    public static int getColorForName(String name) {
        return TILE_COLORS[Math.floorMod(name.hashCode(), TILE_COLORS.length)];
    }
}
