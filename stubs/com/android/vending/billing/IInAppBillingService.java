// Stand-in for the Play Store's in-app billing AIDL interface (IInAppBillingService, API 3) with
// its Stub: only the calls the app makes. asInterface/a hand back a service living in this
// process (the billing stand-in service extends Stub); there is no remote store to reach.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** getSkuDetails under its obfuscated name. */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where the generated AIDL stub wraps
            // it in a proxy.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        /** asInterface under its obfuscated name. */
        public static IInAppBillingService a(IBinder obj) {
            return asInterface(obj);
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            return getSkuDetails(apiVersion, packageName, type, skusBundle);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
