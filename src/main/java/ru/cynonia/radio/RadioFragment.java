/*
 * Drives the radio controls in the sliding menu: play and stop, a stream quality picker, a logo
 * that animates when tapped, and a button that loads the podcast page into the web fragment.
 * Playback is started and stopped through RadioService's static methods, and its static flags
 * decide the button image. The quality choice is saved in shared preferences as an index into
 * links_array. A static Handler lets other code set the status text (what 0) or press play (what
 * 1) on the UI thread.
 */
package ru.cynonia.radio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

public class RadioFragment extends SherlockFragment implements View.OnClickListener {
	/**
	 * Preference key for the chosen index into qualities_array and links_array; it defaults to 0.
	 */
	private static final String PREF_QUALITY = "PREF_QUALITY";
	
	private ImageView mRadioImage;
	private ImageView mPlayButton;
	private ImageView mHotButton;
	private Spinner mSelectQuality;
	private TextView textStreamed;
	/**
	 * Replaced on every onCreateView, so getHandler returns the latest view's handler, and null
	 * before any view exists.
	 */
	private static Handler mHandler;


	private static final Object OBJ_LOCK = new Object();
	private SharedPreferences sp;

	public static Handler getHandler() {
		return mHandler;
	}

	public static RadioFragment newInstance() {
		return new RadioFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		View root = inflater.inflate(R.layout.fragment_radio, null);
		mRadioImage = (ImageView) root.findViewById(R.id.radio);
		mRadioImage.setOnClickListener(this);
		mPlayButton = (ImageView) root.findViewById(R.id.play);
		mPlayButton.setOnClickListener(this);
		// Created in onCreateView on the main thread, so it is bound to the main looper and
		// messages sent from other threads run on the UI thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// obj carries the status text and must not be null.
					textStreamed.setText(msg.obj.toString());
					break;
				case 1:
					// Behaves exactly like a tap on play, following the three cases in onClick.
					onClick(mPlayButton);
					break;
				default:
					super.handleMessage(msg);
				}
			}

		};

		mHotButton = (ImageView) root.findViewById(R.id.hot);
		mHotButton.setOnClickListener(this);

		textStreamed = (TextView) root.findViewById(R.id.text_kb_streamed);
		// Makes the button match a service that is already playing, as when the activity is
		// recreated.
		if (RadioService.isPlaying) {
			textStreamed.setText("Буферизация");
			mPlayButton.setImageResource(R.drawable.sv_stop);
		} else {
			mPlayButton.setImageResource(R.drawable.sv_play);
		}

		List<String> mQualities = new ArrayList<String>();

		String[] qualities = getResources().getStringArray(
				R.array.qualities_array);
		for (String quality : qualities)
			mQualities.add(quality);

		mSelectQuality = (Spinner) root.findViewById(R.id.select_quality);
		mSelectQuality.setAdapter(new ArrayAdapter<String>(
				getSherlockActivity(), android.R.layout.simple_list_item_1,
				mQualities));

		// A stored index outside the list falls back to the first quality.
		int selection = sp.getInt(PREF_QUALITY, 0);
		if (selection >= mQualities.size())
			selection = 0;
		mSelectQuality.setSelection(selection);

		mSelectQuality
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, final int position, long id) {

						// Changing quality restarts the stream only while playing, and not for the
						// saved choice that the spinner reports on first layout, but the choice
						// is always saved. links_array is indexed by spinner position, so it must
						// match qualities_array item for item.
						synchronized (OBJ_LOCK) {
							try {
								// Example: playing at index 0 and the user picks 2, so the index-2
								// link starts and 2 is saved; the spinner's first callback after a
								// rebuild reports the saved 2, so nothing restarts.
								if (RadioService.isPlaying && position != sp.getInt(PREF_QUALITY, 0))
									startStreamingAudio(getResources().getStringArray(
											R.array.links_array)[position], false, false);
							} catch (Exception e) {
								textStreamed.setText("Ошибка потока! " + e.getLocalizedMessage());
								e.printStackTrace();
							}

							sp.edit().putInt(PREF_QUALITY, position)
									.commit();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		return root;
	}

	/**
	 * Sets the buffering label before calling the service, so if the start throws, the caller
	 * replaces it with the error text.
	 */
	private synchronized void startStreamingAudio(String path, boolean isAnnounce, boolean replay) throws Exception {
		textStreamed.setText("Буферизация");
		RadioService.start(path, isAnnounce, replay);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio:

			Animation anim = AnimationUtils.loadAnimation(
					getSherlockActivity(), R.anim.image_click);
			v.startAnimation(anim);
			break;
		case R.id.play:
			// Three cases: when idle, the saved-quality stream starts and the stop image shows;
			// during an announcement, the same stream starts in its place; on the main stream,
			// playback stops and the play image shows. The image changes only after the service
			// call succeeds.
			synchronized (OBJ_LOCK) {
				try {
					// Во время анонса — переход на основной поток, иначе остановка
					if (RadioService.isPlaying) {
						if (RadioService.isAnnounce) {
							startStreamingAudio(getResources()
									.getStringArray(R.array.links_array)[sp.getInt(PREF_QUALITY, 0)],
									false, false);
							mPlayButton
									.setImageResource(R.drawable.sv_stop);
						} else {
							RadioService.stop();
							mPlayButton
									.setImageResource(R.drawable.sv_play);
						}
					} else {
						startStreamingAudio(getResources()
								.getStringArray(R.array.links_array)[sp.getInt(PREF_QUALITY, 0)],
								false, false);
						mPlayButton
								.setImageResource(R.drawable.sv_stop);
					}
				} catch (Exception e) {
					// On failure the button image stays as it was and the error text replaces the
					// buffering label.
					textStreamed.setText("Ошибка потока! " + e.getLocalizedMessage());
					e.printStackTrace();
				}

			}
			break;
		case R.id.hot:
			// Loads the podcast page in the front web view, then closes the menu to show it; the
			// instanceof check skips that for any host other than MainActivity.
			MainActivity.mContent.getWebView().loadUrl(getString(R.string.podcast_url));
			if (getSherlockActivity() instanceof MainActivity)
				((MainActivity) getSherlockActivity()).getSlidingMenu().showContent();
			break;
		default:
			break;
		}

	}

}
