/*
 * Drives the upgrade screen against purchases recorded through IabHelper. A click on an item fails
 * with nothing recorded or with a foreign payload. With a matching purchase, the click sets the
 * flag in EvnenexApplication, writes it to the shared preferences and shows an info dialog. A last
 * test starts the main screen twice to check that bought items survive after the recorded
 * purchases are gone.
 */
package com.evnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.evnenex.activity.InAppBillingActivity;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.inappbilling.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppTestBase {

    private SharedPreferences preferences;

    @Before
    public void preferences() {
        // The main screen opens these before any other screen.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("evnenexPreferences", 0);
        EvnenexApplication.SHARED_PREFERENCES = preferences;
    }

    @Test
    public void itemsAreUnpaidAPurchaseFailsAndARecordedOneReachesTheFlagsAndPreferences() {
        InAppBillingActivity upgrades = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        Button watermark = upgrades.findViewById(R.id.buyButton);
        assertTrue(watermark.isEnabled());
        assertTrue(upgrades.findViewById(R.id.allowPickImage).isEnabled());
        assertTrue(watermark.getText().toString().startsWith(upgrades.getString(R.string.remove_watermark)));
        // With a default of true, this passes only if the screen stored "pro" as false when it
        // opened.
        assertFalse(preferences.getBoolean("pro", true));

        // Nothing is recorded yet, so the purchase fails and the flag stays off.
        watermark.performClick();
        assertEquals(upgrades.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(EvnenexApplication.NO_WATERMARK);

        // Recording the item with its own payload makes the next click succeed.
        IabHelper.recordPurchase(InAppBillingActivity.ITEM_REMOVE_WATERMARK, InAppBillingActivity.PAYLOAD_WATERMARK);
        watermark.performClick();
        assertTrue(EvnenexApplication.NO_WATERMARK);
        assertTrue(preferences.getBoolean("pro", false));
        assertEquals(upgrades.getString(R.string.purchase_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Idling runs the work posted by the dialog button, after which the screen is finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(upgrades.isFinishing());

        InAppBillingActivity again = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        // A new screen disables only the bought item; the ad item is still for sale.
        assertFalse(again.findViewById(R.id.buyButton).isEnabled());
        assertTrue(again.findViewById(R.id.buyNoAdsButton).isEnabled());
    }

    @Test
    public void aPurchaseWithAnUnknownPayloadIsRefused() {
        // The ad item is recorded under a foreign payload, so the screen neither restores it on
        // opening nor completes a purchase with it.
        IabHelper.recordPurchase(InAppBillingActivity.ITEM_REMOVE_ADS, "someone.else");
        InAppBillingActivity upgrades = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        assertFalse(EvnenexApplication.NO_AD);
        upgrades.findViewById(R.id.buyNoAdsButton).performClick();
        assertEquals(upgrades.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(EvnenexApplication.NO_AD);
        // The default is true again, so the key must have been written as false.
        assertFalse(preferences.getBoolean("ad", true));
    }

    @Test
    public void theMainScreenKeepsPurchasesAcrossStarts() {
        // Needs the native libraries because the main screen is started.
        assumeNativeLibraries();
        IabHelper.recordPurchase(InAppBillingActivity.ITEM_REMOVE_WATERMARK, InAppBillingActivity.PAYLOAD_WATERMARK);
        IabHelper.recordPurchase(InAppBillingActivity.ITEM_REMOVE_ADS, InAppBillingActivity.PAYLOAD_ADS);
        IabHelper.recordPurchase(InAppBillingActivity.ITEM_PICK_IMAGE, InAppBillingActivity.PAYLOAD_PICK_IMAGE);
        startMain();
        assertTrue(EvnenexApplication.NO_WATERMARK && EvnenexApplication.NO_AD && EvnenexApplication.CAN_PICK_IMAGE);
        assertTrue(preferences.getBoolean("ad", false));

        IabHelper.clearPurchases();
        EvnenexApplication.NO_WATERMARK = false;
        EvnenexApplication.NO_AD = false;
        EvnenexApplication.CAN_PICK_IMAGE = false;
        // The recorded purchases and flags are cleared but the preferences still hold true, so the
        // second start must bring all three flags back and hide the upgrade button.
        assertEquals(View.GONE, startMain().findViewById(R.id.upgrade).getVisibility());
        assertTrue(EvnenexApplication.NO_WATERMARK && EvnenexApplication.NO_AD && EvnenexApplication.CAN_PICK_IMAGE);
    }
}
