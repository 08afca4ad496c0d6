// Stands in for Google Play In-app Billing v3's IInAppBillingService AIDL interface (obfuscated as
// a_2, its Stub as a_3). No store is asked: the answer is always "OK, no purchases", i.e. unpaid.
package com.android.vending.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface a_2 {

    /** getPurchases(apiVersion, packageName, type, continuationToken) */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Stub */
    abstract class a_3 {
        /** asInterface: the billing service behind the binder. */
        public static a_2 a(IBinder obj) {
            return new a_2() {
                public Bundle a(int apiVersion, String packageName, String type,
                        String continuationToken) {
                    Bundle purchases = new Bundle();
                    purchases.putInt("RESPONSE_CODE", 0);
                    purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    return purchases;
                }
            };
        }
    }
}
