/*
 * Stand-in for the push-notification client's message receiver: hands each intent to
 * onMessageReceive.
 */
package com.arellomobile.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		onMessageReceive(intent);
	}

	protected abstract void onMessageReceive(Intent intent);
}
