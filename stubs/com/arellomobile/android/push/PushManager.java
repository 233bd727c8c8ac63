/*
 * Stand-in for the push-notification client's PushManager, written from this app's calls. No push
 * server is reachable here, so registering reports a registration error the way the client reports
 * its registration results: a broadcast of
 * {@code <package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION}.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;

public class PushManager {
	public static final String PUSH_RECEIVE_EVENT = "PUSH_RECEIVE_EVENT";
	public static final String REGISTER_EVENT = "REGISTER_EVENT";
	public static final String UNREGISTER_EVENT = "UNREGISTER_EVENT";
	public static final String REGISTER_ERROR_EVENT = "REGISTER_ERROR_EVENT";
	public static final String UNREGISTER_ERROR_EVENT = "UNREGISTER_ERROR_EVENT";

	private final Context mContext;

	private PushManager(Context context) {
		mContext = context;
	}

	public static PushManager getInstance(Context context) {
		return new PushManager(context);
	}

	public void onStartup(Context context) {
	}

	public void registerForPushNotifications() {
		Intent intent = new Intent(mContext.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		intent.putExtra(REGISTER_ERROR_EVENT, "No push server is reachable");
		mContext.sendBroadcast(intent);
	}
}
