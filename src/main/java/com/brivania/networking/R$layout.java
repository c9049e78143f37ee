package com.brivania.networking;

/**
 * Layout id for the custom progress dialog.
 */
public final class R$layout {
    public static final int dialog_custom_progress = 2131558526;
}
