/*
 * Sets up the app's one screen: a web page fragment in front and the radio controls fragment in
 * the sliding menu behind it, and it also starts the background radio service. Both fragments sit
 * in static fields so the call listener and the radio panel can reach the web view from outside.
 * Push messages come either in the launch intent, read once in onCreate, or through two broadcast
 * receivers registered from onCreate and onResume until onPause. Each message's title is shown,
 * and an optional colour in its custom data tints the screen.
 */
package ru.cynonia.radio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.spoledge.aacdecoder.IcyURLStreamHandler;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity {
	/**
	 * Static so that MyPhonecallLogic and RadioFragment can get the web view without a reference
	 * to the activity.
	 */
	protected static WebFragment mContent;
	protected static RadioFragment mRadioFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Radio);

		setContentView(R.layout.activity_main);

		// Запуск службы обеспечивающей фоновую паралельную работу
		startMyService();
		// Кнопка вверху меню
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// настройки меню
		SlidingMenu sm = getSlidingMenu();
		// Drag, shadow and offset settings for the menu; 0.35f is the fraction the menu fades by
		// while it slides.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setSecondaryShadowDrawable(R.drawable.shadowright);
		
		// After recreation the fragment manager returns the instance stored under KEY_CONTENT in
		// onSaveInstanceState, so the page is not rebuilt; the cast holds because only the
		// WebFragment is stored there.
		if (savedInstanceState != null)
			mContent = (WebFragment) getSupportFragmentManager().getFragment(
					savedInstanceState, KEY_CONTENT);
		if (mContent == null)
			mContent = new WebFragment();

		// set the Above View. A fragment restored from the saved state is already in place; support-v4
		// r7 would remove it from its container on a replace with itself.
		if (!mContent.isAdded()) {
			FragmentTransaction tMain = getSupportFragmentManager()
					.beginTransaction();
			tMain.replace(R.id.content_frame, mContent);
			tMain.commit();
		}

		// set the Behind View
		setBehindContentView(R.layout.menu_frame_left);
		
		// The radio panel is created anew each time and replaces anything in the left frame,
		// including a copy the fragment manager restored.
		mRadioFragment = RadioFragment.newInstance();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame_left, mRadioFragment)
				.commit();
		
		registerReceivers();

		PushManager pushManager = PushManager.getInstance(this);
		// Start push manager
		try {
			// If push is unavailable the failure is swallowed so the screen still opens, and
			// registration below is tried anyway.
			pushManager.onStartup(this);
		} catch (Exception e) {
			// push notifications are not available
		}

		// Register for push!
		pushManager.registerForPushNotifications();
		// Handle any push waiting for us
		checkMessage(getIntent(), true);

		// URL.setURLStreamHandlerFactory may be set only once per process; a second call, such as
		// on activity recreation, throws an Error, which is why Throwable is caught and only
		// logged.
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					Log.d(this.getClass().getSimpleName(),
							"Asking for stream handler for protocol: '" + protocol + "'");
					// Returning null for any other protocol leaves http and the rest to the
					// built-in handlers.
					return ("icy".equals(protocol) ? new IcyURLStreamHandler() : null);
				}
			});
		} catch (Throwable t) {
			Log.w(this.getClass().getSimpleName(),
					"Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		getSlidingMenu().showMenu(true);
	}

	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      getSupportMenuInflater().inflate(R.menu.main, menu);
	      return true;
	  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			return true;
		// Builds a plain-text message from fixed links plus this package's store page, then lets
		// the user pick the target app in a chooser.
		case R.id.action_share:
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			String shareBody = "";
			shareBody += "http://vk.com/testfm";
			shareBody += "\n\n";
			shareBody += "Я слушаю Тест ФМ!";
			shareBody += "\nGoogle Play: ";
			shareBody += "https://play.google.com/store/apps/details?id=";
			shareBody += getPackageName();
			shareBody += "\nApp Store: ";
			shareBody += "https://itunes.apple.com/ru/app/id000000000";
			shareBody += "\nМагазин Windows Phone: ";
			shareBody += "http://www.windowsphone.com/ru-ru/store/app/тест-фм/00000000-0000-0000-0000-000000000000";
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(intent, "Поделиться радио!"));
			return true;
		case R.id.action_rate:
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Google Play error!", Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, KEY_CONTENT, mContent);
	}

	
	@Override
	public void onBackPressed() {
		// Back first walks the web view's history; the activity handles it only when there is no
		// web view or no earlier page.
		WebView wv = mContent.getWebView();
         if(wv==null) {
        	 super.onBackPressed();
         }
         else if(wv.canGoBack())
             wv.goBack();
         else
             super.onBackPressed();
	}
	
	/***
	 * Запуск службы обеспечивающей фоновую паралельную работу
	 */
	private void startMyService() {
		startService(new Intent(this, RadioService.class));
	}
	
	@Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }
	
	 @Override
	    public void onPause() {
	        super.onPause();
	        unregisterReceivers();
	    }
	 
	//Registration of the receivers
	    public void registerReceivers() {
	        // onCreate and onResume both register, so the receivers are dropped first and get each
	        // broadcast once.
	        unregisterReceivers();
	        IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

	        registerReceiver(mReceiver, intentFilter);

	        /**
	         * Register receiver for registration
	         */
	        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "." + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	    }

	    /**
	     * unregisterReceiver throws IllegalArgumentException for a receiver that is not
	     * registered, as on the first call from registerReceivers, so each call is wrapped
	     * separately and one failure does not skip the other.
	     */
	    public void unregisterReceivers() {
	        //Unregister receivers on pause
	        try {
	            unregisterReceiver(mReceiver);
	        } catch (Exception e) {
	        }

	        try {
	            unregisterReceiver(mBroadcastReceiver);
	        }
	        catch (Exception e) {
	        }
	    }
	 
	/**
	 * Registration receiver
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
	    @Override
	    public void onRegisterActionReceive(Context context, Intent intent) {
	        checkMessage(intent, false);
	    }
	};
	
	/**
	 * Push message receiver
	 */
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
	    @Override
	    protected void onMessageReceive(Intent intent) {
	        //the extra contains JSON payload of push notification.
	        doOnMessageReceive(intent.getExtras().getString("pw_data_json_string"), false);
	    }
	};
	
	/**
	 * Tests the extras in a fixed order and acts only on PUSH_RECEIVE_EVENT; the other four events
	 * are only logged. show_toast is true for the launch intent, so a push that opened the app
	 * gives a toast, while one from a receiver gives a dialog.
	 */
	private void checkMessage(Intent intent, boolean show_toast) {
	    if (null != intent) {
	        if (intent.hasExtra(PushManager.PUSH_RECEIVE_EVENT)) {
	            //pass show_toast as background value
	            doOnMessageReceive(intent.getExtras().getString(PushManager.PUSH_RECEIVE_EVENT), show_toast);
	        }
	        else if (intent.hasExtra(PushManager.REGISTER_EVENT)) {
	            Log.d("Test FM!", "PushManager.REGISTER_EVENT");
	        }
	        else if (intent.hasExtra(PushManager.UNREGISTER_EVENT)) {
	            Log.d("Test FM!", "PushManager.UNREGISTER_EVENT");
	        }
	        else if (intent.hasExtra(PushManager.REGISTER_ERROR_EVENT)) {
	            Log.d("Test FM!", "PushManager.REGISTER_ERROR_EVENT");
	        }
	        else if (intent.hasExtra(PushManager.UNREGISTER_ERROR_EVENT)) {
	            Log.d("Test FM!", "PushManager.UNREGISTER_ERROR_EVENT");
	        }

	        // Clears the handled extra from the activity's own intent, even when the intent
	        // checked was a broadcast, so the same push is not shown again.
	        resetIntentValues();
	    }
	}

	/**
	 * Removes at most one extra, the first found in the order checkMessage uses, and stores the
	 * intent back with setIntent.
	 */
	private void resetIntentValues() {
	    Intent mainAppIntent = getIntent();

	    if (mainAppIntent.hasExtra(PushManager.PUSH_RECEIVE_EVENT)) {
	        mainAppIntent.removeExtra(PushManager.PUSH_RECEIVE_EVENT);
	    }
	    else if (mainAppIntent.hasExtra(PushManager.REGISTER_EVENT)) {
	        mainAppIntent.removeExtra(PushManager.REGISTER_EVENT);
	    }
	    else if (mainAppIntent.hasExtra(PushManager.UNREGISTER_EVENT)) {
	        mainAppIntent.removeExtra(PushManager.UNREGISTER_EVENT);
	    }
	    else if (mainAppIntent.hasExtra(PushManager.REGISTER_ERROR_EVENT)) {
	        mainAppIntent.removeExtra(PushManager.REGISTER_ERROR_EVENT);
	    }
	    else if (mainAppIntent.hasExtra(PushManager.UNREGISTER_ERROR_EVENT)) {
	        mainAppIntent.removeExtra(PushManager.UNREGISTER_ERROR_EVENT);
	    }

	    setIntent(mainAppIntent);
	}
	private static final String KEY_CONTENT = "MainActivity:Content";
	/**
	 * The title and the colour are parsed in two separate try blocks, so a message without a title
	 * can still change the colour. Example: {"title":"Hi","u":"{\"r\":255,\"g\":0,\"b\":0}"} shows
	 * Hi and turns the screen red.
	 */
	public void doOnMessageReceive(String message, boolean background) {
		Log.d("Test FM!", "PushManager.PUSH_RECEIVE_EVENT " + message);
		try {
			JSONObject json = new JSONObject(message);
			if (background) {
				Toast.makeText(this, json.getString("title"), Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder adb = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_name)
				.setMessage(json.getString("title"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				adb.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject messageJson;
		try {
			messageJson = new JSONObject(message);
			// The custom data under u is itself a JSON string, so it is parsed a second time.
			JSONObject customJson = new JSONObject(messageJson.getString("u"));
			if (customJson.has("r") && customJson.has("g") && customJson.has("b")) {
				int r = customJson.getInt("r");
				int g = customJson.getInt("g");
				int b = customJson.getInt("b");
				// android.R.id.content holds the activity's whole layout, so its background
				// colours the screen behind the views.
				View rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
				rootView.setBackgroundColor(Color.rgb(r, g, b));
			}
			customJson.has("id");
		} catch (JSONException e) {
		}
	}
}
