/*
 * Drives PurchaseManager's billing setup against a billing service registered through
 * Robolectric's package manager and application shadows, or against none. Each billing test
 * restarts billing and then polls the analytics messages or the app's log file for the outcome.
 * The third test checks that the main screen's dash banner ends at the lyrics_expired toast.
 */
package com.valrezo.Lyrics;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.valrezo.tools.Logger;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.lyrics.on.android.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void billingSetsUpAgainstTheStandInAndReadsUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "BillingService";
        // The package manager must resolve the bind intent to a service; without this, setup finds
        // no billing service, as the second test shows.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, store);
        // Any bindService with this intent then connects to NothingBought as the service binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), new NothingBought());

        setUpAgain();

        // The subscription check is logged with pay_type=ads as the property line right before the
        // event.
        NowPlayingTest.waitFor(() -> AnalyticsTest.analytics().contains("property pay_type=ads\nevent SubscriptionCheck"));
        assertEquals("lkd", PurchaseManager.getSubscriptionState());
    }

    @Test
    public void withoutABillingServiceSetupReportsItUnavailable() throws Exception {
        setUpAgain();
        // Nothing resolves the bind intent here, so setup fails with response 3 and the app writes
        // this line to its log file.
        NowPlayingTest.waitFor(() -> log().contains("Problem setting up in-app billing: ZBillingIabResult: Billing service unavailable on device. (response: 3:Billing unavailable)"));
    }

    @Test
    public void purchaseStaysBehindTheDateCheck() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.findViewById(R.id.dash_banner).performClick();
        assertEquals(activity.getString(R.string.lyrics_expired), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets billing up again, as the app does after a purchase: LyricApp.onCreate's helper stays
     * in this JVM from an earlier test.
     */
    private static void setUpAgain() {
        // Order matters: the helper left by an earlier test goes first, then billing starts
        // afresh.
        PurchaseManager.disposeHelper(true);
        PurchaseManager.initBilling(false);
    }

    private static String log() {
        try {
            // Any failure, such as no log file yet, yields an empty string, so waitFor keeps
            // polling instead of throwing.
            return new String(Files.readAllBytes(Logger.getLogFile(RuntimeEnvironment.getApplication()).toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The store's billing service: billing is supported and nothing was bought.
     */
    private static final class NothingBought extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the success response, so billing counts as supported for every version, package
            // and type.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            // Any purchase attempt fails with a RemoteException.
            throw new RemoteException("nothing to buy here");
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // A success code with empty purchase and signature lists, of equal length, reports
            // that nothing is owned.
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return owned;
        }
    }
}
