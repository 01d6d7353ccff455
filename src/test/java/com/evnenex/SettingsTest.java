/*
 * Checks the settings screen, ListOptionsActivity, and how MainActivity uses what it stores.
 * Spinner choices and effect picks land in static fields of EvnenexApplication and EffectsUtil,
 * and a reopened settings screen must show them again. The second test goes from the main screen
 * to settings and back through the activity lifecycle. It then runs the start delay, the effect
 * rotation and the auto-stop on ShadowLooper's clock, and finally cancels the timers and the
 * prepared effect list from their panels and badge.
 */
package com.evnenex;

import static com.evnenex.util.EffectsUtil.EvnenexEffect.gray;
import static com.evnenex.util.EffectsUtil.EvnenexEffect.sepia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnenex.activity.GalleryActivity;
import com.evnenex.activity.ListOptionsActivity;
import com.evnenex.activity.MainActivity;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.util.EffectsUtil;
import com.evnenex.view.RecorderView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SettingsTest extends AppTestBase {

    /**
     * Idles the main looper so the listener for the new selection has run before the test checks
     * the stored value.
     */
    private static void choose(ListOptionsActivity options, int spinnerId, int position) {
        ((Spinner) options.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the effect list at the effect's ordinal as both position and id, so the list must
     * hold the effects in enum order. A null view is enough for the click.
     */
    private static void pick(ListOptionsActivity options, EffectsUtil.EvnenexEffect effect) {
        ListView effects = options.findViewById(R.id.effectList);
        effects.performItemClick(null, effect.ordinal(), effect.ordinal());
    }

    @Test
    public void choicesAreStoredAndShownAgainWhenTheScreenReopens() {
        // The camera value lists are given in upper case, while the assertions below expect the
        // stored choices in lower case.
        EvnenexApplication.WHITE_BALANCES = Arrays.asList("AUTO", "DAYLIGHT");
        EvnenexApplication.WHITE_BALANCE = "auto";
        ListOptionsActivity options = Robolectric.buildActivity(ListOptionsActivity.class).setup().get();
        // With no focus values set, the focus spinner is gone.
        assertEquals(View.GONE, options.findViewById(R.id.focus).getVisibility());
        choose(options, R.id.startDelay, 2);
        choose(options, R.id.stopTime, 3);
        choose(options, R.id.whiteBalance, 1);
        choose(options, R.id.effectDuration, 0);
        ((CheckBox) options.findViewById(R.id.flipVertical)).setChecked(true);
        pick(options, gray);
        pick(options, sepia);
        pick(options, gray);
        // Start-delay position 2 stores 5, stop-time position 3 stores one minute and zero
        // seconds, white-balance position 1 stores daylight and effect-duration position 0 stores
        // 2.
        assertEquals(5, EvnenexApplication.TIMER_DELAY);
        assertEquals(1, EvnenexApplication.TIME_TO_STOP_MINS);
        assertEquals(0, EvnenexApplication.TIME_TO_STOP_SECS);
        assertEquals("daylight", EvnenexApplication.WHITE_BALANCE);
        assertEquals(2, EvnenexApplication.DURATION_FOR_EFFECT_CHANGE);
        assertTrue(EffectsUtil.FLIP_VERTICAL);
        // Gray picked twice is dropped, leaving only sepia, and a non-empty selection marks the
        // list prepared. Removing sepia empties the list and clears the flag, and the last pick
        // adds sepia back before back is pressed.
        assertEquals(Arrays.asList(sepia), EvnenexApplication.SELECTED_EFFECTS);
        assertTrue(EvnenexApplication.EFFECT_LIST_PREPARED);
        pick(options, sepia);
        assertFalse(EvnenexApplication.EFFECT_LIST_PREPARED);
        pick(options, sepia);
        options.onBackPressed();

        EvnenexApplication.FOCUSES = Arrays.asList("AUTO", "MACRO");
        // Setting FOCUSES before reopening makes the focus spinner usable, and its position 1
        // stores macro. The other controls show the positions and check state chosen before.
        ListOptionsActivity reopened = Robolectric.buildActivity(ListOptionsActivity.class).setup().get();
        choose(reopened, R.id.focus, 1);
        assertEquals("macro", EvnenexApplication.FOCUS);
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.startDelay)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) reopened.findViewById(R.id.stopTime)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.whiteBalance)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) reopened.findViewById(R.id.effectDuration)).getSelectedItemPosition());
        assertTrue(((CheckBox) reopened.findViewById(R.id.flipVertical)).isChecked());
        assertTrue(((ListView) reopened.findViewById(R.id.effectList)).isItemChecked(sepia.ordinal()));
    }

    @Test
    public void theMainScreenUsesTheTimersTheWhiteBalanceAndTheEffectList() {
        assumeNativeLibraries();
        MainActivity activity = startMain();
        Camera.Parameters parameters = RecorderView.mCamera.getParameters();
        // The camera is given two white-balance values and the static list is emptied before the
        // surface fires. Position 1 in settings must then end up as daylight on the camera.
        parameters.set("whitebalance-values", "auto,daylight");
        parameters.setWhiteBalance("auto");
        RecorderView.mCamera.setParameters(parameters);
        EvnenexApplication.WHITE_BALANCES.clear();
        fireSurface(activity);

        activity.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The main activity is paused and stopped while settings runs, then restarted and resumed
        // after back, as on a real return. The surface is fired again after the resume.
        controller.pause().stop();
        ListOptionsActivity options = Robolectric.buildActivity(ListOptionsActivity.class, intent).setup().get();
        choose(options, R.id.startDelay, 1);
        choose(options, R.id.stopTime, 1);
        choose(options, R.id.whiteBalance, 1);
        choose(options, R.id.effectDuration, 0);
        pick(options, gray);
        pick(options, sepia);
        options.onBackPressed();
        controller.restart().start().resume();
        fireSurface(activity);

        // Start-delay position 1 shows 3 and stop-time position 1 shows 0:10. The strip gives way
        // to the prepared list, and the first picked effect, gray, is applied.
        assertEquals("daylight", RecorderView.mCamera.getParameters().getWhiteBalance());
        assertEquals("3", ((TextView) activity.findViewById(R.id.timerStartValue)).getText().toString());
        assertEquals("0:10", ((TextView) activity.findViewById(R.id.timerStopValue)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.effects_scroll_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preparedList).getVisibility());
        assertEquals(gray, EffectsUtil.EFFECT_APPLIED);

        activity.findViewById(R.id.startRecord).performClick();
        // After the 3-second delay, recording has begun and pause shows. With the 2-second effect
        // duration, the applied effect moves to sepia and then back to gray.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        feed(nv21(90, 128, 128));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(sepia, EffectsUtil.EFFECT_APPLIED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(gray, EffectsUtil.EFFECT_APPLIED);
        // Clears earlier started activities, so the next one found is the gallery that the
        // auto-stop opens once the 10-second stop time has run.
        shadowOf(activity).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        waitFor("the gallery after the auto-stop", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((ViewGroup) activity.findViewById(R.id.startTimerPanel)).getChildAt(1).performClick();
        ((ViewGroup) activity.findViewById(R.id.stopTimerPanel)).getChildAt(1).performClick();
        // The second child of each timer panel and the effect-list badge cancel their settings.
        // Both timers go to 0, their panels hide and the effect strip returns.
        activity.findViewById(R.id.badgeCancelEffectList).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startTimerPanel).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stopTimerPanel).getVisibility());
        assertEquals(0, EvnenexApplication.TIMER_DELAY);
        assertEquals(0, EvnenexApplication.TIME_TO_STOP_SECS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effects_scroll_view).getVisibility());
    }
}
