package com.app.utils;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.HashSet;
import java.util.Set;

/**
 * Gets the install referrer through one shared InstallReferrerClient, queuing callers until the
 * client is ready.
 */
public final class Installation implements InstallReferrerStateListener {

	@FunctionalInterface
	public interface OnInstallReferrerDetails {
		public void onDetails(Exception error, ReferrerDetails details);
	}

	private InstallReferrerClient mClient = null;
	private InstallReferrerStateListener mListener = null;
	/**
	 * A HashSet, so one listener instance queued twice before setup finishes is called only once.
	 */
	private Set<OnInstallReferrerDetails> mDetailListeners = new HashSet<>();
	
	public synchronized void getReferrerDetails(Context context, OnInstallReferrerDetails listener) {
		if ( mClient == null ) {
			mClient = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
		}
		if ( mClient.isReady() ) {
			try {
				listener.onDetails(null, mClient.getInstallReferrer());
			} catch (Exception e) {
				e.printStackTrace();
				listener.onDetails(e, null);
			}
		} else {
			// Queue the listener until the connection is set up; connect once per setup
			mDetailListeners.add(listener);
			if ( mListener == null ) {
				mListener = this;
				mClient.startConnection(this);
			}
		}
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		// Each failure code becomes an Exception named after it. A code not listed here notifies
		// nobody and leaves the listeners queued.
		switch (responseCode) {
			case InstallReferrerResponse.OK:
				try {
					onDetails(null, mClient.getInstallReferrer());
				} catch (Exception e) {
					e.printStackTrace();
					onDetails(e, null);
				}
				break;
			case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
				onDetails(new Exception("FEATURE_NOT_SUPPORTED"), null);
				break;
			case InstallReferrerResponse.PERMISSION_ERROR:
				onDetails(new Exception("PERMISSION_ERROR"), null);
				break;
			case InstallReferrerResponse.SERVICE_UNAVAILABLE:
				onDetails(new Exception("SERVICE_UNAVAILABLE"), null);
				break;
			case InstallReferrerResponse.DEVELOPER_ERROR:
				onDetails(new Exception("DEVELOPER_ERROR"), null);
				break;
			case InstallReferrerResponse.SERVICE_DISCONNECTED:
				onDetails(new Exception("SERVICE_DISCONNECTED"), null);
				break;
		}
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {
	}

	/**
	 * The set is copied and cleared under the lock before any callback runs, so each queued listener
	 * is called once per result. A listener that throws does not stop the others. The next caller
	 * that finds the client not ready connects again.
	 */
	private void onDetails(Exception error, ReferrerDetails details) {
		Set<OnInstallReferrerDetails> listeners;
		synchronized (this) {
			listeners = new HashSet<>(mDetailListeners);
			mDetailListeners.clear();
			mListener = null;
		}
		for (OnInstallReferrerDetails l : listeners) {
			try {
				l.onDetails(error, details);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
