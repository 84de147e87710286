// Local stand-in for the Google Play billing service connection: the service answers that nothing is owned
// (only ownForTest, called by a test itself, adds an owned sku) and that billing is unavailable for purchases.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PlayBilling {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> OWNED = new LinkedHashSet<>();

    private PlayBilling() {
    }

    public static IInAppBillingService connect(Context context) {
        return new Service();
    }

    /** For tests only: makes getPurchases list sku as bought. */
    public static void ownForTest(String sku) {
        synchronized (OWNED) {
            OWNED.add(sku);
        }
    }

    private static final class Service implements IInAppBillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            if ("inapp".equals(type)) {
                synchronized (OWNED) {
                    for (String sku : OWNED) {
                        skus.add(sku);
                        data.add("{\"productId\":\"" + sku + "\"}");
                        signatures.add("");
                    }
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return b;
        }
    }
}
