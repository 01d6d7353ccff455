package com.evnenex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import com.evnenex.activity.MainActivity;
import com.evnenex.view.RecorderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app with Robolectric as the device: a back and a front camera, MainActivity launched,
 * the preview surface's callbacks fired, a few synthetic NV21 frames handed to the camera, and the
 * window drawn into target/start.png. Run by the README's start command alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 240;

    @Test
    public void start() throws Exception {
        // Robolectric's native graphics look up their NIO classes on first use; done first from
        // the preview's effect threads, that lookup can fail and abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecorderView preview = activity.findViewById(R.id.preview);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, FRAME_WIDTH, FRAME_HEIGHT);
        }
        for (int i = 0; i < 5; i++) {
            shadowOf(RecorderView.mCamera).invokePreviewCallback(frame(i));
            Thread.sleep(300);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/start.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main screen is drawn in " + png);
    }

    /**
     * A gray diagonal gradient, shifting with each frame.
     */
    private static byte[] frame(int shift) {
        byte[] nv21 = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                nv21[y * FRAME_WIDTH + x] = (byte) ((x + y + shift * 20) % 256);
            }
        }
        for (int i = FRAME_WIDTH * FRAME_HEIGHT; i < nv21.length; i += 2) {
            nv21[i] = (byte) 128;
            nv21[i + 1] = (byte) 128;
        }
        return nv21;
    }
}
