/*
 * Robolectric tests of playing the radio against the local ICY server on port 8000. They cover the
 * play button and its image, the saved stream quality and the stream it picks, the status text and
 * the notification that follow the stream's metadata, and an announcement that hands back to the
 * main stream. launch builds the activity and the RadioService it starts, and keeps the service in
 * a static field for the notification checks; PhonecallReceiverTest uses launch too. Quality
 * position 0 requests /aac64 and position 1 requests /aac128.
 */
package ru.cynonia.radio;

import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cynonia.radio.IcyServer.await;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	/**
	 * Set by launch; statusShowsStreamTitleInTextAndNotification reads its foreground notification
	 * through this field.
	 */
	static RadioService service;

	/** Launches MainActivity, and creates the RadioService it starts as Android would. */
	static MainActivity launch() {
		MainActivity.mContent = null;
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Robolectric only records the startService call, so the service is created here from the
		// same intent to run as it would on a device.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(RadioService.class, started).create().get();
		return activity;
	}

	@After
	public void stopRadio() {
		RadioService.stop();
		RadioService.isMuted = false;
	}

	private static void setQuality(int quality) {
		// commit stores the value before returning, so a launch right after it sees the new
		// quality.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("PREF_QUALITY", quality).commit();
	}

	private static int image(MainActivity activity) {
		// Gives the resource id the play button's drawable was made from, which tells the play
		// image from the stop image.
		return shadowOf(((ImageView) activity.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Keeps every text the view is given, in order, because await only sees the latest one and
	 * would miss short-lived statuses.
	 */
	private static List<String> record(TextView view) {
		final List<String> shown = new ArrayList<String>();
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		return shown;
	}

	@Test
	public void serviceIsStickyAndBindsLocally() {
		ServiceController<RadioService> controller = Robolectric.buildService(RadioService.class).create();

		assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
		assertSame(controller.get(), ((RadioService.LocalBinder) controller.get().onBind(new Intent())).getService());
	}

	@Test
	public void playButtonPlaysSavedQualityThenStops() throws Exception {
		try (IcyServer server = new IcyServer(0)) {
			MainActivity activity = launch();

			activity.findViewById(R.id.play).performClick();
			String request = server.requests.poll(5, SECONDS);
			// The request is the failure message, so a failing run shows what the server received;
			// the Icy-MetaData header asks for the StreamTitle blocks.
			assertTrue(request, request.startsWith("GET /aac64 ") && request.contains("Icy-MetaData: 1"));
			assertTrue(RadioService.isPlaying);
			assertEquals(R.drawable.sv_stop, image(activity));

			activity.findViewById(R.id.play).performClick();
			assertFalse(RadioService.isPlaying);
			assertEquals(R.drawable.sv_play, image(activity));
		}
	}

	@Test
	public void qualityIsRestoredSavedAndSwitchesStream() throws Exception {
		try (IcyServer server = new IcyServer(0)) {
			setQuality(5);
			// With 5 saved the spinner starts at position 0.
			assertEquals(0, ((Spinner) launch().findViewById(R.id.select_quality)).getSelectedItemPosition());

			setQuality(1);
			MainActivity activity = launch();
			Spinner quality = (Spinner) activity.findViewById(R.id.select_quality);
			assertEquals(1, quality.getSelectedItemPosition());
			activity.findViewById(R.id.play).performClick();
			assertTrue(server.requests.poll(5, SECONDS).startsWith("GET /aac128 "));

			quality.setSelection(0);
			ShadowLooper.idleMainLooper();
			assertTrue(server.requests.poll(5, SECONDS).startsWith("GET /aac64 "));
			assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("PREF_QUALITY", -1));

			// a new menu view while playing, as after rotation, leaves the stream alone
			Robolectric.setupActivity(MainActivity.class);
			ShadowLooper.idleMainLooper();
			// Two seconds with no new request shows that building the menu again did not reopen
			// the stream.
			assertNull(server.requests.poll(2, SECONDS));
		}
	}

	@Test
	public void statusShowsStreamTitleInTextAndNotification() throws Exception {
		TextView status;
		try (IcyServer server = new IcyServer(0)) {
			MainActivity activity = launch();
			status = (TextView) activity.findViewById(R.id.text_kb_streamed);
			List<String> shown = record(status);

			activity.findViewById(R.id.play).performClick();
			await(() -> status.getText().toString().equals(IcyServer.TITLE));
			// Two buffering statuses, then the icy-name "Test", come before the title.
			assertEquals(List.of("Буферизация", "Буферизация", "Test"), shown.subList(0, 3));
			// the notification follows the status text, from the player's thread
			await(() -> IcyServer.TITLE.equals(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText()));

			activity.findViewById(R.id.play).performClick();
			await(() -> status.getText().length() == 0);
			await(() -> shadowOf(service).isForegroundStopped());
		}
		// no server now: the error shows
		status.getRootView().findViewById(R.id.play).performClick();
		// The server closed with the try block, so pressing play now fails to connect and the
		// exception's text becomes the status.
		await(() -> status.getText().toString().startsWith("java.net.ConnectException"));
	}

	@Test
	public void announcementWithReplayReturnsToMainStream() throws Exception {
		// The stream ends after 1500 ms, which ends the announcement and lets the test see the
		// return to the main stream.
		try (IcyServer server = new IcyServer(1500)) {
			setQuality(1);
			MainActivity activity = launch();
			List<String> shown = record((TextView) activity.findViewById(R.id.text_kb_streamed));

			RadioService.start("icy://stream.votetoradio.ru:8000/announce", true, true);
			assertTrue(server.requests.poll(5, SECONDS).startsWith("GET /announce "));
			await(() -> !RadioService.isAnnounce);
			assertEquals("Анонс", shown.get(0));
			// Saved quality 1 makes the return go to /aac128.
			assertTrue(server.requests.poll(5, SECONDS).startsWith("GET /aac128 "));
		}
	}
}
