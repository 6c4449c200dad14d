/*
 * Plain stand-in for Google Play's billing service (not to be had here). It knows no purchase, and every purchase
 * is answered unpaid. Only a test's own call to setPurchasedForTest records one.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class PlayBilling {

    public static final int RESULT_USER_CANCELED = 1;

    private static final Set<String> purchased = new HashSet<>();

    private PlayBilling() {
    }

    public static synchronized boolean isPurchased(String sku) {
        return purchased.contains(sku);
    }

    public static int purchase(String sku) {
        return RESULT_USER_CANCELED;
    }

    public static synchronized void setPurchasedForTest(String sku, boolean isPurchased) {
        if (isPurchased) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }
}
