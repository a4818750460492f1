/*
 * Callback for reporting either a text message or an error.
 */
package com.valrezo.tools;

public interface MessageListener {
	public void onMessage(String message);

	public void onError(Throwable error);
}
