/*
 * Plays one audio stream at a time through a MultiPlayer kept in static fields, so start and stop
 * work without a bound service instance. start always stops any earlier player first, then builds
 * a fresh callback and player and records the URL, flags and start time that the callback reads
 * later. Player events reach RadioFragment's handler: what=0 messages carry text to show, and
 * what=1 asks for a replay. Stream titles also update a notification through the NotificationUtils
 * that onCreate must set before any callback runs.
 */
package ru.cynonia.radio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class RadioService extends Service
{
	public static String mediaUrl;
	public static boolean isAnnounce = false;
	public static boolean isReplay = false;
	public static boolean isPlaying = false;
	public static boolean isMuted = false;
	private static MultiPlayer multiPlayer = null;
	private static PlayerCallback callback = null;
	private static NotificationUtils mNotificationUtils = null;
	private static long startTime = 0;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		public RadioService getService()
		{
			return RadioService.this;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Stored statically because MyPlayerCallback is a static class with no service reference;
		// playerStopped and playerMetadata call it unguarded.
		mNotificationUtils = NotificationUtils.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
	}

	public static void start(String mediaUrl, boolean isAnnounce, boolean isReplay)
	{
		// stop clears isPlaying before the old player stops, so its playerStopped posts the empty
		// status text.
		stop();
		callback = new MyPlayerCallback();
		multiPlayer = new MultiPlayer(callback);
		multiPlayer.playAsync(mediaUrl);
		// Taken when playback is requested; playerStopped compares against it, so a stream that
		// dies after 800 ms sends no replay message but one that ran 1500 ms does.
		startTime = System.currentTimeMillis();
		RadioService.mediaUrl = mediaUrl;
		RadioService.isAnnounce = isAnnounce;
		RadioService.isReplay = isReplay;
		RadioService.isPlaying = true;
	}

	public static void stop()
	{
		// Cleared before the player stops, so that its stop callback sees no playback is wanted.
		RadioService.isPlaying = false;
		if (multiPlayer != null)
		{
			multiPlayer.stop();
			multiPlayer = null;
		}
	}

	private static class MyPlayerCallback implements PlayerCallback
	{
		/**
		 * Records whether playerStarted fired, so playerException runs the stop path only for a
		 * player that had really started.
		 */
		private boolean playerStarted;

		@Override
		public void playerStarted()
		{
			Handler handler = RadioFragment.getHandler();
			if (handler != null)
			{
				Message msg = new Message();
				msg.what = 0;
				// The status text depends on whether this stream is an announcement.
				if (!isAnnounce)
				{
					msg.obj = "Буферизация";
				} else
				{
					msg.obj = "Анонс";
				}
				handler.sendMessage(msg);
			}
			playerStarted = true;
		}

		@Override
		public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs)
		{
		}

		@Override
		public void playerStopped(int perf)
		{
			Handler handler = RadioFragment.getHandler();
			// The status is blanked only when stop() was asked for; a stream that ends while still
			// wanted keeps its last text.
			if (handler != null && !isPlaying)
			{
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "";
				handler.sendMessage(msg);
			}
			playerStarted = false;

			// Ask for a replay only if playback lasted longer than a second
			if (isReplay && System.currentTimeMillis() - startTime > 1000 && handler != null)
			{
				handler.sendEmptyMessage(1);
			}

			mNotificationUtils.deleteNotification();
		}

		@Override
		public void playerException(Throwable t)
		{
			Handler handler = RadioFragment.getHandler();
			if (handler != null)
			{
				Message msg = new Message();
				msg.what = 0;
				msg.obj = t.toString();
				handler.sendMessage(msg);
			}

			// An exception before the start event skips the stop handling and the replay check
			// entirely.
			if (playerStarted)
			{
				playerStopped(0);
			}

			t.printStackTrace();
		}

		@Override
		public void playerMetadata(String key, String val)
		{
			// Title, name and description values go both to the on-screen status and to the
			// notification; URL and genre keys are accepted but ignored.
			if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key))
			{
				Handler handler = RadioFragment.getHandler();
				if (handler != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = val;
					handler.sendMessage(msg);
				}
				mNotificationUtils.createNotification(val);
			} else if ("StreamUrl".equals(key) || "icy-url".equals(key) || "icy-genre".equals(key))
			{

			}
		}

		@Override
		public void playerAudioTrackCreated(AudioTrack atrack)
		{
		}
	}
}
