/*
 * Runs MainActivity under Robolectric and checks the main screen, from the effect strip through to
 * capture. Frames are fed to the preview as NV21 data, and the shown bitmap is polled with waitFor
 * until its last pixel holds the expected colour, because the result does not appear at once.
 * Effect choice, watermark, timers and camera live in static fields of EvnenexApplication,
 * EffectsUtil and RecorderView. Tests therefore set these directly and read them back after taps,
 * flings, timer runs and activity results. ShadowLooper advances the clock, so delays of seconds
 * run at once.
 */
package com.evnenex;

import static com.evnenex.util.EffectsUtil.EvnenexEffect.gray;
import static com.evnenex.util.EffectsUtil.EvnenexEffect.hearts;
import static com.evnenex.util.EffectsUtil.EvnenexEffect.none;
import static com.evnenex.util.EffectsUtil.EvnenexEffect.sepia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnenex.activity.MainActivity;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.helper.RecorderViewHelper;
import com.evnenex.util.EffectsUtil;
import com.evnenex.view.RecorderView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Before
    public void natives() {
        assumeNativeLibraries();
    }

    @Test
    public void startsWithEveryEffectNamedInTheStripAndNoneApplied() {
        MainActivity activity = startMain();
        LinearLayout strip = activity.findViewById(R.id.effect_list_layout);
        assertEquals(2 * 61, strip.getChildCount());
        // Each effect's name view has the effect's ordinal as its view id, which is how the test
        // finds it.
        assertEquals("Gray", ((TextView) activity.findViewById(gray.ordinal())).getText().toString());
        assertEquals("Hearts", ((TextView) activity.findViewById(hearts.ordinal())).getText().toString());
        assertEquals(none, EffectsUtil.EFFECT_APPLIED);
        // At start the pause button, both timer panels and the ad view are hidden, and the shown
        // bitmap is SIDE pixels wide.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startTimerPanel).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stopTimerPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(SIDE, RecorderView.bitmapToshow.getWidth());
    }

    @Test
    public void previewShowsEachFrameThroughTheEffectWithTheWatermarkUntilItIsBought() {
        startMain();
        EffectsUtil.EFFECT_APPLIED = gray;
        // The gray result equals the first NV21 argument: 100 in gives Color.rgb(100, 100, 100) at
        // (10, 10), a pixel clear of the white watermark corner.
        feed(nv21(100, 200, 60));
        // The bitmap fills row by row, so its last pixel tells that a frame is whole.
        waitFor("the watermarked frame", () -> pixel(SIDE - 1, SIDE - 1) == Color.WHITE);
        assertEquals(Color.rgb(100, 100, 100), pixel(10, 10));

        // Once NO_WATERMARK is set, the last pixel carries the frame itself, gray 50, instead of
        // white.
        EvnenexApplication.NO_WATERMARK = true;
        feed(nv21(50, 128, 128));
        waitFor("a frame with no watermark", () -> pixel(SIDE - 1, SIDE - 1) == Color.rgb(50, 50, 50));
    }

    @Test
    public void aTapInTheStripAppliesThatEffectAndMovesTheHighlight() {
        MainActivity activity = startMain();
        TextView sepiaName = activity.findViewById(sepia.ordinal());
        // Tapping a name applies its effect at once and colours the name blue as the highlight.
        sepiaName.performClick();
        assertEquals(sepia, EffectsUtil.EFFECT_APPLIED);
        assertEquals(Color.BLUE, sepiaName.getCurrentTextColor());

        // A tap on an effect's image counts as a tap on its name.
        TextView grayName = activity.findViewById(gray.ordinal());
        ((LinearLayout) grayName.getParent()).getChildAt(0).performClick();
        // The highlight moves: gray turns blue and sepia goes back to white.
        assertEquals(gray, EffectsUtil.EFFECT_APPLIED);
        assertEquals(Color.BLUE, grayName.getCurrentTextColor());
        assertEquals(Color.WHITE, sepiaName.getCurrentTextColor());
    }

    @Test
    public void aFlingOnThePreviewChangesTheEffectBothWaysAndWraps() {
        MainActivity activity = startMain();
        RecorderView preview = activity.findViewById(R.id.preview);
        // A right-to-left fling moves from none to the next effect, gray. Each left-to-right fling
        // moves back one, so two of them pass none and wrap to hearts, and gray loses its
        // highlight.
        fling(preview, 200, 20);
        assertEquals(gray, EffectsUtil.EFFECT_APPLIED);
        assertEquals(Color.BLUE, ((TextView) activity.findViewById(gray.ordinal())).getCurrentTextColor());
        fling(preview, 20, 200);
        fling(preview, 20, 200);
        assertEquals(hearts, EffectsUtil.EFFECT_APPLIED);
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(gray.ordinal())).getCurrentTextColor());
    }

    /**
     * Sends a down event, a move at the midpoint 10 ms later and an up 20 ms after the start, all
     * at y = 100, making a fast horizontal swipe. From 200 to 20 it covers 180 pixels in 20 ms.
     */
    private static void fling(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void aPhotoIsTakenAfterTheStartDelay() {
        MainActivity activity = startMain();
        // The mode button must switch capture to a photo, since a .jpg is expected. The start
        // delay is set directly on the static field.
        activity.findViewById(R.id.mode).performClick();
        EvnenexApplication.TIMER_DELAY = 3;
        activity.findViewById(R.id.startRecord).performClick();
        // While the countdown runs, the gallery button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gallery).getVisibility());
        feed(nv21(120, 128, 128));
        // Two seconds into the three-second delay no photo exists yet. After the third second the
        // photo-taken toast appears, the next fed frame is saved as the single .jpg, and the
        // gallery button returns.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, mediaFiles(".jpg").length);

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.photo_taken), ShadowToast.getTextOfLatestToast());
        feed(nv21(120, 128, 128));
        waitFor("the photo", () -> mediaFiles(".jpg").length == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery).getVisibility());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeavesTheApp() {
        MainActivity activity = startMain();
        // The first back press only shows the exit toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        // After three seconds the window has closed, so the next press only warns again. The press
        // after it falls inside the new window, finishes the activity and leaves
        // RecorderView.mCamera null.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(null, RecorderView.mCamera);
    }

    @Test
    public void aBlankSongPathShowsSomethingWrong() {
        MainActivity activity = startMain();
        // The music button starts a chooser for a result. A result whose SELECTED_MUSIC_DATA path
        // is blank brings the something-wrong toast and leaves the selected-music view hidden.
        activity.findViewById(R.id.music).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SELECTED_MUSIC_DATA", ""));
        assertEquals(activity.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectedMusic).getVisibility());
    }

    @Test
    public void theCameraSwitchesToTheFrontAndTheTorchLightsOnTheBack() {
        // The flash feature is declared before the activity starts, so the flash button has a
        // flash to work.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = startMain();
        View flash = activity.findViewById(R.id.flash);
        // Each flash tap toggles the back camera between torch and off.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, RecorderView.mCamera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, RecorderView.mCamera.getParameters().getFlashMode());

        // Switching opens camera 1 and hides the flash button. After the new surface fires, frames
        // from that camera still reach the preview through the gray effect.
        activity.findViewById(R.id.camera_switch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, flash.getVisibility());
        fireSurface(activity);
        EvnenexApplication.NO_WATERMARK = true;
        EffectsUtil.EFFECT_APPLIED = gray;
        feed(nv21(70, 128, 128));
        waitFor("a frame from the front camera", () -> pixel(SIDE - 1, SIDE - 1) == Color.rgb(70, 70, 70));

        // Switching back opens camera 0 and shows the flash button again.
        activity.findViewById(R.id.camera_switch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());
    }

    @Test
    public void theStopTimeShowsAsMinutesAndTwoDigitSeconds() {
        MainActivity activity = startMain();
        EvnenexApplication.TIME_TO_STOP_MINS = 1;
        // Pausing and resuming makes the activity show the new stop time. One minute reads 1:00,
        // with the seconds padded to two digits, and the stop panel becomes visible.
        controller.pause().resume();
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.timerStopValue)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopTimerPanel).getVisibility());
    }

    @Test
    public void thePreviewTakesTheTallestSizeThatFitsTheScreenTheFirstListedOnATie() {
        MainActivity activity = startMain();
        Camera.Parameters parameters = RecorderView.mCamera.getParameters();
        // initSupportedPreviewSizes starts the shadow's list afresh, so only the five sizes added
        // below are offered.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(480, 320);
        shadowOf(parameters).addSupportedPreviewSize(400, 200);
        shadowOf(parameters).addSupportedPreviewSize(352, 288);
        shadowOf(parameters).addSupportedPreviewSize(320, 288);
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        RecorderView.mCamera.setParameters(parameters);
        RecorderViewHelper.previewSizeString = "";
        // 352x288 and 320x288 tie as the tallest sizes that fit, and the first one listed wins.
        // 480x320 and 640x480 are expected not to fit the test screen, while 400x200 fits but is
        // shorter.
        new RecorderViewHelper().configure(RecorderView.mCamera, activity.findViewById(R.id.preview));
        assertEquals("352x288", RecorderViewHelper.previewSizeString);
        // The bitmap and the preview view both take width 288, the chosen size's height, matching
        // frames turned a quarter.
        assertEquals(288, RecorderView.bitmapToshow.getWidth());
        assertEquals(288, ((View) activity.findViewById(R.id.preview)).getLayoutParams().width);
    }
}
