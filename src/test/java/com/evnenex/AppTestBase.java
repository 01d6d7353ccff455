/*
 * Base for the app's Robolectric tests. Before each test it registers a back and a front camera,
 * makes the shadow media player accept any source, and resets every shared static field to its
 * start value; after each test it releases the camera. Helpers then drive the main screen:
 * startMain launches it and fires the preview surface callbacks as a device would, nv21 builds
 * solid frames that feed hands to the camera's preview callback on an advancing clock, waitFor
 * idles the main looper until a condition holds, and pixel and mediaFiles read the results.
 */
package com.evnenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.evnenex.activity.MainActivity;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.helper.RecorderViewHelper;
import com.evnenex.inappbilling.util.IabHelper;
import com.evnenex.util.EffectsUtil;
import com.evnenex.view.RecorderView;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The device as Robolectric plays it: a back and a front camera, a media player that knows every
 * file, and the app's shared state as a fresh start leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The same size is given to surfaceChanged and to nv21, so fed frames match what the preview
     * was told.
     */
    protected static final int FRAME_WIDTH = 320;
    protected static final int FRAME_HEIGHT = 240;
    /** Robolectric's default screen gives this preview side. */
    protected static final int SIDE = 240;

    protected ActivityController<MainActivity> controller;

    /**
     * JavaCV 0.11 ships its OpenCV and FFmpeg natives for x86-64 Linux alone.
     */
    protected static void assumeNativeLibraries() {
        String arch = System.getProperty("os.arch");
        // On other architectures the test is skipped, not failed.
        Assume.assumeTrue(arch.equals("amd64") || arch.equals("x86_64"));
    }

    @Before
    public void freshDevice() {
        // Robolectric's native graphics look up their NIO classes on first use; done first from
        // the preview's effect threads, that lookup can fail and abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // Facing 0 is the back camera and 1 the front, registered under ids 0 and 1.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Every data source is reported as 200 ms long and prepares with no delay, so any song
        // path can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Static fields outlive a test, so each is set back to its start value; the supported-mode
        // lists are made empty again, the state in which they are filled from the camera.
        EvnenexApplication.NO_WATERMARK = false;
        EvnenexApplication.NO_AD = false;
        EvnenexApplication.CAN_PICK_IMAGE = false;
        EvnenexApplication.MODE_VIDEO = true;
        EvnenexApplication.INSIDE_APP = false;
        EvnenexApplication.BACK_PRESSED = 0;
        EvnenexApplication.NO_MIC = false;
        EvnenexApplication.HAS_FRONT_CAMERA = false;
        EvnenexApplication.CURRENT_CAMERA = 0;
        EvnenexApplication.PATH_TO_SONG = "";
        EvnenexApplication.SELECTED_IMAGE_PATH = "";
        EvnenexApplication.TIMER_DELAY = 0;
        EvnenexApplication.TIME_TO_STOP_MINS = 0;
        EvnenexApplication.TIME_TO_STOP_SECS = 0;
        EvnenexApplication.DURATION_FOR_EFFECT_CHANGE = 5;
        EvnenexApplication.EFFECT_LIST_PREPARED = false;
        EvnenexApplication.SELECTED_EFFECTS.clear();
        EvnenexApplication.TIMER_START_POSITION = 0;
        EvnenexApplication.TIMER_STOP_POSITION = 0;
        EvnenexApplication.FOCUSES = new ArrayList<>();
        EvnenexApplication.WHITE_BALANCES = new ArrayList<>();
        EvnenexApplication.FOCUS = null;
        EvnenexApplication.WHITE_BALANCE = null;
        EffectsUtil.EFFECT_APPLIED = EffectsUtil.EvnenexEffect.none;
        EffectsUtil.GIF_COUNTER = 1;
        EffectsUtil.FLIP_HORIZONTAL = false;
        EffectsUtil.FLIP_VERTICAL = false;
        RecorderViewHelper.previewSizeString = "";
        IabHelper.clearPurchases();
    }

    @After
    public void releaseDevice() {
        // Releasing here leaves the camera free for the next test's screen.
        RecorderView.releaseCamera();
    }

    /**
     * Launches the main screen and fires its preview surface's callbacks as a device does.
     */
    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        fireSurface(activity);
        return activity;
    }

    protected static void fireSurface(MainActivity activity) {
        RecorderView preview = activity.findViewById(R.id.preview);
        SurfaceHolder holder = preview.getHolder();
        // The callbacks are copied first, so callbacks added or removed while these run do not
        // disturb the loop, and each distinct one fires once.
        for (SurfaceHolder.Callback callback : new LinkedHashSet<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            // Created then changed, the order a real surface reports, at the test frame size.
            callback.surfaceChanged(holder, 0, FRAME_WIDTH, FRAME_HEIGHT);
        }
    }

    /**
     * A camera frame of one colour, in the camera's NV21 layout.
     */
    protected static byte[] nv21(int luma, int v, int u) {
        // The array holds 320x240 luma bytes followed by half as many chroma bytes: 76800 + 38400
        // = 115200.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        int lumaSize = FRAME_WIDTH * FRAME_HEIGHT;
        for (int i = 0; i < frame.length; i++) {
            // In the chroma part, even offsets take v and odd ones take u, NV21's V-then-U order.
            frame[i] = (byte) (i < lumaSize ? luma : (i - lumaSize) % 2 == 0 ? v : u);
        }
        return frame;
    }

    /**
     * Hands a frame to the camera's preview callback, a moment after the last one.
     */
    protected static void feed(byte[] frame) {
        // Moving the shadow clock 100 ms first makes successive frames arrive 100 ms apart to any
        // code that times them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(RecorderView.mCamera).invokePreviewCallback(frame);
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Real time bounds the wait, since the shadow clock moves only when told.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            // Each round runs the main looper's pending work, then sleeps so other threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static int pixel(int x, int y) {
        // Reads the bitmap the preview last showed.
        return RecorderView.bitmapToshow.getPixel(x, y);
    }

    protected static File[] mediaFiles(String suffix) {
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Evnenex");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(suffix));
        // A missing folder makes listFiles return null, which is given back as an empty array.
        return files == null ? new File[0] : files;
    }
}
