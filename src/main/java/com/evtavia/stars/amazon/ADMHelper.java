/*
 * Checks once, when the class loads, whether the Amazon Device Messaging classes are on the
 * classpath.
 */
package com.evtavia.stars.amazon;

public class ADMHelper {

    public static final boolean IS_ADM_AVAILABLE =
            isClassAvailable("com.amazon.device.messaging.ADM");
    /**
     * The second lookup runs only when ADM itself was found.
     */
    public static final boolean IS_ADM_V2 = IS_ADM_AVAILABLE &&
            isClassAvailable("com.amazon.device.messaging.ADMMessageHandlerJobBase");

    public static boolean isClassAvailable(final String name) {
        try {
            Class.forName(name);
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }
}
