package com.evnenex.activity;

import static com.evnenex.application.EvnenexApplication.API_NUMBER_BIGGER_8;
import static com.evnenex.application.EvnenexApplication.BACK_PRESSED;
import static com.evnenex.application.EvnenexApplication.CAN_PICK_IMAGE;
import static com.evnenex.application.EvnenexApplication.CURRENT_CAMERA;
import static com.evnenex.application.EvnenexApplication.DURATION_FOR_EFFECT_CHANGE;
import static com.evnenex.application.EvnenexApplication.EFFECT_LIST_PREPARED;
import static com.evnenex.application.EvnenexApplication.FOCUSES;
import static com.evnenex.application.EvnenexApplication.HAS_FRONT_CAMERA;
import static com.evnenex.application.EvnenexApplication.INSIDE_APP;
import static com.evnenex.application.EvnenexApplication.MODE_VIDEO;
import static com.evnenex.application.EvnenexApplication.NO_AD;
import static com.evnenex.application.EvnenexApplication.NO_MIC;
import static com.evnenex.application.EvnenexApplication.NO_WATERMARK;
import static com.evnenex.application.EvnenexApplication.PATH_TO_SONG;
import static com.evnenex.application.EvnenexApplication.SELECTED_EFFECTS;
import static com.evnenex.application.EvnenexApplication.SHARED_PREFERENCES;
import static com.evnenex.application.EvnenexApplication.TIMER_DELAY;
import static com.evnenex.application.EvnenexApplication.TIMER_DELAY_REMAINING;
import static com.evnenex.application.EvnenexApplication.TIMER_START_POSITION;
import static com.evnenex.application.EvnenexApplication.TIMER_STOP_POSITION;
import static com.evnenex.application.EvnenexApplication.TIME_TO_STOP_MINS;
import static com.evnenex.application.EvnenexApplication.TIME_TO_STOP_SECS;
import static com.evnenex.application.EvnenexApplication.WHITE_BALANCES;
import static com.evnenex.application.EvnenexApplication.checkAndSetAppJolt;
import static com.evnenex.application.EvnenexApplication.getNumberOfCameras;
import static com.evnenex.application.EvnenexApplication.setSharedPreferences;
import static com.evnenex.application.EvnenexApplication.setUpFolders;
import static com.evnenex.helper.RecorderViewHelper.previewSizeString;
import static com.evnenex.util.EffectsUtil.EFFECT_APPLIED;
import static com.evnenex.util.EffectsUtil.FLIP_HORIZONTAL;
import static com.evnenex.util.EffectsUtil.FLIP_VERTICAL;
import static com.evnenex.util.EffectsUtil.GIF_COUNTER;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnenex.R;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.inappbilling.util.IabHelper;
import com.evnenex.inappbilling.util.IabHelper.OnIabSetupFinishedListener;
import com.evnenex.inappbilling.util.IabResult;
import com.evnenex.inappbilling.util.Inventory;
import com.evnenex.inappbilling.util.Purchase;
import com.evnenex.util.EffectsUtil.EvnenexEffect;
import com.evnenex.util.StringUtil;
import com.evnenex.view.RecorderView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class MainActivity extends Activity {

	// ///////////////
	// CONSTANTS //
	private static final int CHOOSE_MUSIC = 1;
	private boolean recording = false;
	private boolean takingPhoto = false;
	private boolean pause = false;
	private boolean flashEnabled = false;
	private long timeWhenRecordingPaused = 0;
	private MediaPlayer mediaPlayer;
	private CountDownTimer countDownTimer;
	private CountDownTimer countDownTimerPreparedEffect;
	private CountDownTimer countDownToStop;
	private int currentPreparedEffect = 0;
	private int timeToStop;
	private View lastEffectSelected;
	private IabHelper mHelper;
	public InterstitialAd mInterstitialAd;

	// ///////////////////////////
	// ACTIVITY MAIN METHODS //
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		setupSharedPreferences();
		initializeWidgets();
		setDefaultValues();
		setUpFolders(this);
		checkAndSetAppJolt(this);
		setUpAdds();
	}

	/**
	 * This method will set up an interstitial shown when saving video.
	 */
	private void setUpAdds() {
		if (EvnenexApplication.API_NUMBER_BIGGER_8 && !EvnenexApplication.NO_AD) {
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(getString(R.string.video_created_ad_unit_id));
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					requestNewInterstitial();
					EvnenexApplication.INSIDE_APP = true;
					Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
					startActivity(intent);
				}
			});
			requestNewInterstitial();
			// end shown when saving video
			// --
			// start this is banner (bottom one)
			final AdView mAdView = (AdView) this.findViewById(R.id.adView);
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					mAdView.setVisibility(AdView.VISIBLE);
					super.onAdLoaded();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					mAdView.setVisibility(AdView.GONE);
					super.onAdFailedToLoad(errorCode);
				}
			});
			AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID_1").addTestDevice("YOUR_TEST_DEVICE_ID_2").build();
			mAdView.loadAd(adRequest);
		}
		// end banner
	}

	/**
	 * Ad interstitial.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID_1").addTestDevice("YOUR_TEST_DEVICE_ID_2").build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Gets info about in-app billing. If there is a purchase, then fill the static boolean; if there is not in the shared preferences, then query the
	 * google for in-app billing.
	 */
	private void setupSharedPreferences() {
		SHARED_PREFERENCES = getSharedPreferences("evnenexPreferences", 0);
		boolean queryGoogle = false;
		if (SHARED_PREFERENCES.contains("pro")) {
			NO_WATERMARK = SHARED_PREFERENCES.getBoolean("pro", false);
		} else {
			queryGoogle = true;
		}
		if (SHARED_PREFERENCES.contains("ad")) {
			NO_AD = SHARED_PREFERENCES.getBoolean("ad", false);
		} else {
			queryGoogle = true;
		}
		if (SHARED_PREFERENCES.contains("pick_image")) {
			CAN_PICK_IMAGE = SHARED_PREFERENCES.getBoolean("pick_image", false);
		} else {
			queryGoogle = true;
		}
		if (queryGoogle) {
			mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			mHelper.startSetup(new OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess() && mHelper != null) {
						mHelper.queryInventoryAsync(mReceivedInventoryListener);
					} else {
						// handle error
						String errorMessage = getString(R.string.premium_failed);
						Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Set some default values.
	 */
	private void setDefaultValues() {
		FLIP_HORIZONTAL = false;
		FLIP_VERTICAL = false;
		TIMER_DELAY = 0;
		timeToStop = 0;
		TIME_TO_STOP_MINS = 0;
		TIME_TO_STOP_SECS = 0;
		DURATION_FOR_EFFECT_CHANGE = 5;
		EFFECT_LIST_PREPARED = false;
		SELECTED_EFFECTS.clear();
		CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * Make some accommodations for UI.
	 */
	private void initializeWidgets() {
		if (API_NUMBER_BIGGER_8 && getNumberOfCameras() > 1) {
			HAS_FRONT_CAMERA = true;
		}
		// if there is no flash available, then hide that button
		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			ImageButton flashEnableButton = (ImageButton) findViewById(R.id.flash);
			flashEnableButton.setVisibility(View.INVISIBLE);
		}
		// buttons for capturing video
		ImageButton modeButton = (ImageButton) findViewById(R.id.mode);
		ImageButton recordButton = (ImageButton) findViewById(R.id.startRecord);
		if (!MODE_VIDEO) {
			recordButton.setImageResource(R.drawable.ic_photo);
			modeButton.setImageResource(R.drawable.ic_image_mode);
		} else {
			recordButton.setImageResource(R.drawable.ic_record);
			modeButton.setImageResource(R.drawable.ic_video_mode);
		}
		// the pause button.
		ImageButton pauseButton = (ImageButton) findViewById(R.id.pause);
		pauseButton.setVisibility(View.GONE);
		// if the device does not have a frontal camera. hide the corresponding
		// button
		ImageButton switchCameraButton = (ImageButton) findViewById(R.id.camera_switch);
		if (!HAS_FRONT_CAMERA) {
			switchCameraButton.setVisibility(View.INVISIBLE);
		}
		// hide the button for canceling the selected music and its textview
		ImageButton cancelSelectedMusic = (ImageButton) findViewById(R.id.badgeCancelMusic);
		TextView selectedMusic = (TextView) findViewById(R.id.selectedMusic);
		if (PATH_TO_SONG == null || PATH_TO_SONG.length() <= 0) {
			// hide button stop music
			cancelSelectedMusic.setVisibility(View.INVISIBLE);
			// hide textview
			selectedMusic.setVisibility(View.INVISIBLE);
		}
		// hide panel displaying timer
		if (TIMER_DELAY <= 0) {
			findViewById(R.id.startTimerPanel).setVisibility(View.INVISIBLE);
		}
		if (timeToStop <= 0) {
			findViewById(R.id.stopTimerPanel).setVisibility(View.INVISIBLE);
		}
		// hide chronometer which is showing how much time passed until now
		Chronometer recordTimeChronometer = (Chronometer) findViewById(R.id.chronometer);
		recordTimeChronometer.setVisibility(View.INVISIBLE);
		if (NO_WATERMARK && NO_AD && CAN_PICK_IMAGE) {
			// hide the upgrade button.
			ImageButton upgrade = (ImageButton) findViewById(R.id.upgrade);
			upgrade.setVisibility(View.GONE);
		}
		// set effects.
		fillSupportedEffects();
	}

	/**
	 * Create a listener that will be used for each view.
	 * 
	 * @return an OnClickListener
	 */
	private OnClickListener effectOnclickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				onEffectClick(v);
			}
		};
	}

	/**
	 * Click onto an effect.
	 * 
	 * @param v
	 */
	public void onEffectClick(View v) {
		TextView textView;
		if (v instanceof TextView) {
			textView = (TextView) v;
		} else {
			LinearLayout layout = (LinearLayout) v.getParent();
			textView = (TextView) layout.getChildAt(1);
		}
		if (lastEffectSelected == null) {
			lastEffectSelected = textView;
		}
		if (lastEffectSelected.getId() != textView.getId()) {
			((TextView) lastEffectSelected).setTextColor(Color.WHITE);
			((LinearLayout) lastEffectSelected.getParent()).setBackgroundColor(Color.TRANSPARENT);
			lastEffectSelected = textView;
		}
		((TextView) lastEffectSelected).setTextColor(Color.BLUE);
		((LinearLayout) lastEffectSelected.getParent()).setBackgroundColor(Color.WHITE);
		EFFECT_APPLIED = EvnenexEffect.values()[textView.getId()];
		// try also to reset, if an effect was selected after a selectable
		// effect.
		GIF_COUNTER = 1;
	}

	/**
	 * Display the supported effects.
	 */
	private void fillSupportedEffects() {
		LinearLayout effectListLayout = (LinearLayout) findViewById(R.id.effect_list_layout);
		EvnenexEffect[] values = EvnenexEffect.values();
		for (EvnenexEffect effect : values) {
			effectListLayout.addView(addEffectToLayout(effect));
			effectListLayout.addView(addSeperator());
		}
	}

	/**
	 * Add a separator between effects.
	 * 
	 * @return a View that will be added to the list.
	 */
	private View addSeperator() {
		View separator = new View(this);
		LayoutParams lparams = new LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()),
				LayoutParams.MATCH_PARENT);
		separator.setLayoutParams(lparams);
		return separator;
	}

	/**
	 * Add a new effect.
	 * 
	 * @param effect
	 *            , the new effect to include.
	 * @return View which is a linear layout containing an image and a textview
	 */
	private View addEffectToLayout(EvnenexEffect effect) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		int width = height / 8;
		LayoutParams lparams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
		LinearLayout layout = (LinearLayout) (LayoutInflater.from(this)).inflate(R.layout.effect, null, false);
		layout.setLayoutParams(lparams);
		// get the id of the image by using the background as the name.
		int bgImage = getResources().getIdentifier("bg_" + effect.name(), "drawable", getPackageName());
		int stringid = getResources().getIdentifier(effect.name(), "string", getPackageName());
		// set image view for the effect
		ImageView iv = (ImageView) layout.getChildAt(0);
		iv.setBackgroundResource(bgImage);
		iv.setOnClickListener(effectOnclickListener());
		// set text view for the effect
		TextView tv = (TextView) layout.getChildAt(1);
		tv.setText(getString(stringid));
		tv.setId(effect.ordinal());
		tv.setOnClickListener(effectOnclickListener());
		// set readable name for the effect
		effect.setReadableName(getString(stringid));
		return layout;
	}

	/**
	 * Click onto the remove music button.
	 * 
	 * @param v
	 */
	public void onCancelMusicClick(View v) {
		// if not in recording state.
		if (!recording) {
			PATH_TO_SONG = "";
			// hide button stop music
			ImageButton cancelSelectedMusic = (ImageButton) findViewById(R.id.badgeCancelMusic);
			cancelSelectedMusic.setVisibility(View.INVISIBLE);
			// hide text view
			TextView tv = (TextView) findViewById(R.id.selectedMusic);
			tv.setVisibility(View.INVISIBLE);
			// hide microphone
			ImageButton mic = (ImageButton) findViewById(R.id.mic);
			mic.setVisibility(View.GONE);
			NO_MIC = false;
		}
	}

	/**
	 * Click onto the remove effect list button.
	 * 
	 * @param v
	 *            the view clicked.
	 */
	public void onCancelEffectListClick(View v) {
		EFFECT_LIST_PREPARED = false;
		SELECTED_EFFECTS.clear();
		View effectsSlider = findViewById(R.id.effects_scroll_view);
		effectsSlider.setVisibility(View.VISIBLE);
		View preparedList = findViewById(R.id.preparedList);
		preparedList.setVisibility(View.GONE);
		View badgeCancelAutoEffect = findViewById(R.id.badgeCancelEffectList);
		badgeCancelAutoEffect.setVisibility(View.GONE);
	}

	/**
	 * Click onto the cancel start timer.
	 * 
	 * @param v
	 *            the view clicked.
	 */
	public void onCancelStartTimerClick(View v) {
		if (TIMER_DELAY_REMAINING > 0) {
			// if we are before the started recording (in timer mode), then
			// activate buttons
			recording = false;
			// Add rights to buttons for changing modes
			ImageButton modeButton = (ImageButton) findViewById(R.id.mode);
			ImageButton musicBrowseButton = (ImageButton) findViewById(R.id.music);
			ImageButton settingsButton = (ImageButton) findViewById(R.id.settings);
			ImageButton videosButton = (ImageButton) findViewById(R.id.gallery);
			ImageButton recordButton = (ImageButton) findViewById(R.id.startRecord);
			ImageButton pickImageButton = (ImageButton) findViewById(R.id.pickImage);
			musicBrowseButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
			videosButton.setVisibility(View.VISIBLE);
			modeButton.setVisibility(View.VISIBLE);
			pickImageButton.setVisibility(View.VISIBLE);
			if (MODE_VIDEO) {
				recordButton.setImageResource(R.drawable.ic_record);
			}
			if (!(NO_WATERMARK && NO_AD && CAN_PICK_IMAGE)) {
				// show the upgrade button.
				ImageButton upgrade = (ImageButton) findViewById(R.id.upgrade);
				upgrade.setVisibility(View.VISIBLE);
			}
			if (HAS_FRONT_CAMERA) {
				ImageButton switchCameraButton = (ImageButton) findViewById(R.id.camera_switch);
				switchCameraButton.setVisibility(View.VISIBLE);
			}
			if (PATH_TO_SONG != null && PATH_TO_SONG.length() > 0) {
				// make visible again button stop music
				ImageButton cancelSelectedMusic = (ImageButton) findViewById(R.id.badgeCancelMusic);
				cancelSelectedMusic.setVisibility(View.VISIBLE);
				// show microphone if necessary.
				setMicStatus();
			}
			if (EFFECT_LIST_PREPARED) {
				View badgeCancelAutoEffect = findViewById(R.id.badgeCancelEffectList);
				badgeCancelAutoEffect.setVisibility(View.VISIBLE);
			}
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		findViewById(R.id.startTimerPanel).setVisibility(View.INVISIBLE);
		TIMER_DELAY = 0;
		TIMER_START_POSITION = 0;
	}

	/**
	 * Click onto the cancel stop timer.
	 * 
	 * @param v
	 *            the view clicked.
	 */
	public void onCancelStopTimerClick(View v) {
		if (countDownToStop != null) {
			countDownToStop.cancel();
		}
		findViewById(R.id.stopTimerPanel).setVisibility(View.INVISIBLE);
		timeToStop = 0;
		TIME_TO_STOP_MINS = 0;
		TIME_TO_STOP_SECS = 0;
		TIMER_STOP_POSITION = 0;
	}

	/**
	 * Click onto the gallery button.
	 * 
	 * @param v
	 *            the view clicked.
	 */
	public void onGalleryClick(View v) {
		if (!recording) {
			if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else {
				INSIDE_APP = true;
				Intent intent = new Intent(this, GalleryActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Click onto the mode button.
	 * 
	 * @param v
	 *            the view clicked.
	 */
	public void onModeClick(View v) {
		if (!recording) {
			ImageButton recordButton = (ImageButton) findViewById(R.id.startRecord);
			ImageButton modeButton = (ImageButton) findViewById(R.id.mode);
			if (!MODE_VIDEO) {
				MODE_VIDEO = true;
				recordButton.setImageResource(R.drawable.ic_record);
				modeButton.setImageResource(R.drawable.ic_video_mode);
			} else {
				MODE_VIDEO = false;
				recordButton.setImageResource(R.drawable.ic_photo);
				modeButton.setImageResource(R.drawable.ic_image_mode);
			}
		}
	}

	/**
	 * Click on switch camera button.
	 * 
	 * @param v
	 *            the view clicked.
	 */
	public void onSwitchCameraClick(View v) {
		if (!recording) {
			ImageButton flashEnableButton = (ImageButton) findViewById(R.id.flash);
			// reset the preview size information
			previewSizeString = "";
			// change camera to preview.
			if (HAS_FRONT_CAMERA) {
				if (CURRENT_CAMERA == Camera.CameraInfo.CAMERA_FACING_BACK) {
					CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_FRONT;
					flashEnableButton.setVisibility(View.INVISIBLE);
				} else {
					CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
						flashEnableButton.setVisibility(View.VISIBLE);
					}
				}
				// prepare lists for focus & white balance.
				FOCUSES = new ArrayList<>();
				WHITE_BALANCES = new ArrayList<>();
				RecorderView.releaseCamera();
				RecorderView surfaceView = (RecorderView) findViewById(R.id.preview);
				surfaceView.setVisibility(View.GONE);
				surfaceView.initializeCamera(CURRENT_CAMERA);
				surfaceView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Click onto the pause button.
	 * 
	 * @param v
	 *            the view clicked.
	 */
	public void onPauseClick(View v) {
		TextView tvRecording = (TextView) findViewById(R.id.recordingTime);
		ImageButton pauseButton = (ImageButton) findViewById(R.id.pause);
		Chronometer recordTimeChronometer = (Chronometer) findViewById(R.id.chronometer);
		RecorderView surfaceView = (RecorderView) findViewById(R.id.preview);
		if (pause) {
			pauseButton.setImageResource(R.drawable.ic_pause);
			tvRecording.setText(getString(R.string.recording));
			pause = false;
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
			surfaceView.resumeRecording();
			recordTimeChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenRecordingPaused);
			recordTimeChronometer.start();
			if (countDownToStop != null) {
				// A new stop timer runs for the seconds left when the recording was paused.
				setStopTimer();
				if (countDownToStop != null) {
					countDownToStop.start();
				}
			}
		} else {
			pauseButton.setImageResource(R.drawable.ic_play);
			tvRecording.setText(getString(R.string.pause));
			pause = true;
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			surfaceView.pauseRecording();
			// get time when recording is paused.
			timeWhenRecordingPaused = recordTimeChronometer.getBase() - SystemClock.elapsedRealtime();
			recordTimeChronometer.stop();
			if (countDownToStop != null) {
				countDownToStop.cancel();
				// The seconds left: the set time less the time recorded so far, which
				// timeWhenRecordingPaused holds as a negative value.
				timeToStop = (TIME_TO_STOP_MINS * 60) + TIME_TO_STOP_SECS + (int) (timeWhenRecordingPaused / 1000);
			}
		}
	}

	/**
	 * @return the current context.
	 */
	public Context getContext() {
		return this;
	}

	/**
	 * Click onto the record button. This method is sensible action!
	 * 
	 * @param v
	 *            the view clicked.
	 */
	public void onRecordClick(View v) {
		int buttonVisibility;
		RecorderView surfaceView = (RecorderView) findViewById(R.id.preview);
		if (MODE_VIDEO) {
			View badgeCancelAutoEffect = findViewById(R.id.badgeCancelEffectList);
			int resid;
			if (recording) {
				// stop each timer, in case they exist.
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				if (countDownTimerPreparedEffect != null) {
					countDownTimerPreparedEffect.cancel();
				}
				if (countDownToStop != null) {
					countDownToStop.cancel();
				}
				// reset chronometre
				Chronometer recordTimeChronometer = (Chronometer) findViewById(R.id.chronometer);
				if (recordTimeChronometer != null) {
					recordTimeChronometer.stop();
				}
				ImageButton pauseButton = (ImageButton) findViewById(R.id.pause);
				// hide chronometer which is showing how much time passed until
				// now
				recordTimeChronometer.setVisibility(View.INVISIBLE);
				// hide pause button
				pauseButton.setVisibility(View.GONE);
				// reset counter for chronometer.
				timeWhenRecordingPaused = 0;
				// reset chronometer, it may change between pause.
				recordTimeChronometer.setBase(SystemClock.elapsedRealtime());
				// reset timers that might now be with values.
				setTimerValueText();
				// change icon
				buttonVisibility = View.VISIBLE;
				resid = R.drawable.ic_record;
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (EFFECT_LIST_PREPARED) {
					badgeCancelAutoEffect.setVisibility(View.VISIBLE);
				}
				if (PATH_TO_SONG != null && !PATH_TO_SONG.equals("")) {
					// show button stop music
					ImageButton cancelSelectedMusic = (ImageButton) findViewById(R.id.badgeCancelMusic);
					cancelSelectedMusic.setVisibility(View.VISIBLE);
					// show microphone if necessary.
					setMicStatus();
				}
				if (surfaceView.recording) {
					final ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setTitle(getString(R.string.prepare_video));
					progressDialog.setMessage(getString(R.string.wait_message));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setCancelable(false);
					progressDialog.show();
					// if flash is active, switch it off
					if (flashEnabled) {
						onFlashClick(null);
					}
					// run stop video function in a different thread
					// in order to keep UI responsive
					new Thread() {
						@Override
						public void run() {
							RecorderView surfaceView = (RecorderView) findViewById(R.id.preview);
							final boolean saved = surfaceView.stopRecording(progressDialog);
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getContext(), getString(saved ? R.string.video_created : R.string.something_wrong), Toast.LENGTH_LONG).show();
									onGalleryClick(null);
								}
							});
						}
					}.start();
				}
			} else {
				// change icon
				resid = R.drawable.ic_stop;
				buttonVisibility = View.INVISIBLE;
				// start timers
				startTimersForRecording();
				if (EFFECT_LIST_PREPARED) {
					badgeCancelAutoEffect.setVisibility(View.GONE);
				}
				if (PATH_TO_SONG != null && !PATH_TO_SONG.equals("")) {
					// hide button stop music
					ImageButton cancelSelectedMusic = (ImageButton) findViewById(R.id.badgeCancelMusic);
					cancelSelectedMusic.setVisibility(View.INVISIBLE);
					// hide mic button.
					ImageButton mic = (ImageButton) findViewById(R.id.mic);
					mic.setVisibility(View.GONE);
				}
			}
			// invert the recording status
			recording = !recording;
			// now some changes in UI.
			ImageButton modeButton = (ImageButton) findViewById(R.id.mode);
			ImageButton musicBrowseButton = (ImageButton) findViewById(R.id.music);
			ImageButton settingsButton = (ImageButton) findViewById(R.id.settings);
			ImageButton videosButton = (ImageButton) findViewById(R.id.gallery);
			ImageButton recordButton = (ImageButton) findViewById(R.id.startRecord);
			ImageButton pickImageButton = (ImageButton) findViewById(R.id.pickImage);
			if (!(EvnenexApplication.NO_WATERMARK && EvnenexApplication.NO_AD && EvnenexApplication.CAN_PICK_IMAGE)) {
				// show the upgrade button.
				ImageButton upgrade = (ImageButton) findViewById(R.id.upgrade);
				upgrade.setVisibility(buttonVisibility);
			}
			musicBrowseButton.setVisibility(buttonVisibility);
			settingsButton.setVisibility(buttonVisibility);
			videosButton.setVisibility(buttonVisibility);
			pickImageButton.setVisibility(buttonVisibility);
			if (buttonVisibility == View.INVISIBLE) {
				modeButton.setVisibility(View.GONE);
			} else {
				modeButton.setVisibility(buttonVisibility);
			}
			ImageButton switchCameraButton = (ImageButton) findViewById(R.id.camera_switch);
			if (buttonVisibility == View.INVISIBLE) {
				switchCameraButton.setVisibility(View.GONE);
			} else {
				if (EvnenexApplication.HAS_FRONT_CAMERA) {
					switchCameraButton.setVisibility(buttonVisibility);
				} else {
					switchCameraButton.setVisibility(View.INVISIBLE);
				}
			}
			recordButton.setImageResource(resid);
		} else {
			// if the current effect does not use more frames than one, then
			// proceed.
			if (surfaceView.framesToWait == 0) {
				if (takingPhoto) {
					// stop each timer, in case they exist.
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					// reset timers that might now be with values.
					setTimerValueText();
					// change icon
					buttonVisibility = View.VISIBLE;
					// rendering button basic buttons usable.
					takingPhoto = false;
				} else {
					setStartTimerPhoto();
					if (TIMER_DELAY > 0) {
						takingPhoto = true;
						// change icon
						buttonVisibility = View.INVISIBLE;
					} else {
						buttonVisibility = View.VISIBLE;
					}
				}
				// now some changes in UI.
				ImageButton modeButton = (ImageButton) findViewById(R.id.mode);
				ImageButton musicBrowseButton = (ImageButton) findViewById(R.id.music);
				ImageButton settingsButton = (ImageButton) findViewById(R.id.settings);
				ImageButton videosButton = (ImageButton) findViewById(R.id.gallery);
				ImageButton pickImageButton = (ImageButton) findViewById(R.id.pickImage);
				if (!(NO_WATERMARK && NO_AD && CAN_PICK_IMAGE)) {
					// show the upgrade button.
					ImageButton upgrade = (ImageButton) findViewById(R.id.upgrade);
					upgrade.setVisibility(buttonVisibility);
				}
				musicBrowseButton.setVisibility(buttonVisibility);
				settingsButton.setVisibility(buttonVisibility);
				videosButton.setVisibility(buttonVisibility);
				pickImageButton.setVisibility(buttonVisibility);
				if (buttonVisibility == View.INVISIBLE) {
					modeButton.setVisibility(View.GONE);
				} else {
					modeButton.setVisibility(buttonVisibility);
				}
				ImageButton switchCameraButton = (ImageButton) findViewById(R.id.camera_switch);
				if (buttonVisibility == View.INVISIBLE) {
					switchCameraButton.setVisibility(View.GONE);
				} else {
					if (EvnenexApplication.HAS_FRONT_CAMERA) {
						switchCameraButton.setVisibility(buttonVisibility);
					} else {
						switchCameraButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * The timer until a photo is taken.
	 */
	private void setStartTimerPhoto() {
		// start timer
		countDownTimer = new CountDownTimer(TIMER_DELAY * 1000, 1000) {
			TextView tvStartValue = (TextView) findViewById(R.id.timerStartValue);

			@Override
			public void onTick(long millisUntilFinished) {
				MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
				mediaPlayer.setOnCompletionListener(MediaPlayer::release);
				mediaPlayer.start();
				TIMER_DELAY_REMAINING = (int) (millisUntilFinished / 1000);
				tvStartValue.setText(millisUntilFinished / 1000 + " ");
			}

			@Override
			public void onFinish() {
				TIMER_DELAY_REMAINING = 0;
				RecorderView surfaceView = (RecorderView) findViewById(R.id.preview);
				surfaceView.shootPhoto();
				takingPhoto = false;
				MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.shutter);
				mediaPlayer.setOnCompletionListener(MediaPlayer::release);
				mediaPlayer.start();
				Toast.makeText(getContext(), getString(R.string.photo_taken), Toast.LENGTH_LONG).show();
				setTimerValueText();
				ImageButton modeButton = (ImageButton) findViewById(R.id.mode);
				ImageButton musicBrowseButton = (ImageButton) findViewById(R.id.music);
				ImageButton settingsButton = (ImageButton) findViewById(R.id.settings);
				ImageButton videosButton = (ImageButton) findViewById(R.id.gallery);
				ImageButton pickImageButton = (ImageButton) findViewById(R.id.pickImage);
				if (!(NO_WATERMARK && NO_AD && CAN_PICK_IMAGE)) {
					// show the upgrade button.
					ImageButton upgrade = (ImageButton) findViewById(R.id.upgrade);
					upgrade.setVisibility(View.VISIBLE);
				}
				pickImageButton.setVisibility(View.VISIBLE);
				musicBrowseButton.setVisibility(View.VISIBLE);
				settingsButton.setVisibility(View.VISIBLE);
				videosButton.setVisibility(View.VISIBLE);
				modeButton.setVisibility(View.VISIBLE);
				ImageButton switchCameraButton = (ImageButton) findViewById(R.id.camera_switch);
				if (EvnenexApplication.HAS_FRONT_CAMERA) {
					switchCameraButton.setVisibility(View.VISIBLE);
				} else {
					switchCameraButton.setVisibility(View.INVISIBLE);
				}
			}
		}.start();
	}

	/**
	 * The timer until recording started.
	 */
	private void setStartTimer() {
		// start timer
		countDownTimer = new CountDownTimer(TIMER_DELAY * 1000, 1000) {
			TextView tvStartValue = (TextView) findViewById(R.id.timerStartValue);
			TextView tvRecording = (TextView) findViewById(R.id.recordingTime);

			@Override
			public void onTick(long millisUntilFinished) {
				MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
				mediaPlayer.setOnCompletionListener(MediaPlayer::release);
				mediaPlayer.start();
				TIMER_DELAY_REMAINING = (int) (millisUntilFinished / 1000);
				tvStartValue.setText(millisUntilFinished / 1000 + " ");
			}

			@Override
			public void onFinish() {
				ImageButton pauseButton = (ImageButton) findViewById(R.id.pause);
				TIMER_DELAY_REMAINING = 0;
				pauseButton.setVisibility(View.VISIBLE);
				pause = false;
				pauseButton.setImageResource(R.drawable.ic_pause);
				findViewById(R.id.startTimerPanel).setVisibility(View.GONE);
				tvRecording.setText(getString(R.string.recording));
				// start video recording
				RecorderView surfaceView = (RecorderView) findViewById(R.id.preview);
				surfaceView.startRecording();
				// if there is a song selected, start playing it!
				if (PATH_TO_SONG != null && !PATH_TO_SONG.equals("")) {
					try {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(PATH_TO_SONG);
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (Exception e) {
						// The recording goes on without the song; nothing may pause or stop an
						// unprepared player.
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
				// show chronometer which is showing how much time passed until
				// now
				Chronometer recordTimeChronometer = (Chronometer) findViewById(R.id.chronometer);
				// set for the chronometer the base. The base is the start time
				// in absolute value.
				recordTimeChronometer.setBase(SystemClock.elapsedRealtime());
				recordTimeChronometer.setVisibility(View.VISIBLE);
				recordTimeChronometer.start();
				// if there is a timer for stopping the recording, then start it
				// now. When starting, stop is counting from now on!
				if (countDownToStop != null) {
					countDownToStop.start();
				}
				// if there is a list with effects prepared, then select one
				// now, and make sure after that period of time a new effect
				// will be applied.
				if (EFFECT_LIST_PREPARED) {
					changeEffectAutomatically();
				}
			}
		}.start();
	}

	/**
	 * Set timer for stopping to activate after start will be triggered. This timer will keep ticking until recording stops too, because the video cannot be 
	 * longer than this timer.
	 */
	private void setStopTimer() {
		countDownToStop = null;
		if (timeToStop > 0) {
			countDownToStop = new CountDownTimer(timeToStop * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// just nothing to do here.
				}

				@Override
				public void onFinish() {
					onRecordClick(null);
				}
			};
		}
	}

	/**
	 * First start timer for recording when touched, then a second timer for stopping the recording if already recording.
	 */
	private void startTimersForRecording() {
		timeToStop = (TIME_TO_STOP_MINS * 60) + TIME_TO_STOP_SECS;
		setStopTimer();
		setStartTimer();
	}

	/**
	 * Recursive function that will be use to maintain the duration between 2 effects.
	 */
	private void changeEffectAutomatically() {
		// start timer
		countDownTimerPreparedEffect = new CountDownTimer(DURATION_FOR_EFFECT_CHANGE * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// do nothing in ticks.
			}

			@Override
			public void onFinish() {
				currentPreparedEffect++;
				if (currentPreparedEffect >= SELECTED_EFFECTS.size()) {
					currentPreparedEffect = 0;
				}
				View effectView = findViewById(SELECTED_EFFECTS.get(currentPreparedEffect).ordinal());
				onEffectClick(effectView);
				changeEffectAutomatically();
			}
		}.start();
	}

	// ///////////////////
	// BUTTONS METHODS //
	public void onMusicClick(View v) {
		if (!recording) {
			INSIDE_APP = true;
			Intent intent = new Intent(this, ListMusicActivity.class);
			startActivityForResult(intent, CHOOSE_MUSIC);
		}
	}

	public void onPickImage(View v) {
		if (!recording) {
			INSIDE_APP = true;
			Intent intent = new Intent(this, EffectToPhotoActivity.class);
			startActivity(intent);
		}
	}

	public void onOptionsClick(View v) {
		if (!recording) {
			INSIDE_APP = true;
			Intent intent = new Intent(this, ListOptionsActivity.class);
			startActivity(intent);
		}
	}

	public void onUpgradeClick(View v) {
		if (!recording) {
			INSIDE_APP = true;
			Intent intent = new Intent(this, InAppBillingActivity.class);
			startActivity(intent);
		}
	}

	public void onFlashClick(View v) {
		if (RecorderView.mCamera != null) {
			Parameters p = RecorderView.mCamera.getParameters();
			ImageButton flashEnableButton = (ImageButton) findViewById(R.id.flash);
			if (flashEnabled) {
				p.setFlashMode(Parameters.FLASH_MODE_OFF);
				flashEnableButton.setImageResource(R.drawable.ic_flashon);
			} else {
				p.setFlashMode(Parameters.FLASH_MODE_TORCH);
				flashEnableButton.setImageResource(R.drawable.ic_flashoff);
			}
			flashEnabled = !flashEnabled;
			RecorderView.mCamera.setParameters(p);
		}
	}

	public void onMicClick(View v) {
		// view will be changed inside
		if (NO_MIC) {
			((ImageButton) v).setImageResource(R.drawable.ic_mic);
			NO_MIC = false;
		} else {
			((ImageButton) v).setImageResource(R.drawable.ic_mic_no);
			NO_MIC = true;
		}
	}

	// ////////////////////
	// OVERRIDE METHODS //
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CHOOSE_MUSIC:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					PATH_TO_SONG = data.getStringExtra("SELECTED_MUSIC_DATA");
					if (StringUtil.isBlank(PATH_TO_SONG)) {
						String errorMessage = getString(R.string.something_wrong);
						Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
					} else {
						setSongOnTheScreen();
					}
				}
			}
			break;
		}
	}

	/**
	 * Set the selected song on the screen, under the camera screen.
	 */
	private void setSongOnTheScreen() {
		// set the song title in the screen.
		TextView tv = (TextView) findViewById(R.id.selectedMusic);
		String[] split = PATH_TO_SONG.split("/");
		String showntext = split[split.length - 1];
		tv.setText(showntext);
		tv.setVisibility(View.VISIBLE);
		setMicStatus();
	}

	/**
	 * It is important that only mp3 files are allowed to be disabled the microfone. In this case, the mic button will be displayed.
	 */
	private void setMicStatus() {
		// disable mic
		ImageButton mic = (ImageButton) findViewById(R.id.mic);
		if (PATH_TO_SONG.endsWith("mp3")) {
			mic.setVisibility(View.VISIBLE);
		} else {
			mic.setVisibility(View.GONE);
			NO_MIC = false;
		}
		if (NO_MIC) {
			mic.setImageResource(R.drawable.ic_mic_no);
		} else {
			mic.setImageResource(R.drawable.ic_mic);
		}
	}

	private void setTimerValueText() {
		TextView tvRecording = (TextView) findViewById(R.id.recordingTime);
		String start = "";
		String stop = "";
		if (TIMER_DELAY != 0) {
			start = String.valueOf(TIMER_DELAY);
			findViewById(R.id.startTimerPanel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.startTimerPanel).setVisibility(View.INVISIBLE);
			TIMER_START_POSITION = 0;
		}
		if (TIME_TO_STOP_MINS == 0 && TIME_TO_STOP_SECS == 0) {
			findViewById(R.id.stopTimerPanel).setVisibility(View.INVISIBLE);
			TIMER_STOP_POSITION = 0;
		} else {
			String secondsstring = String.valueOf(TIME_TO_STOP_SECS);
			if (TIME_TO_STOP_SECS == 0) {
				secondsstring = "00";
			}
			stop = String.valueOf(TIME_TO_STOP_MINS) + ":" + secondsstring;
			findViewById(R.id.stopTimerPanel).setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.timerStartValue)).setText(start);
		((TextView) findViewById(R.id.timerStopValue)).setText(stop);
		tvRecording.setText("");
	}

	public void setUpSlider() {
		View effectSelected;
		View effectsSlider = findViewById(R.id.effects_scroll_view);
		View preparedList = findViewById(R.id.preparedList);
		View badgeCancelAutoEffect = findViewById(R.id.badgeCancelEffectList);
		if (EFFECT_LIST_PREPARED) {
			effectsSlider.setVisibility(View.GONE);
			effectSelected = findViewById(SELECTED_EFFECTS.get(0).ordinal());
			preparedList.setVisibility(View.VISIBLE);
			badgeCancelAutoEffect.setVisibility(View.VISIBLE);
			((TextView) preparedList).setText(this.getString(R.string.auto_effect_list));
		} else {
			preparedList.setVisibility(View.GONE);
			effectsSlider.setVisibility(View.VISIBLE);
			badgeCancelAutoEffect.setVisibility(View.GONE);
			if (lastEffectSelected == null) {
				effectSelected = findViewById(EvnenexEffect.none.ordinal());
			} else {
				effectSelected = findViewById(lastEffectSelected.getId());
			}
		}
		onEffectClick(effectSelected);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset static information to "no, you are not in the next activity"
		INSIDE_APP = false;
		setTimerValueText();
		RecorderView surfaceView = (RecorderView) findViewById(R.id.preview);
		surfaceView.initializeCamera(CURRENT_CAMERA);
		setUpSlider();
		ImageButton cancelSelectedMusic = (ImageButton) findViewById(R.id.badgeCancelMusic);
		if (PATH_TO_SONG != null && PATH_TO_SONG.length() > 0) {
			cancelSelectedMusic.setVisibility(View.VISIBLE);
			setSongOnTheScreen();
		} else {
			cancelSelectedMusic.setVisibility(View.INVISIBLE);
		}
		Toast.makeText(this, getString(R.string.swipe_info), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (recording || takingPhoto) {
			ImageButton recordButton = (ImageButton) findViewById(R.id.startRecord);
			onRecordClick(recordButton);
		}
		RecorderView.stopPreview();
	}

	@Override
	public void onBackPressed() {
		if (BACK_PRESSED == 0) {
			if (recording) {
				ImageButton recordButton = (ImageButton) findViewById(R.id.startRecord);
				onRecordClick(recordButton);
			}
			Toast.makeText(this, getString(R.string.exit_message), Toast.LENGTH_LONG).show();
			BACK_PRESSED++;
			new CountDownTimer(3000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Nothing to do.
				}

				@Override
				public void onFinish() {
					BACK_PRESSED = 0;
				}
			}.start();
		} else {
			BACK_PRESSED = 0;
			super.onBackPressed();
			try {
				RecorderView.releaseCamera();
			} catch (RuntimeException e) {
				// Ignore this exception. If it occurs, this means that the
				// camera was already released.
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// If flash is on, then disable it
		if (flashEnabled) {
			onFlashClick(null);
		}
		if (!INSIDE_APP) {
			try {
				RecorderView.releaseCamera();
			} catch (RuntimeException e) {
				// Ignore this exception. If it occurs, this means that the
				// camera was already released.
			}
		}
	}

	// /////////////////
	// INAPP BILLING //
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null || result.isFailure()) {
				// handle error here.
				String errorMessage = getString(R.string.premium_failed);
				Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
			} else {
				Purchase pro = inventory.getPurchase("com.evnenex.watermark");
				NO_WATERMARK = pro != null && pro.getDeveloperPayload().equals("evnenex.remove.watermark");
				Purchase ad = inventory.getPurchase("com.evnenex.ads");
				NO_AD = ad != null && ad.getDeveloperPayload().equals("evnenex.remove.ads");
				Purchase pick_image = inventory.getPurchase("com.evnenex.pick.image");
				CAN_PICK_IMAGE = pick_image != null && pick_image.getDeveloperPayload().equals("evnenex.allow.pick.image");
				setSharedPreferences();
			}
		}
	};
}
