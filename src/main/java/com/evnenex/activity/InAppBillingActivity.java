/*
 * Sells three unlockable features through `IabHelper`: watermark removal, ad removal and image
 * picking. Setup runs asynchronously. On success it queries the inventory and enables the button
 * of each feature not yet unlocked; on failure a blocking dialog leaves the activity. The
 * inventory result and each finished purchase write the static flags on `EvnenexApplication` and
 * persist them. As in the gallery screen, `insideApp` controls whether `onStop` releases the
 * camera, and `onDestroy` disposes the helper.
 */
package com.evnenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evnenex.R;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.inappbilling.util.IabHelper;
import com.evnenex.inappbilling.util.IabResult;
import com.evnenex.inappbilling.util.Inventory;
import com.evnenex.inappbilling.util.Purchase;
import com.evnenex.view.RecorderView;

public class InAppBillingActivity extends Activity {

	public Button button;
	public Button allowPickimageButton;

	public Button noAdsButton;

	private boolean insideApp = false;

	public static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Each item has a product id and a developer payload; the payload is sent with the purchase
	 * and compared when the purchase is read back.
	 */
	public static final String ITEM_REMOVE_WATERMARK = "com.evnenex.watermark";
	public static final String ITEM_REMOVE_ADS = "com.evnenex.ads";
	public static final String ITEM_PICK_IMAGE = "com.evnenex.pick.image";

	public static final String PAYLOAD_WATERMARK = "evnenex.remove.watermark";
	public static final String PAYLOAD_ADS = "evnenex.remove.ads";
	public static final String PAYLOAD_PICK_IMAGE = "evnenex.allow.pick.image";

	/**
	 * Set to null in `onDestroy`; the callbacks test for null before using it.
	 */
	private IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_billing);

		button = (Button) findViewById(R.id.buyButton);
		// Each buy button stays disabled until billing setup succeeds.
		button.setEnabled(false);
		button.setText(getString(R.string.remove_watermark) + " "
				+ EvnenexApplication.WATERMARK_PRICE);

		noAdsButton = (Button) findViewById(R.id.buyNoAdsButton);
		noAdsButton.setEnabled(false);
		noAdsButton.setText(getString(R.string.remove_ads) + " "
				+ EvnenexApplication.ADS_PRICE);

		allowPickimageButton = (Button) findViewById(R.id.allowPickImage);
		allowPickimageButton.setEnabled(false);
		allowPickimageButton.setText(getString(R.string.allow_pick_image) + " "
				+ EvnenexApplication.PICK_IMAGE_PRICE);

		mHelper = new IabHelper(this, BASE64_ENCODED_PUBLIC_KEY);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// The dialog cannot be cancelled, and its only button closes the activity.
				if (!result.isSuccess() || mHelper == null) {
					new AlertDialog.Builder(getContext())
							.setTitle(getString(R.string.error))
							.setMessage(R.string.premium_failed)
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											onBackPressed();
										}
									})
							.setIcon(android.R.drawable.ic_dialog_info).show();
				} else {
					// The query is asynchronous, so the buttons are enabled from the flags as they
					// stand now; the query result overwrites those flags later.
					mHelper.queryInventoryAsync(mReceivedInventoryListener);
					if (!EvnenexApplication.NO_WATERMARK) {
						button.setEnabled(true);
					}
					if (!EvnenexApplication.NO_AD) {
						noAdsButton.setEnabled(true);
					}
					if (!EvnenexApplication.CAN_PICK_IMAGE) {
						allowPickimageButton.setEnabled(true);
					}
				}
			}
		});
	}

	public void buyClick(View view) {
		if (mHelper != null) {
			// Request codes 10001 to 10003 tag each flow. The result returns through
			// `onActivityResult`, and the helper then calls `mPurchaseFinishedListener`.
			mHelper.launchPurchaseFlow(this, ITEM_REMOVE_WATERMARK, 10001,
					mPurchaseFinishedListener, PAYLOAD_WATERMARK);
		} else {
			Toast.makeText(getContext(), getString(R.string.something_wrong),
					Toast.LENGTH_LONG).show();
		}
	}

	public void buyNoAdsClick(View view) {
		if (mHelper != null) {
			mHelper.launchPurchaseFlow(this, ITEM_REMOVE_ADS, 10002,
					mPurchaseFinishedListener, PAYLOAD_ADS);
		} else {
			Toast.makeText(getContext(), getString(R.string.something_wrong),
					Toast.LENGTH_LONG).show();
		}
	}

	public void buyPickImage(View view) {
		if (mHelper != null) {
			mHelper.launchPurchaseFlow(this, ITEM_PICK_IMAGE, 10003,
					mPurchaseFinishedListener, PAYLOAD_PICK_IMAGE);
		} else {
			Toast.makeText(getContext(), getString(R.string.something_wrong),
					Toast.LENGTH_LONG).show();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null)
			Toast.makeText(getContext(), getString(R.string.something_wrong),
					Toast.LENGTH_LONG).show();
		// Results the helper does not claim go to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (mHelper == null || result.isFailure()) {
				Toast.makeText(getContext(),
						getString(R.string.premium_failed), Toast.LENGTH_LONG)
						.show();
			} else {
				// A feature counts as owned only when its purchase exists and carries the matching
				// payload. For example, a watermark purchase with payload "evnenex.remove.ads"
				// leaves `NO_WATERMARK` false.
				Purchase iap = inventory.getPurchase(ITEM_REMOVE_WATERMARK);
				EvnenexApplication.NO_WATERMARK = ((iap != null) && (iap
						.getDeveloperPayload().equals(PAYLOAD_WATERMARK)));

				Purchase iapAd = inventory.getPurchase(ITEM_REMOVE_ADS);
				EvnenexApplication.NO_AD = ((iapAd != null) && (iapAd
						.getDeveloperPayload().equals(PAYLOAD_ADS)));

				Purchase iapImage = inventory.getPurchase(ITEM_PICK_IMAGE);
				EvnenexApplication.CAN_PICK_IMAGE = ((iapImage != null) && (iapImage
						.getDeveloperPayload().equals(PAYLOAD_PICK_IMAGE)));

				// Persists the three flags recomputed above.
				EvnenexApplication.setSharedPreferences();
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// The purchase is rejected on failure or when its payload is none of the three.
			// Otherwise the product id alone picks which flag to set, and an unknown id shows
			// nothing.
			if (mHelper == null
					|| result.isFailure()
					|| (!purchase.getDeveloperPayload().equals(
							PAYLOAD_WATERMARK)
					&& !purchase.getDeveloperPayload().equals(PAYLOAD_ADS)
					&& !purchase.getDeveloperPayload().equals(PAYLOAD_PICK_IMAGE))) {
				Toast.makeText(getContext(),
						getString(R.string.purchase_failed), Toast.LENGTH_LONG)
						.show();
			} else if (purchase.getSku().equals(ITEM_REMOVE_WATERMARK)) {
				EvnenexApplication.NO_WATERMARK = true;
				EvnenexApplication.setSharedPreferences();
				showPurchaseSuccessDialog(R.string.purchase_info);
			} else if (purchase.getSku().equals(ITEM_REMOVE_ADS)) {
				EvnenexApplication.NO_AD = true;
				EvnenexApplication.setSharedPreferences();
				showPurchaseSuccessDialog(R.string.purchase_info_ads);
			} else if (purchase.getSku().equals(ITEM_PICK_IMAGE)) {
				EvnenexApplication.CAN_PICK_IMAGE = true;
				EvnenexApplication.setSharedPreferences();
				showPurchaseSuccessDialog(R.string.purchase_info_pick_image);
			}
		}
	};

	/**
	 * Confirming the dialog calls `onBackPressed`, which marks the exit as in-app and finishes the
	 * activity.
	 */
	private void showPurchaseSuccessDialog(final int info) {
		new AlertDialog.Builder(getContext())
				.setTitle(getString(R.string.congratulations))
				.setMessage(info)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								onBackPressed();
							}
						})
				.setIcon(android.R.drawable.ic_dialog_info).show();
	}

	public Context getContext() {
		return this;
	}

	@Override
	public void onBackPressed() {
		// Marks the exit as in-app so `onStop` keeps the camera.
		insideApp = true;
		finish();
	}

	public void onHomeClicked(View v) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		insideApp = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!insideApp) {
			try {
				RecorderView.releaseCamera();
			} catch (RuntimeException e) {

			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing ends the helper's billing connection; the field is then nulled so any late
		// callback sees null.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

}
