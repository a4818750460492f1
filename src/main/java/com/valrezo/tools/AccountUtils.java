/*
 * Lists the names of the device's accounts of type com.google, lowercased, and returns an empty
 * array when there are none.
 */
package com.valrezo.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;

public final class AccountUtils {

    @SuppressLint("NewApi")
    public static String[] getGoogleAccountNames(Context c) {
        final Account[] accounts = AccountManager.get(c).getAccountsByType("com.google");
        String[] result = new String[0];
        if (accounts.length > 0) {
            result = new String[accounts.length];
            for (byte i = 0; i < accounts.length; i++) {
                // toLowerCase here uses the default locale.
                result[i] = accounts[i].name.toLowerCase();
            }
        }
        return result;
    }
}
