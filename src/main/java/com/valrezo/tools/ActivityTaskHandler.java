/*
 * Runs a task on data posted for an activity and hands each result back on that activity's UI
 * thread. post wraps the data in a message with what 0 and queues it according to deliveryMode.
 * onMessage then calls doInBackground and posts onResult to the UI thread. Work stops once the
 * activity is finishing, and quit drops the activity so later posts do nothing.
 */
package com.valrezo.tools;

import android.app.Activity;
import android.os.Message;

public abstract class ActivityTaskHandler extends WorkerHandler {
	private Activity activity;
	public boolean dismissed;
	private int deliveryMode;

	/**
	 * Set only to false in the constructor, so post calls deliver directly on the caller's thread.
	 */
	private boolean postToUi;

	/**
	 * Should the task result be delivered or forgotten?
	 */
	private boolean deliverResults;

	public ActivityTaskHandler(String threadName, Activity activity, int deliveryMode, MessageListener errorListener) {
		super(threadName, errorListener);
		this.activity = activity;
		postToUi = false;
		deliverResults = true;
		this.deliveryMode = deliveryMode;
	}

	protected abstract Object doInBackground(Object data);

	protected abstract void onResult(Object data, Object result);

	public final void post(final Object data) {
		if (!dismissed) {
			Activity current = activity;
			if (current != null && !current.isFinishing()) {
				if (postToUi) {
					current.runOnUiThread(new Runnable() {
						public void run() {
							deliver(data);
						}
					});
				} else {
					deliver(data);
				}
			}
		}
	}

	// 0: append, 1: put at the front of the queue, 2: replace pending messages
	final void deliver(Object data) {
		Message m = obtainMessage(0, data);
		// A mode other than 0, 1 or 2 matches no case, so the message is obtained but never sent.
		switch (deliveryMode) {
			case 0:
				m.sendToTarget();
				break;
			case 1:
				handler.sendMessageAtFrontOfQueue(m);
				break;
			case 2:
				handler.removeMessages(0);
				m.sendToTarget();
				break;
		}
	}

	@Override
	public final void onMessage(Message m) {
		final Object data = m.obj;
		Activity current = activity;
		if (current != null && !current.isFinishing()) {
			final Object result = doInBackground(data);
			// Checked again because the activity may have begun finishing while doInBackground
			// ran.
			if (deliverResults && !current.isFinishing()) {
				current.runOnUiThread(new Runnable() {
					public void run() {
						onResult(data, result);
					}
				});
			}
		}
	}

	@Override
	public final void quit() {
		super.quit();
		activity = null;
	}


}
