/*
 * Holds the state shared by the billing connection, the inventory query and PurchaseManager:
 * whether the helper is set up or disposed, the bound service, and a single-slot async lock. The
 * connection class sets service and setupDone; the query reads service and publicKey and releases
 * the lock when it ends. It also turns service response codes into readable text for logs and
 * results.
 */
package com.valrezo.Lyrics;

import android.content.ServiceConnection;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.valrezo.tools.Logger;

/**
 * The app's helper for the store's billing service: the connection (IabHelper$1), the inventory
 * query (IabHelper$2) and the state PurchaseManager drives them with. It holds no anonymous
 * class, whose binary name would clash with those two.
 */
public final class IabHelper {

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
    }

    // Standard texts of the service's response codes 0 to 8.
    private static final String[] RESPONSES = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};

    public IabHelper(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Throws for any call made after dispose; dispose is one-way, since nothing here clears the
     * flag.
     */
    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * setupDone becomes true only after the connection has confirmed in-app billing, so this also
     * fails while setup is still in progress.
     */
    void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    // Only one async operation may run at a time.
    void flagStartAsync(String operation) {
        // The check and the set are not synchronized, so callers must start operations from one
        // thread.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * setupDone is cleared first so a concurrent caller fails its setup check; the disposed flag
     * then makes a late connection and a finishing query skip their work.
     */
    void dispose() {
        setupDone = false;
        if (serviceConn != null) {
            try {
                LyricApp.instance.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                // PurchaseManager sets the connection before it knows whether the bind succeeds.
            }
        }
        disposed = true;
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    // The service sends the code as an Integer or a Long; no code means OK.
    static int getResponseCodeFromBundle(Bundle bundle) {
        // A bundle that lacks the key is read as code 0, OK.
        Object o = bundle.get("RESPONSE_CODE");
        if (o == null) {
            return 0;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            // A Long is narrowed to int, so only values in the int range keep their meaning.
            return (int) ((Long) o).longValue();
        }
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    static String getResponseDesc(int code) {
        // For example 7 gives "7:Item already owned", while 9 falls through to the switch and
        // gives "9:Unknown".
        if (code >= 0 && code < RESPONSES.length) {
            return code + ":" + RESPONSES[code];
        }
        // The helper's own codes, below -1000.
        switch (code) {
            case -1001:
                return code + ":Remote exception";
            case -1002:
                return code + ":Bad response received";
            case -1004:
                return code + ":Send intent failed";
            case -1009:
                return code + ":Subscriptions not available";
            default:
                // Any other negative code, such as -1003, also ends up as "Unknown".
                return code + ":Unknown";
        }
    }

    static void logError(String message) {
        Logger.logError("In-app billing error: " + message);
    }

    /**
     * Read by the connection and the query to skip work once dispose has run.
     */
    boolean disposed;
    /**
     * Set only by the connection, after billing support is confirmed.
     */
    boolean setupDone;
    ServiceConnection serviceConn;
    /**
     * Null before the bind completes, after a disconnect and after dispose.
     */
    IInAppBillingService service;
    boolean subscriptionsSupported;
    int requestCode;
    PurchaseListener purchaseListener;
    String purchasingItemType;
    // Verifies the signature of each purchase the service returns.
    final String publicKey;
    /**
     * Guarded by flagStartAsync and released by flagEndAsync; asyncOperation names the holder for
     * the error message.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
}
