/*
 * Maps the phone's call-state broadcasts onto start, end and missed-call callbacks that subclasses
 * implement. onReceive keeps the number from an outgoing-call broadcast and passes each RINGING,
 * OFFHOOK or IDLE state to onCallStateChanged. onCallStateChanged picks a callback by comparing
 * the new state with the one before it. The static fields carry the last state, start time,
 * direction and number from one broadcast to the next, so which callback fires depends on the
 * order the broadcasts arrive in.
 */
package ru.cynonia.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone's broadcasts into call callbacks. Android makes a new receiver for each
 * broadcast, so the state of the call is static and lasts from one broadcast to the next.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {
	/**
	 * Starts at IDLE, so an OFFHOOK that comes without a ring first is taken as an outgoing call.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	private static String savedNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// This broadcast carries no state and changes nothing else; the number is kept for the
			// OFFHOOK that follows, which reports it as outgoing.
			savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, number);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
		}
	}

	private void onCallStateChanged(int state, String number) {
		// A state equal to the last one gives no callback, and an unknown EXTRA_STATE never
		// reaches here, so a repeated broadcast is ignored.
		if (state == lastState) {
			return;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			isIncoming = true;
			callStartTime = new Date();
			savedNumber = number;
			onIncomingCallStarted(number, callStartTime);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// Off-hook after ringing answers the incoming call; after idle it is an outgoing call.
			if (lastState != TelephonyManager.CALL_STATE_RINGING) {
				isIncoming = false;
				callStartTime = new Date();
				onOutgoingCallStarted(savedNumber, callStartTime);
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// IDLE straight after RINGING means the call was never answered. For example, RINGING
			// then IDLE gives onMissedCall. RINGING, OFFHOOK, IDLE gives onIncomingCallEnded,
			// because isIncoming is still true from the ring.
			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				onMissedCall(savedNumber, callStartTime);
			} else if (isIncoming) {
				onIncomingCallEnded(savedNumber, callStartTime, new Date());
			} else {
				onOutgoingCallEnded(savedNumber, callStartTime, new Date());
			}
			break;
		}
		// Set only after the switch, because every case above compares against the state before
		// this one.
		lastState = state;
	}

	protected abstract void onIncomingCallStarted(String number, Date start);

	protected abstract void onOutgoingCallStarted(String number, Date start);

	protected abstract void onIncomingCallEnded(String number, Date start, Date end);

	protected abstract void onOutgoingCallEnded(String number, Date start, Date end);

	protected abstract void onMissedCall(String number, Date start);
}
