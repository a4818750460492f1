/*
 * Keeps in-app billing state in static fields. initBilling creates a shared IabHelper and binds it
 * to the billing service; once setup succeeds, it queries the inventory on a worker thread.
 * inventoryListener scans the purchases for the known skus, records subscriptionState and
 * purchaseToken, logs an event and broadcasts com.lyrics.on.android.IAB. It then disposes the
 * helper unless keepHelper is set. launchPurchase drives the helper to start a purchase screen,
 * and hasAccess combines in-memory state with stored preference flags. Helper setup and purchase
 * launch run under lock, but the state fields are read and written without it.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.lyrics.on.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PurchaseManager {

	/**
	 * "kdl" means the inventory check found a subscription and "lkd" means it found none. The
	 * value stays empty until the first check finishes.
	 */
	private static String subscriptionState = "";
	private static String purchaseToken = "";
	private static final String[] obfuscatedKeys = {
		"ch0cTAmcNZLmP4LSb/ZQKg==",
		"GQwQk+kxI4s2Gh50VddOPA==",
		"xZSOSLLfIXywr43umUeMWw==",
		"G9GCaVMnz9gOT8Jyd1LC9g=="};
	/**
	 * Filled once with the decrypted entries in array order. defaultSku is index 2, and the
	 * inventory scan matches purchase skus against every entry.
	 */
	private static final ArrayList<String> decodedKeys = new ArrayList<String>();
	private static IabHelper iabHelper;
	private static String lastSku = "";
	private static String lastPayload = "";
	private static String defaultSku;
	private static String subscribedSku;
	private static boolean billingReady;
	/**
	 * Once any caller passes true it stays true, so disposeHelper(false) no longer disposes the
	 * helper.
	 */
	private static boolean keepHelper;

    private static final Object lock = new Object();

    /**
     * Returns early while a live helper exists, so repeated calls do not rebind. A null or
     * disposed helper is replaced, and everything up to binding runs under lock.
     */
    public static void initBilling(boolean keepHelper) {
    	synchronized(lock) {
	    	PurchaseManager.keepHelper |= keepHelper;

	    	// decrypts the billing public key and the sku list
	    	AesCipher cipher = new AesCipher("CIPHER_KEY_PLACEHOLDER");
	        String base64EncodedPublicKey = cipher.decrypt("5PkdPxj5FCBeDEEj8tLRhQv8qFKYMY4v0XJOS6Dq9W9l1uWcJtmyYMrHPdKhRBI1mSmfLbbAjUwfRKy8OjD7T6/dPga4MX3CuIypRk8ekqGzlyKMwuHckjj/8R+gkyVBrxlAeVlcZ7rqNAT5dp2ogSAG0c5WYsVoESdPWwtaAgW43CxIEvzpu0dZG66K8N56xUzUT/SyEU/6G16aJc+t+AZMMxR+W6uy/C8MphJcWrFCgsydNALhZvZaoRlIUvZTPTcnx9eOQZ8ElievXvJyR0WnycAqVzjczuhCKxv4Yfp6rQgAkE3nCy3FY5zC6fZ7Od11aRv33WSzsNjKkiiqiB+u467ZI3kFdvrVWnG46fxlvySff6G2s6+UeKVScnPtBai7KYdqGzKCW7S9EZpAyT6utdm2jbgnQWg0KakWupU1JOzEWBUZv1OQGwXhyBQ/clLJplbshSMHt5J3kjzWRPUrMMz5vkgVnv+yu5m8IlIS9jiJT6qzrkp1ZUGwo+xYgCixTaYb6UCZCRkkfGpsFg==");

	        if (decodedKeys.size() == 0) {
	        	for (String key:obfuscatedKeys) {
	        		decodedKeys.add(cipher.decrypt(key));
	        	}
	        }

	        if (defaultSku == null) {
				defaultSku = decodedKeys.get(2);
			}

	        final IabHelper helper;
	        if ((iabHelper == null) || (iabHelper.disposed)) {
				helper = new IabHelper(base64EncodedPublicKey);
				iabHelper = helper;
			} else {
				return;
			}

	        // Called when the service connection finishes setup, or directly below with response 3
	        // when binding fails. On failure it only logs and leaves billingReady as it was.
	        IabHelper.SetupListener setupListener = new IabHelper.SetupListener() {
	        	@Override
	        	public void onSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Logger.logDebug("Problem setting up in-app billing: " + result);
						return;
					} else {
						billingReady = true;
					}

					// Hooray, IAB is fully set up!
					try {

						synchronized(lock) {
							IabHelper current = iabHelper;
							IabHelper.QueryInventoryListener listener = inventoryListener;
							// new Handler() needs a Looper on the thread running this callback; if
							// there is none, the exception is caught and logged below.
							Handler handler = new Handler();
							current.checkNotDisposed();
							current.checkSetupDone("queryInventory");
							current.flagStartAsync("refresh inventory");
							// The query thread receives the current helper, inventoryListener and
							// the handler, after the same entry checks the helper applies to its
							// own inventory query.
							new Thread(new IabHelper$2(current, listener, handler)).start();
						}
					} catch (Exception e) {
						try {
							// Send the exception to the developer.
							Crashlytics.logException(e);
						} catch (Throwable t1) {}
						Logger.logException(e);
					}
				}
			};

	        // bind to the Play Store billing service
	        helper.checkNotDisposed();
	        if (helper.setupDone) {
	        	throw new IllegalStateException("IAB helper is already set up.");
	        }
	        helper.serviceConn = new IabHelper$1(helper, setupListener);
	        // The intent is limited to the com.android.vending package, and queryIntentServices
	        // confirms a matching service before binding.
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        PackageManager pm = LyricApp.instance.getPackageManager();
	        boolean bound = false;
	        if (pm != null) {
	        	List<ResolveInfo> services = pm.queryIntentServices(serviceIntent, 0);
	        	if (services != null && !services.isEmpty()) {
	        		try {
	        			LyricApp.instance.bindService(serviceIntent, helper.serviceConn, Context.BIND_AUTO_CREATE);
	        			bound = true;
	        		} catch (IllegalArgumentException e) {
	        			try {
	        				Crashlytics.logException(e);
	        			} catch (Throwable t1) {}
	        			Logger.logException(e);
	        		}
	        	}
	        }
	        // If no service matches or bindService throws, setup fails at once through the same
	        // listener with response 3.
	        if (!bound) {
	        	setupListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
	        }
    	}
    }

	private static IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On success the scan runs on a new thread so this callback returns at once. On
			// failure billingReady becomes false and nothing else changes.
			if (result.isSuccess()) {
				billingReady = true;
				final Inventory finalInventory = inventory;

				new Thread(new Runnable() {
					@Override
					public void run() {
						List<Purchase> subscriptionList = new ArrayList<Purchase>(finalInventory.purchases.values());
						boolean subscribed = false;
						// subscriptionCheck holds the purchase time of the current pick. state
						// starts at 1, so the first match is always taken.
						long subscriptionCheck = 0;
						Purchase found = null;
						int state = 1;
						// checks the inventory for the subscription skus.
						if (subscriptionList.size() > 0) {
							// Picks the newest matching purchase, except that a state-0 pick is
							// never replaced by a newer nonzero one. Trace: a match at time 100
							// with state 0 is picked. A later match at time 200 with state 1 fails
							// both branches, so the time-100 purchase stays.
							for (Purchase p : subscriptionList) {
								for (String sku : decodedKeys) {
									if (sku.equals(p.sku)) {
										boolean doCheck = false;
										if (subscriptionCheck == 0) {
											doCheck = true;
										}
										if (p.purchaseTime > subscriptionCheck) {
											Logger.logDebug("Found subscription item " + p.purchaseTime);
											// Need to make sure we don't go from valid to invalid
	
											if (p.state == 0) {
												state = p.state;
												doCheck = true;
											} else {
												if (state == p.state) {
													state = p.state;
													doCheck = true;
												} else if (state != 0) {
													state = p.state;
													doCheck = true;
												}
											}
										}
	
										if (doCheck) {
											subscriptionCheck = p.purchaseTime;
											found = p;
											subscribed = true;
											subscribedSku = sku;
										}
									}
								}
							}
						} else  {
							Logger.logDebug("No subscription items returned from the Play Store");
						}
	
						Logger.logDebug("User is " + (subscribed ? "Subscribed" : "Not subscribed"));
						if (subscribed) {
							subscriptionState = "kdl";
							purchaseToken = found.token;
	
							// A token that differs from the stored one triggers
							// SubscriptionHelper.refresh.
							if (!LyricPrefs.getToken().equals(purchaseToken)) {
								SubscriptionHelper.refresh();
							}
						} else {
							subscriptionState = "lkd";
						}
	
						HashMap<String, String> map = new HashMap<String, String>();
						if (getSubscriptionState().equals("kdl")) {
							map.put("pay_type", "subscription");
						} else {
							map.put("pay_type", "ads");
						}
						LyricApp.logEvent("SubscriptionCheck", map, 0L);
	
						// The broadcast fires whatever the outcome. The helper is then disposed
						// only if keepHelper was never set.
						final Intent finishLyrics = new Intent("com.lyrics.on.android.IAB");
						LyricApp.instance.sendBroadcast(finishLyrics);
	
						disposeHelper(false);
					}
				}).start();
			} else {
				billingReady = false;
				Logger.logDebug("Failed to query inventory: " + result);
			}
		}
	};

    static IabHelper.PurchaseListener purchaseListener
    	= new IabHelper.PurchaseListener() {
    	};
    static private String developerPayload;
    static private String pendingSku = "";
    static private String pendingPayload = "";

    /**
     * Matches the request code launchPurchase passes to startIntentSenderForResult, so the
     * activity's result callback can recognise the purchase reply.
     */
    public static int getRequestCode() {
    	return 10001;
    }

    public static String getSubscribedSku() {
    	return subscribedSku;
    }

    public static String getPurchaseToken() {
    	return purchaseToken;
    }

    public static boolean isBillingReady() {
    	return billingReady;
    }

    /**
     * Outside the cutoff window only a toast is shown. With a helper, the item bought is always
     * defaultSku, and the sku and payload arguments are only kept in pendingSku and
     * pendingPayload. Without a helper, or on any exception, billing is disposed and
     * re-initialised, so the purchase has to be retried once setup finishes.
     */
    public static void launchPurchase(Activity activity, String sku, String payload) {
    	if (LyricApp.isBeforeCutoffDate()) {
    		try {
	    		if (iabHelper != null) {
					pendingSku = sku;
					subscribedSku = defaultSku;
					LyricPrefs.isAbTestGroupA();
					pendingPayload = payload;
	        		AnalyticsTracker.trackClickedStartTrial();
					synchronized (lock) {
						IabHelper helper = iabHelper;
						String itemSku = subscribedSku;
						IabHelper.PurchaseListener listener = purchaseListener;
						String extraData = developerPayload;
						helper.checkNotDisposed();
						helper.checkSetupDone("launchPurchaseFlow");
						helper.flagStartAsync("launchPurchaseFlow");
						if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
							new IabResult(-1009, "Subscriptions are not available.");
							helper.flagEndAsync();
						} else {
							try {
								IInAppBillingService service = helper.service;
								if (service != null) {
									// Asks the billing service (API version 3) for a buy intent of
									// type "inapp". A nonzero response ends the async flag without
									// launching.
									Bundle buyIntentBundle = service.getBuyIntent(3, LyricApp.instance.getPackageName(), itemSku, "inapp", extraData);
									int response = IabHelper.getResponseCodeFromBundle(buyIntentBundle);
									if (response != 0) {
										IabHelper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
										helper.flagEndAsync();
										new IabResult(response, "Unable to buy item");
									} else {
										PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
										// Request code, listener and item type are stored on the
										// helper before the purchase screen starts. The result
										// then reaches the activity with request code 10001.
										helper.requestCode = 10001;
										helper.purchaseListener = listener;
										helper.purchasingItemType = "inapp";
										activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001,
												new Intent(), 0, 0, 0);
									}
								}
							} catch (IntentSender.SendIntentException e) {
								IabHelper.logError("SendIntentException while launching purchase flow for sku " + itemSku);
								Logger.logException(e);
								helper.flagEndAsync();
								new IabResult(-1004, "Failed to send intent.");
							} catch (RemoteException e) {
								IabHelper.logError("RemoteException while launching purchase flow for sku " + itemSku);
								Logger.logException(e);
								helper.flagEndAsync();
								new IabResult(-1001, "Remote exception while starting purchase flow");
							}
						}
					}
	    		} else {
	    			disposeHelper(true);
	    			initBilling(true);
	    		}
    		} catch (Exception e) {
				disposeHelper(true);
    			initBilling(true);
    			Logger.logException(e);
    		}
    	} else {
    		Toast.makeText(LyricApp.instance, R.string.lyrics_expired, Toast.LENGTH_LONG).show();
    	}
    }

    public static void disposeHelper(boolean dispose) {
    	// true forces disposal, while false disposes only when keepHelper was never set. The field
    	// is cleared first, so initBilling then sees null and builds a new helper.
    	if (dispose || !keepHelper) {
		    IabHelper old = iabHelper;
		    iabHelper = null;

		    if (old != null) {
		    	old.dispose();
		    }
    	}
    }

    public static void setSubscriptionState(String pendingSub) {
		subscriptionState = pendingSub;
    }
    public static String getSubscriptionState() {
		return subscriptionState;
    }

    public static String getTrialStatus() {
    	return LyricPrefs.getHashedKey();
    }

    public static void onPurchaseSuccess() {
    	AnalyticsTracker.trackPurchaseSuccessful();
    	Toast.makeText(LyricApp.instance, LocalizedStrings.getString("successful_purchase", R.string.successful_purchase), Toast.LENGTH_LONG).show();
    	// Re-initialising off the calling thread queries the inventory again, refreshing
    	// subscriptionState and purchaseToken.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				disposeHelper(true);
    			initBilling(true);
			}
    	}).start();
    }

    private static boolean snippetUnlocked;

    /**
     * Marks the snippet as shown in preferences and in memory, so hasAccess returns true from then
     * on. The "kdl" check only logs.
     */
    public static void onLyricsUnlocked() {
		if ("kdl".equals(subscriptionState)) {
			Logger.logError("Just got a snippet for someone with a purchase???");
			Logger.logError(LyricPrefs.getHashedKey());
		}

		LyricPrefs.markSnShown();

		initBilling(true);
		snippetUnlocked = true;
		purchaseDone = true;
    }

    private static boolean purchaseDone;

    public static void resetPurchaseDone() {
    	purchaseDone = false;
    }

    public static boolean isPurchaseDone() {
    	return purchaseDone;
    }

    /**
     * The preference-based conditions persist across restarts. purchaseToken and snippetUnlocked
     * last only for the running process.
     */
    public static boolean hasAccess() {
    	// Returns true if the user has a purchase token, an unlock or a stored token
    	return (purchaseToken != null) && (purchaseToken.length() > 0)
    		|| snippetUnlocked
    		|| LyricPrefs.isSnShown()
    		|| LyricPrefs.isSeEnabled(LyricApp.instance)
    		|| LyricPrefs.getToken().length() > 0;
    }
}
