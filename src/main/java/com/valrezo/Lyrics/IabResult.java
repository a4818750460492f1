/*
 * Pairs a billing response code with a readable message; a code of 0 counts as success.
 */
package com.valrezo.Lyrics;

public final class IabResult {

    public IabResult(int response, String message) {
        this.responseCode = response;
        // A null or blank message uses the code's description alone; otherwise "x" becomes "x
        // (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public final boolean isSuccess() {
        return responseCode == 0;
    }

    @Override
    public final String toString() {
        return "ZBillingIabResult: " + message;
    }
    int responseCode;
    String message;
}
