// Local stand-in for the Google Play in-app billing service interface (IInAppBillingService, normally AIDL):
// only the calls the app makes. PlayBilling.connect gives the local implementation.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;
}
