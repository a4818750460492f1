/*
 * Runs on a worker thread to collect the user's owned in-app purchases from the billing service,
 * page by page, into an Inventory. Each purchase is kept only if its signature verifies against
 * the helper's public key. Whatever the outcome, it ends the helper's async operation and then
 * posts the result and inventory to the listener on the caller's handler, unless the helper has
 * been disposed meanwhile.
 */
package com.valrezo.Lyrics;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Base64;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * IabHelper's inventory query, run on its own thread: reads the owned in-app items from the
 * billing service and posts the result to the listener on the given handler.
 */
final class IabHelper$2 implements Runnable {

    IabHelper$2(IabHelper helper, IabHelper.QueryInventoryListener listener, Handler handler) {
        this.helper = helper;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        Inventory inventory = new Inventory();
        try {
            // A null token asks for the first page; each answer may carry a token for the next,
            // and the loop stops when the token is null or empty.
            String continuationToken = null;
            do {
                Bundle owned = helper.service.getPurchases(3, LyricApp.instance.getPackageName(), "inapp", continuationToken);
                int response = IabHelper.getResponseCodeFromBundle(owned);
                if (response != 0) {
                    result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    // Any failure sets the inventory to null, so a listener gets either a complete
                    // inventory or null, never a partial one.
                    inventory = null;
                    break;
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (dataList == null || signatureList == null) {
                    result = new IabResult(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
                    inventory = null;
                    break;
                }
                for (int i = 0; i < dataList.size(); i++) {
                    // A purchase whose signature does not verify against the app's key is left out.
                    if (verify(dataList.get(i), signatureList.get(i))) {
                        Purchase purchase = new Purchase(dataList.get(i));
                        // Purchases are keyed by SKU, so two entries with the same SKU leave only
                        // the later one.
                        inventory.purchases.put(purchase.sku, purchase);
                    } else {
                        IabHelper.logError("Purchase signature verification failed.");
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null && continuationToken.length() > 0);
        } catch (RemoteException e) {
            result = new IabResult(-1001, "Remote exception while refreshing inventory.");
            inventory = null;
        } catch (JSONException e) {
            result = new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
            inventory = null;
        }

        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        // The async flag is cleared before the post, so the listener can start another async
        // operation from its callback without hitting flagStartAsync's check.
        helper.flagEndAsync();
        // A helper disposed while the query ran gets no callback.
        if (!helper.disposed && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }
    }

    /**
     * The key is decoded and built again on every call. Any failure, such as bad Base64 or an
     * unknown algorithm, counts as a failed check, and the purchase is dropped rather than the
     * query failing.
     */
    private boolean verify(String data, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(helper.publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private final IabHelper helper;
    private final IabHelper.QueryInventoryListener listener;
    private final Handler handler;
}
