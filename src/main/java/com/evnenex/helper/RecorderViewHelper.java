/*
 * Configures the open camera for a square preview and sizes the shared images that the preview
 * pipeline writes into. On the first call it picks a preview size that fits the screen and caches
 * it in a static string. It also fills the application's white balance and focus lists when they
 * are empty. It then applies size, white balance and focus, queues two callback buffers, and
 * allocates the display bitmap and the YUV images that RecorderView and EffectsUtil use. configure
 * has to run before RecorderView builds its preview callback, because that callback's crop region
 * and copies depend on these sizes and images.
 */
package com.evnenex.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evnenex.application.EvnenexApplication;
import com.evnenex.util.EffectsUtil;
import com.evnenex.view.RecorderView;

import java.util.List;
import java.util.Locale;

import org.bytedeco.javacpp.opencv_core;

public class RecorderViewHelper {

    /**
     * Chosen size in the form "WIDTHxHEIGHT", picked once per process; while it is empty,
     * configure asks fillSupportedSizes to pick one.
     */
    public static String previewSizeString = "";

    /**
     * Preview width; the view keeps only the height, because the output is a square whose side is
     * imageHeight.
     */
    private int imageWidth = 0;

    public void configure(Camera mCamera, RecorderView view) {
        try {
            if (previewSizeString.equals("")) {
                fillSupportedSizes(mCamera, view.getContext());
            }
            if (EvnenexApplication.WHITE_BALANCES != null && EvnenexApplication.WHITE_BALANCES.isEmpty()) {
                fillSupportedWhiteBalances(mCamera);
            }
            if (EvnenexApplication.FOCUSES != null && EvnenexApplication.FOCUSES.isEmpty()) {
                fillSupportedFocus(mCamera);
            }

            // Parses the form written by fillSupportedSizes: "640x480" gives a width of 640 and a
            // height of 480.
            String[] split = previewSizeString.split("x");
            int currentSizeWidth = Integer.parseInt(split[0]);
            int currentSizeHeight = Integer.parseInt(split[1]);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(currentSizeWidth, currentSizeHeight);
            imageWidth = currentSizeWidth;
            view.imageHeight = currentSizeHeight;

            // Both sides take the preview height, so a 640x480 preview makes a 480x480 view.
            view.getLayoutParams().width = view.imageHeight;
            view.getLayoutParams().height = view.imageHeight;
            // Writes white balance only when the camera reports one and it differs from the
            // application's chosen value.
            if (parameters.getWhiteBalance() != null && !parameters.getWhiteBalance().equals(EvnenexApplication.WHITE_BALANCE)) {
                parameters.setWhiteBalance(EvnenexApplication.WHITE_BALANCE);
            }
            if (EvnenexApplication.FOCUSES != null && !parameters.getFocusMode().equals(EvnenexApplication.FOCUS)) {
                parameters.setFocusMode(EvnenexApplication.FOCUS);
            }

            mCamera.setParameters(parameters);

            // The buffer must hold one whole frame. NV21 uses 12 bits per pixel, so a 640x480
            // frame needs 640*480*12/8 = 460800 bytes.
            int previewFormat = parameters.getPreviewFormat();
            // Bits per pixel of the preview format
            int bpp = ImageFormat.getBitsPerPixel(previewFormat);

            // Create the buffers
            int dataBufferSize = imageWidth * view.imageHeight * bpp / 8;

            // Two of them, so we buffer up.
            for (int i = 0; i < 2; i++) {
                mCamera.addCallbackBuffer(new byte[dataBufferSize]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These are built after the try block, so they exist even when configuration throws.
        // yuvimageFull holds a whole frame as single-channel rows: the Y plane followed by chroma
        // rows, hence height*3/2. yuvimage is the cropped square, so a 640x480 frame gives 640x720
        // and 480x720.
        RecorderView.bitmapToshow = Bitmap.createBitmap(view.imageHeight, view.imageHeight, Bitmap.Config.ARGB_8888);
        RecorderView.yuvimageFull = opencv_core.IplImage.create(imageWidth, view.imageHeight * 3 / 2, opencv_core.IPL_DEPTH_8U, 1);
        RecorderView.yuvimage = opencv_core.IplImage.create(view.imageHeight, view.imageHeight * 3 / 2, opencv_core.IPL_DEPTH_8U, 1);

        // Effects render into a square RGBA image of the same side as the display bitmap.
        EffectsUtil.rgbaImageWidth = view.imageHeight;
        EffectsUtil.rgbaImageHeight = view.imageHeight;
    }

    /**
     * Keeps the supported size with the largest height among those whose width fits the display
     * height and whose height fits the display width, comparing a landscape preview against a
     * portrait screen. On a 1080x1920 screen, 2560x1440 is skipped and 1920x1080 beats 1280x720.
     * When heights tie, the strict comparison keeps the first one listed.
     */
    private void fillSupportedSizes(Camera mCamera, Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        int previousVertical = 0;

        List<Camera.Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        for (Camera.Size size : supportedPreviewSizes) {
            if (size.width <= height && size.height <= width) {
                if (previousVertical < size.height) {
                    previousVertical = size.height;
                    previewSizeString = size.width + "x" + size.height;
                }
            }
        }
    }

    /**
     * Focus modes are stored upper-cased in the English locale. FOCUS takes the camera's current
     * mode as the camera reports it. An empty or null list leaves both untouched.
     */
    private void fillSupportedFocus(Camera mCamera) {
        List<String> supportedFocusModes = mCamera.getParameters().getSupportedFocusModes();
        if (supportedFocusModes != null && !supportedFocusModes.isEmpty()) {
            for (String focus : supportedFocusModes)
                EvnenexApplication.FOCUSES.add(focus.toUpperCase(Locale.ENGLISH));
            EvnenexApplication.FOCUS = mCamera.getParameters().getFocusMode();
        }
    }

    /**
     * Works the same way as fillSupportedFocus, but for white balance modes.
     */
    private void fillSupportedWhiteBalances(Camera mCamera) {
        List<String> supportedWhiteBalances = mCamera.getParameters().getSupportedWhiteBalance();
        if (supportedWhiteBalances != null && !supportedWhiteBalances.isEmpty()) {
            for (String whiteBalance : supportedWhiteBalances)
                EvnenexApplication.WHITE_BALANCES.add(whiteBalance.toUpperCase(Locale.ENGLISH));
            EvnenexApplication.WHITE_BALANCE = mCamera.getParameters().getWhiteBalance();
        }
    }

}
