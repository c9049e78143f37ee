// Stand-in for the OpenPGP API's OpenPgpUtils, which no registry here serves: only the members the app calls.
package org.openintents.openpgp.util;

import java.util.Locale;

public final class OpenPgpUtils {

    private OpenPgpUtils() {
    }

    /** The 64-bit key id as "0x" and 16 upper-case hex digits, e.g. 0x00000000DEADBEEF. */
    public static String convertKeyIdToHex(long keyId) {
        return "0x" + String.format(Locale.ROOT, "%016X", keyId);
    }
}
