/*
 * Robolectric tests of what a user sees and does in MainActivity. They cover the sliding radio
 * menu over the web content, the home, share and rate actions, back through web history, and
 * recreation. They also cover push messages sent by broadcast or in the launch intent, the logo
 * and podcast buttons, and the page's web clients. Each test builds the activity with Robolectric
 * and reads the results from shadows: started intents and services, toasts, dialogs and the
 * WebView's loaded URLs.
 */
package ru.cynonia.radio;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.arellomobile.android.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The "u" field is itself a JSON string holding r 255, g 128 and b 0, which the tests expect
	 * as the colour 0xFFFF8000: alpha FF, then FF, 80 and 00.
	 */
	private static final String MESSAGE = "{\"title\":\"Привет\",\"u\":\"{\\\"r\\\":255,\\\"g\\\":128,\\\"b\\\":0}\"}";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() {
		// mContent is static and lives as long as the test JVM, so without this a test could see
		// the fragment left by the previous one.
		MainActivity.mContent = null;
	}

	private static boolean select(MainActivity activity, int id) {
		// Sends a menu item through the same entry point the framework uses for action bar taps;
		// the RoboMenuItem carries only the id, and the result is whether the activity handled it.
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
	}

	private static WebView web() {
		return MainActivity.mContent.getWebView();
	}

	private static int background(MainActivity activity) {
		// Fails with ClassCastException if the content view's background is not a plain colour.
		return ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor();
	}

	@Test
	public void launchShowsSiteAboveAndRadioMenuBehind() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(R.style.Theme_Radio, activity.getThemeResId());
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The parents of the two fragments' views show the web fragment in the above frame and the
		// radio fragment in the behind frame.
		assertSame(activity.findViewById(R.id.content_frame), MainActivity.mContent.getView().getParent());
		assertSame(activity.findViewById(R.id.menu_frame_left), MainActivity.mRadioFragment.getView().getParent());
		assertEquals(activity.getString(R.string.web_url), shadowOf(web()).getLastLoadedUrl());
		assertTrue(activity.getSlidingMenu().isMenuShowing());

		// getNextStartedService removes the intent it returns, so each started service can be
		// checked only once.
		assertEquals(RadioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")));
		// Here registration always answers with a REGISTER_ERROR_EVENT broadcast, and the activity
		// is expected to log that under the "Test FM!" tag.
		assertTrue(ShadowLog.getLogsForTag("Test FM!").stream().anyMatch(l -> l.msg.equals("PushManager.REGISTER_ERROR_EVENT")));
		// new URL throws MalformedURLException for a scheme with no registered handler, so this
		// also proves that an icy handler is installed.
		assertEquals("icy", new URL(activity.getResources().getStringArray(R.array.links_array)[0]).getProtocol());
	}

	@Test
	public void homeTogglesMenuAndContent() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// The menu shows at launch, so the first press hides it and the second press shows it
		// again.
		assertTrue(select(activity, android.R.id.home));
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		select(activity, android.R.id.home);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void shareSendsStoreLinkOfThePackage() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		select(activity, R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=ru.cynonia.radio"));
	}

	@Test
	public void rateOpensMarketOrToastsWithoutIt() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		select(activity, R.id.action_rate);
		assertEquals("market://details?id=ru.cynonia.radio", shadowOf(activity).getNextStartedActivity().getDataString());

		// Once this is on, startActivity throws ActivityNotFoundException for an intent nothing
		// resolves, which sends the second tap to the toast branch.
		shadowOf(app).checkActivities(true);
		select(activity, R.id.action_rate);
		assertEquals("Google Play error!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backWalksWebHistoryThenLeaves() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		shadowOf(web()).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(web()).setCanGoBack(false);
		activity.onBackPressed();
		// The count stays at 1, so this press finished the activity without calling goBack.
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreationKeepsSavedWebFragment() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		WebFragment before = MainActivity.mContent;

		// recreate destroys the activity and builds a new one from its saved state; the new
		// fragment must be the one the fragment manager restored into content_frame.
		controller.recreate();
		WebFragment after = MainActivity.mContent;
		assertNotSame(before, after);
		assertSame(after, controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertNotNull(after.getWebView());
	}

	@Test
	public void pushWhileOpenShowsDialogAndRecolours() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		app.sendBroadcast(new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string", MESSAGE));
		// The broadcast is delivered on the main looper, so the looper has to run before the
		// dialog exists.
		ShadowLooper.idleMainLooper();
		assertEquals("Привет", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0xFFFF8000, background(activity));
	}

	@Test
	public void pushInLaunchIntentToastsAndIsStripped() {
		Intent launch = new Intent(app, MainActivity.class)
				.putExtra(PushManager.PUSH_RECEIVE_EVENT, MESSAGE)
				.putExtra(PushManager.REGISTER_ERROR_EVENT, "error");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper();

		assertEquals("Привет", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFFFF8000, background(activity));
		assertFalse(activity.getIntent().hasExtra(PushManager.PUSH_RECEIVE_EVENT));
		// the push client's registration broadcast strips the next event
		assertFalse(activity.getIntent().hasExtra(PushManager.REGISTER_ERROR_EVENT));
	}

	@Test
	public void logoTapPlaysClickAnimation() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		View logo = activity.findViewById(R.id.radio);
		logo.performClick();
		assertTrue(logo.getAnimation() instanceof ScaleAnimation);
		assertEquals(100, logo.getAnimation().getDuration());
	}

	@Test
	public void podcastsLoadInMainWebViewAndShowIt() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		activity.findViewById(R.id.hot).performClick();
		assertEquals(activity.getString(R.string.podcast_url), shadowOf(web()).getLastLoadedUrl());
		assertFalse(activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void webPageFollowsDomUrlKeepsOwnLinksAndShowsProgress() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView web = web();
		WebViewClient client = shadowOf(web).getWebViewClient();
		View progress = activity.findViewById(R.id.progressBar);

		// dom_url starting shows the progress bar, and a chrome progress of 45 shows as "45%".
		client.onPageStarted(web, activity.getString(R.string.dom_url), null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 45);
		assertEquals("45%", ((android.widget.TextView) activity.findViewById(R.id.progressText)).getText().toString());
		web.loadUrl(activity.getString(R.string.podcast_url));
		// The podcast load comes first, so getting web_url as the last loaded URL proves that
		// finishing dom_url loads web_url after it.
		client.onPageFinished(web, activity.getString(R.string.dom_url));
		assertEquals(activity.getString(R.string.web_url), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, progress.getVisibility());

		// Hosts under votetoradio.ru stay in the WebView whatever their case. "notvotetoradio.ru"
		// only ends with the name, so it is handed out as an ACTION_VIEW intent.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://news.VoteToRadio.ru/item"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://notvotetoradio.ru/"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://notvotetoradio.ru/", view.getDataString());
	}
}
