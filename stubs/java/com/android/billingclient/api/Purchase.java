// Stand-in for Google Play Billing, which no registry here serves: only the members the app calls.
// No Purchase can be made: the only constructor is private and unused, so a user is never paid.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private Purchase() {
    }

    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return "";
    }

    public int getPurchaseState() {
        return PurchaseState.UNSPECIFIED_STATE;
    }

    public List<String> getProducts() {
        return Collections.emptyList();
    }

    public String getOrderId() {
        return null;
    }

    public String getOriginalJson() {
        return "";
    }
}
