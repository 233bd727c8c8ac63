/*
 * Pauses the radio while a phone call is in progress and resumes it afterwards, through static
 * fields shared with RadioService. When a call starts, playback stops and is marked muted; when a
 * call ends or is missed, playback restarts only if that mark is set, so a radio the user had
 * stopped stays off.
 */
package ru.cynonia.radio;

import android.webkit.WebView;

import java.util.Date;

public class MyPhonecallLogic extends PhonecallReceiver {
	
	
	@Override
	protected void onIncomingCallStarted(String number, Date start) {
		stopAudio();
	}

	@Override
	protected void onOutgoingCallStarted(String number, Date start) {
		stopAudio();
	}

	@Override
	protected void onIncomingCallEnded(String number, Date start, Date end) {
		startAudio();
	}

	@Override
	protected void onOutgoingCallEnded(String number, Date start, Date end) {
		startAudio();
	}

	@Override
	protected void onMissedCall(String number, Date start) {
		startAudio();
	}
	
	public void stopAudio() {
		if (RadioService.isPlaying) {
			RadioService.isMuted = true;
			RadioService.stop();
		}
		// Остановка видео
		try {
			// Reloading the page stops any video in the web view; an exception, such as when no
			// fragment exists yet, is only logged.
			WebView wv = MainActivity.mContent.getWebView();
			wv.reload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void startAudio() {
		if (RadioService.isMuted) {
			RadioService.isMuted = false;
			RadioService.start(RadioService.mediaUrl, RadioService.isAnnounce, RadioService.isReplay);
		}
	}

}
