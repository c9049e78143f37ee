// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData, which no registry here serves: only the members the app calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    /** The deep link carried by the dynamic link. */
    public Uri getLink() {
        return link;
    }
}
