/*
 * Lets the user pick a photo, center-crops it to a square and scales it to a screen-height square
 * held as a 4-channel OpenCV image, then shows the result of the chosen effect in a Bitmap.
 * onPickImage opens the system picker and onActivityResult stores the file path in
 * EvnenexApplication.SELECTED_IMAGE_PATH. onResume then decodes that file with setSelectedImage
 * and redraws it through addEffectToBitmap. The effect buttons are built from
 * EffectsUtil.EvnenexEffect; clicking one sets the shared EffectsUtil.EFFECT_APPLIED and redraws.
 * Rotating or keeping an effect writes pixels back into the base image, and onStop releases that
 * image, so each resume reloads it.
 */
package com.evnenex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnenex.R;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.helper.PhotoFactory;
import com.evnenex.util.EffectsUtil;
import com.evnenex.util.StringUtil;
import com.evnenex.view.RecorderView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;

public class EffectToPhotoActivity extends Activity {

	/**
	 * TextView of the currently highlighted effect; onEffectClick clears its highlight when
	 * another effect is chosen.
	 */
	private View lastEffectSelected;
	/**
	 * Base pixels, height x height with 4 bytes per pixel; effects are applied to a clone, so only
	 * onKeepEffect and the rotations change it.
	 */
	private opencv_core.IplImage image;
	/**
	 * Displayed result, the same size as image, so the two can exchange pixel buffers directly.
	 */
	private Bitmap selectedImageBitmap;

	/**
	 * Set true by onBackPressed and reset to false in onResume; onStop releases the camera only
	 * while it is false.
	 */
	private boolean insideApp = false;
	
	public InterstitialAd mInterstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_effect_to_photo);

		fillSupportedEffects();
		setUpAdds();
	}
	
	/**
	 * Initial ads 
	 */
	private void setUpAdds() {
		// Ads are built only when both flags allow it; otherwise mInterstitialAd stays null and
		// onGalleryClick opens the gallery directly.
		if (EvnenexApplication.API_NUMBER_BIGGER_8)
			if (!EvnenexApplication.NO_AD) {
				mInterstitialAd = new InterstitialAd(this);
				mInterstitialAd.setAdUnitId(getString(R.string.go_gallery_ad_unit_id_e2i));
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						requestNewInterstitial();
						EvnenexApplication.INSIDE_APP=true;
						Intent intent = new Intent(EffectToPhotoActivity.this,
										GalleryActivity.class);
								startActivity(intent);
					}
				});
				// Preloads the first interstitial so that isLoaded can be true at the first
				// gallery click.
				requestNewInterstitial();

				// Small AD
				final AdView mAdView = (AdView) findViewById(R.id.adView);
				// Create an ad listener to hide the BannerView if the ad
				// wasn't
				// loaded
				mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// The banner becomes visible only after an ad has actually loaded.
						mAdView.setVisibility(View.VISIBLE);
						super.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						mAdView.setVisibility(View.GONE);
						super.onAdFailedToLoad(errorCode);
					}
				});

				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice("65897CD2EF57EC45D54F59EA96376FC6")
						.addTestDevice("7115DB36A0B7BE04722227207F5070DB").build();
				// Start loading the ad in the background.
				mAdView.loadAd(adRequest);
			}

	}
	
	/**
	 * Requires mInterstitialAd to be non-null; it is only reached once setUpAdds has created it.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("65897CD2EF57EC45D54F59EA96376FC6")
				.addTestDevice("7115DB36A0B7BE04722227207F5070DB").build();
		mInterstitialAd.loadAd(adRequest);
	}

	public Context getContext() {
		return this;
	}
	
	/**
	 * Called after every change to selectedImageBitmap so the screen shows the current pixels.
	 */
	private void updateImageView() {
		ImageView imageView = (ImageView) findViewById(R.id.imgView);
		imageView.setImageBitmap(selectedImageBitmap);
	}

	@SuppressWarnings("deprecation")
	private void fillSupportedEffects() {
		LinearLayout effectListLayout = (LinearLayout) findViewById(R.id.effect_list_layout);
		// Adds one item and one separator for each enum value, in declaration order, which keeps
		// each ordinal equal to its position in values().
		for (EffectsUtil.EvnenexEffect effect : EffectsUtil.EvnenexEffect.values()) {
			effectListLayout.addView(addEffectToLayout(effect));
			effectListLayout.addView(addSeperator());
		}
	}

	private View addSeperator() {
		View v = new View(this);
		// The separator is 2dp wide and fills the height of the horizontal list.
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						2, getResources().getDisplayMetrics()),
				ViewGroup.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(lparams);
		return v;
	}

	private View addEffectToLayout(EffectsUtil.EvnenexEffect effect) {

		// Each item is one eighth of the screen height wide; for example, a 1920 px tall screen
		// gives 240 px items.
		int size = getResources().getDisplayMetrics().heightPixels / 8;
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(size,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.effect, null, false);
		layout.setLayoutParams(lparams);
		// Resources are found by name: the drawable "bg_" plus the enum name and a string with the
		// enum name. getIdentifier returns 0 when no resource has that name.
		int bgImage = getResources().getIdentifier("bg_" + effect.name(),
				"drawable", getPackageName());
		int stringid = getResources().getIdentifier(effect.name(), "string",
				getPackageName());

		// The inflated layout must have the image as child 0 and the label as child 1;
		// onEffectClick relies on this order.
		ImageView iv = (ImageView) layout.getChildAt(0);
		iv.setBackgroundResource(bgImage);
		iv.setOnClickListener(effectOnclickListener());

		TextView tv = (TextView) layout.getChildAt(1);
		tv.setText(getString(stringid));
		// The view id is the effect ordinal; onEffectClick uses it to index EvnenexEffect.values().
		tv.setId(effect.ordinal());
		tv.setOnClickListener(effectOnclickListener());
		effect.setReadableName(getString(stringid));
		return layout;
	}

	private View.OnClickListener effectOnclickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEffectClick(v);
			}
		};
	}

	/**
	 * Resolves either clicked child to its label TextView, moves the highlight to it, stores the
	 * effect found by the label's id and redraws. Clicks do nothing while no image is loaded.
	 */
	public void onEffectClick(View v) {
		TextView textView;
		if (v instanceof TextView) {
			textView = (TextView) v;
		} else {
			LinearLayout layout = (LinearLayout) v.getParent();
			textView = (TextView) layout.getChildAt(1);
		}
		if (image != null) {
			// On the first click the same label becomes the previous one, so the ids match and the
			// label is only highlighted.
			if (lastEffectSelected == null)
				lastEffectSelected = textView;
			if (lastEffectSelected.getId() != textView.getId()) {
				((TextView) lastEffectSelected).setTextColor(Color.WHITE);
				((LinearLayout) lastEffectSelected.getParent())
						.setBackgroundColor(Color.TRANSPARENT);
				lastEffectSelected = textView;
			}
			((TextView) lastEffectSelected).setTextColor(Color.BLUE);
			((LinearLayout) lastEffectSelected.getParent())
					.setBackgroundColor(Color.WHITE);
			EffectsUtil.EFFECT_APPLIED = EffectsUtil.EvnenexEffect.values()[textView.getId()];
			// The counter restarts at 1 each time an effect is selected, before the effect is
			// drawn.
			EffectsUtil.GIF_COUNTER = 1;
			addEffectToBitmap();
		}
	}
	
	/**
	 * Applies EFFECT_APPLIED to a clone of image and copies the result into selectedImageBitmap,
	 * then frees the clone. Both buffers hold height x height x 4 bytes.
	 */
	private void addEffectToBitmap() {
		if (image != null) {
			// Working on a clone keeps the base image intact, so switching effects does not stack
			// them.
			final opencv_core.IplImage effectedImage = EffectsUtil.applyEffect(this, image.clone(), true);
			selectedImageBitmap.copyPixelsFromBuffer(effectedImage.getByteBuffer());
			effectedImage.release();
			updateImageView();
		}

	}

	@SuppressWarnings("deprecation")
	private void setSelectedImage() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap rawimage = BitmapFactory.decodeFile(EvnenexApplication.SELECTED_IMAGE_PATH, options);
		if (rawimage == null) {
			Toast.makeText(getContext(), getString(R.string.something_wrong),
					Toast.LENGTH_LONG).show();
		} else {
			// The crop side is the shorter edge. For example, 4000x3000 gives 3000 and startX =
			// 2000 - 1500 = 500; 3000x4000 gives startY = 500 instead.
			int imageWidth = Math.min(rawimage.getWidth(), rawimage.getHeight());
			int startX = 0, startY = 0;
			if (imageWidth < rawimage.getWidth()) {
				startX = rawimage.getWidth() / 2 - imageWidth / 2;
			} else {
				startY = rawimage.getHeight() / 2 - imageWidth / 2;
			}
			Bitmap bigImage;
			// A square image is copied as a mutable ARGB_8888 bitmap without cropping.
			if (rawimage.getWidth() == rawimage.getHeight()) {
				bigImage = rawimage.copy(Bitmap.Config.ARGB_8888, true);
			} else {
				Bitmap tempimage = Bitmap.createBitmap(rawimage, startX, startY,
						imageWidth, imageWidth);
				bigImage = tempimage.copy(Bitmap.Config.ARGB_8888, true);
				tempimage.recycle();
			}
			rawimage.recycle();

			// An 8-bit, 4-channel image matches the ARGB_8888 byte count, so copyPixelsToBuffer
			// fills it directly.
			opencv_core.IplImage tempIpl = opencv_core.IplImage.create(imageWidth, imageWidth,
					opencv_core.IPL_DEPTH_8U, 4);
			bigImage.copyPixelsToBuffer(tempIpl.getByteBuffer());
			bigImage.recycle();
			/**
			 * Resize the image to a square with the screen height as side.
			 */
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// The target side is the screen height; for example, 1920 px tall gives a 1920x1920
			// image.
			int height = metrics.heightPixels;

			image = opencv_core.IplImage.create(height, height, opencv_core.IPL_DEPTH_8U, 4);
			opencv_imgproc.cvResize(tempIpl, image);
			tempIpl.release();

			selectedImageBitmap = Bitmap.createBitmap(height, height,
					Bitmap.Config.ARGB_8888);
			selectedImageBitmap.copyPixelsFromBuffer(image.getByteBuffer());

			// The EffectsUtil size fields are given the new square size.
			EffectsUtil.rgbaImageHeight = height;
			EffectsUtil.rgbaImageWidth = height;
		}

	}

	public void onPickImage(View v) {
		// INSIDE_APP is cleared while the external picker is in front.
		EvnenexApplication.INSIDE_APP=false;
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 2 is the case handled in onActivityResult.
		startActivityForResult(i, 2);
	}
	
	public void onGalleryClick(View v){
		// Shows the interstitial only when one has loaded; its onAdClosed then opens the gallery.
		if(mInterstitialAd!=null&&mInterstitialAd.isLoaded())
			mInterstitialAd.show();
		else{
			EvnenexApplication.INSIDE_APP=true;
			Intent intent = new Intent(EffectToPhotoActivity.this,
					GalleryActivity.class);
			startActivity(intent);
		}
	}
	
	public void onSaveImage(View v) {
		// Saving is allowed only when CAN_PICK_IMAGE is set; otherwise the billing screen opens.
		if (EvnenexApplication.CAN_PICK_IMAGE) {
			if (selectedImageBitmap != null) {
				MediaPlayer mediaPlayer = MediaPlayer.create(
						getApplicationContext(), R.raw.shutter);
				// The player releases itself once the shutter sound finishes.
				mediaPlayer.setOnCompletionListener(MediaPlayer::release);
				mediaPlayer.start();
				// Saves the displayed bitmap, which includes the current effect.
				PhotoFactory.savePicture(selectedImageBitmap, this);
				Toast.makeText(EffectToPhotoActivity.this, getString(R.string.photo_taken),
						Toast.LENGTH_LONG).show();
			}
		} else {
			EvnenexApplication.INSIDE_APP = true;
			Intent intent = new Intent(this, InAppBillingActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Copy the effected bitmap to the image so it can be rotated later
	 * 
	 * @param v
	 */
	public void onKeepEffect(View v) {
		// Copies the effected pixels into image, so the next effect is applied on top of this one.
		if (selectedImageBitmap != null) {
			selectedImageBitmap.copyPixelsToBuffer(image.getByteBuffer());
			Toast.makeText(this, EffectsUtil.EFFECT_APPLIED.toString(),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Rotates the base image, then reapplies the current effect to the rotated pixels.
	 */
	public void onRotateRight(View v) {
		if (selectedImageBitmap != null) {
			rotateBitmap(90);
			addEffectToBitmap();
		}
	}

	public void onRotateLeft(View v) {
		if (selectedImageBitmap != null) {
			rotateBitmap(-90);
			addEffectToBitmap();
		}
	}

	/**
	 * Rebuilds a bitmap from image and rotates it. Because image is square, a 90 degree turn keeps
	 * the side length, so the result fits back into the buffer of image.
	 */
	private void rotateBitmap(float angle) {
		Bitmap sourceBitmap = Bitmap.createBitmap(image.width(),
				image.height(), Bitmap.Config.ARGB_8888);
		sourceBitmap.copyPixelsFromBuffer(image.getByteBuffer());
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		selectedImageBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
				sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix,
				true);
		selectedImageBitmap.copyPixelsToBuffer(image.getByteBuffer());
		sourceBitmap.recycle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 2:

			// Only a successful pick with data is handled; the path is read from the first row's
			// DATA column, and onResume, which runs after returning, loads it.
			if (resultCode == RESULT_OK && null != data) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				EvnenexApplication.SELECTED_IMAGE_PATH = cursor.getString(columnIndex);
				cursor.close();
			}
			break;
		default:
			break;
		}
	}
	
	public void onHomeClicked(View v){
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Marks the exit as in-app so that onStop keeps the camera open.
		insideApp = true;
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		insideApp=false;
		// The image is reloaded on every resume because onStop released it; this also picks up a
		// newly chosen path.
		if (!StringUtil.isBlank(EvnenexApplication.SELECTED_IMAGE_PATH)) {
			setSelectedImage();
			addEffectToBitmap();
		}
	}

	@Override
	protected void onStop() {
		// Frees the native memory of image when the activity is no longer visible.
		if (image != null) {
			image.release();
			// Nothing may use the released image; onResume decodes the selected file again.
			image = null;
			selectedImageBitmap = null;
		}
		super.onStop();
		// A RuntimeException from releasing the camera is ignored, so onStop still completes.
		if (!insideApp) {
			/** Leaving the app, so release the camera */
			try {
				RecorderView.releaseCamera();
			} catch (RuntimeException e) {
			}
		}
	}
}
