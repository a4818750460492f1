/*
 * Receives the billing service binder for IabHelper, checks that version 3 in-app billing is
 * supported, and records whether subscriptions are. It reports exactly one result to the setup
 * listener on each connection, and only marks the helper set up on success. A disconnect clears
 * the service so later calls see it gone.
 */
package com.valrezo.Lyrics;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * IabHelper's connection to the billing service: checks billing support once bound and reports
 * the setup to the listener.
 */
final class IabHelper$1 implements ServiceConnection {

    IabHelper$1(IabHelper helper, IabHelper.SetupListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A bind can complete after dispose; returning early keeps a disposed helper from getting
        // a service again, and the listener is then never called.
        if (helper.disposed) {
            return;
        }
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        if (helper.service == null) {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            return;
        }
        String packageName = LyricApp.instance.getPackageName();
        try {
            // A nonzero answer ends setup with the service's own code, so setupDone stays false
            // and checkSetupDone will reject later operations.
            int response = helper.service.isBillingSupported(3, packageName, "inapp");
            if (response != 0) {
                helper.subscriptionsSupported = false;
                listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                return;
            }
            // Missing subscription support only clears the flag; it does not fail setup.
            helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
            helper.setupDone = true;
        } catch (RemoteException e) {
            // -1001 is the helper's own remote-exception code, which getResponseDesc renders as
            // "-1001:Remote exception".
            listener.onSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
            return;
        }
        listener.onSetupFinished(new IabResult(0, "Setup successful."));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // setupDone is left as it was, so callers must check service for null themselves.
        helper.service = null;
    }

    private final IabHelper helper;
    private final IabHelper.SetupListener listener;
}
