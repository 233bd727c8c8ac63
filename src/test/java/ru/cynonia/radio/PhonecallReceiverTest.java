/*
 * Tests PhonecallReceiver in two ways. The first starts the radio against a local ICY server and
 * checks that a ring pauses it and reloads the web page, and that the call's end starts the stream
 * again. The second feeds a series of phone broadcasts, each to a new Recorder, and checks the
 * order of the callbacks that Recorder writes to the shared list.
 */
package ru.cynonia.radio;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhonecallReceiverTest {
	/**
	 * Static because each broadcast gets its own Recorder, and all of them must write to one list.
	 */
	private static final List<String> calls = new ArrayList<String>();
	private final Application app = RuntimeEnvironment.getApplication();

	public static class Recorder extends PhonecallReceiver {
		protected void onIncomingCallStarted(String number, Date start) {
			calls.add("incoming " + number);
		}

		protected void onOutgoingCallStarted(String number, Date start) {
			calls.add("outgoing " + number);
		}

		protected void onIncomingCallEnded(String number, Date start, Date end) {
			calls.add("incoming ended " + number);
		}

		protected void onOutgoingCallEnded(String number, Date start, Date end) {
			calls.add("outgoing ended " + number);
		}

		protected void onMissedCall(String number, Date start) {
			calls.add("missed " + number);
		}
	}

	private static Intent phone(String state) {
		// Every phone broadcast carries 555, so a callback that reports another number proves the
		// saved outgoing number was used instead.
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "555");
	}

	@After
	public void stopRadio() {
		// RadioService keeps static playing and muted state, which would leak into the next test
		// without this.
		RadioService.stop();
		RadioService.isMuted = false;
	}

	@Test
	public void callPausesRadioAndItsEndResumesIt() throws Exception {
		try (IcyServer server = new IcyServer(0)) {
			MainActivity activity = RadioTest.launch();
			activity.findViewById(R.id.play).performClick();
			// The first request at the server shows that playing has started before the call
			// begins.
			assertTrue(server.requests.poll(5, SECONDS).startsWith("GET /aac64 "));

			app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
			ShadowLooper.idleMainLooper();
			assertFalse(RadioService.isPlaying);
			assertEquals(1, shadowOf(MainActivity.mContent.getWebView()).getReloadInvocations());

			app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
			ShadowLooper.idleMainLooper();
			assertTrue(RadioService.isPlaying);
			// A second request after IDLE shows the stream was opened again, not merely marked as
			// playing.
			assertTrue(server.requests.poll(5, SECONDS).startsWith("GET /aac64 "));
		}
	}

	@Test
	public void phoneStatesBecomeCallCallbacks() {
		// a new receiver for each broadcast, as Android makes them
		for (Intent intent : List.of(
				phone(TelephonyManager.EXTRA_STATE_RINGING), phone(TelephonyManager.EXTRA_STATE_IDLE),
				phone(TelephonyManager.EXTRA_STATE_RINGING), phone(TelephonyManager.EXTRA_STATE_OFFHOOK), phone(TelephonyManager.EXTRA_STATE_IDLE),
				new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "777"),
				phone(TelephonyManager.EXTRA_STATE_OFFHOOK), phone(TelephonyManager.EXTRA_STATE_IDLE)))
			new Recorder().onReceive(app, intent);

		// RINGING then IDLE gives missed. RINGING, OFFHOOK, IDLE gives only the incoming start and
		// end, because OFFHOOK after a ring has no callback. The outgoing broadcast saves 777, so
		// the next OFFHOOK, coming from IDLE, reports 777 and not its own 555.
		assertEquals(List.of("incoming 555", "missed 555", "incoming 555", "incoming ended 555",
				"outgoing 777", "outgoing ended 777"), calls);
	}
}
