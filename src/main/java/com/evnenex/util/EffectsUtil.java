/*
 * Turns a camera preview frame or an RGBA image into an effect-processed RGBA image with OpenCV
 * through JavaCPP and Android graphics. applyEffect is the entry point: it either converts the
 * NV21 frame or clones the RGBA input, orients it with flippers, then runs the branch chosen by
 * the static EFFECT_APPLIED. Branches call the channel helpers (grayLevels, colorLevels,
 * cancelColorChannels, tileXByY) or composite drawable overlays through getScaledDrawable and
 * overlayImageBitmap, and the result may then be stamped by addWatermark through overlayImage. The
 * static rgbaImageWidth and rgbaImageHeight must be set before the first call, because nearly
 * every buffer is sized from them. The scalars, emboss kernel, sepia paint and watermark are built
 * on first use and then cached across calls.
 */
package com.evnenex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Camera;

import com.evnenex.R;
import com.evnenex.application.EvnenexApplication;

import static com.evnenex.util.EffectsUtil.EvnenexEffect.*;
import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_imgproc.*;

/**
 * Every member is static, so all callers share one effect selection, one set of flip flags, one
 * frame counter and one set of cached native objects.
 */
public class EffectsUtil {

    /**
     * applyEffect compares this against each constant in turn, and every constant has a branch;
     * with none the frame is only converted and oriented.
     */
    public static EvnenexEffect EFFECT_APPLIED = EvnenexEffect.none;
    /**
     * This frame index is shared by every animated overlay. Each branch builds a drawable name
     * from it before incrementing, then wraps it back to 1 at that branch's own bound.
     */
    public static int GIF_COUNTER = 1;
    /**
     * Sets the size of the RGBA output buffer and of the gray, channel and bitmap buffers, and the
     * size that drawable overlays are scaled to; frames passed in must match it for the byte
     * copies between bitmaps and images to line up.
     */
    public static int rgbaImageWidth;
    public static int rgbaImageHeight;
    /**
     * Read only by flippers, and only for camera frames, after the fixed rotation.
     */
    public static boolean FLIP_HORIZONTAL = false;
    public static boolean FLIP_VERTICAL = false;
    /**
     * These six scalars are created together on the first applyEffect call, so checking scalar255
     * alone tells whether all of them exist.
     */
    private static CvScalar scalar255;
    private static CvScalar scalar128;
    private static CvScalar scalar170;
    private static CvScalar scalar85;
    private static CvScalar scalar0;
    /**
     * Holds 255 for the three colour channels and 510 for the fourth, so subtracting from it
     * inverts colour while an opaque fourth channel stays at 255 (510 minus 255).
     */
    private static CvScalar scalar4d;
    /**
     * A row-major 3x3 kernel with negative weights at top-left and positive at bottom-right,
     * summing to 0.5. A flat gray area of 200 therefore filters to 100, and the later inversion
     * turns that into 155.
     */
    private static double[] embossKernelData = {-4, -3, 0, -3, 0.5, 3, 0, 3, 4};
    /**
     * Built from embossKernelData on the first emboss frame and reused; the anchor of (-1, -1)
     * places the kernel centre on each pixel.
     */
    private static CvMat embossMatrix;
    private static CvPoint embossPoint;
    /**
     * Created once by createSepiaPaint and reused for every sepia frame.
     */
    private static Paint sepiaPaint;
    /**
     * Decoded from the watermark drawable on first use and kept for the life of the process.
     */
    private static IplImage watermark = null;

    /**
     * Orients camera frames. A transpose plus a flip forms a quarter turn: the back camera is
     * flipped around the vertical axis and any other camera on both axes. User flips are applied
     * after that. When notFromCamera is true the frame is left as it is, user flips included.
     */
    public static void flippers(IplImage rgbimage, boolean notFromCamera) {
        if (!notFromCamera) {
            cvTranspose(rgbimage, rgbimage);
            // always flip camera
            if (EvnenexApplication.CURRENT_CAMERA == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // Transposing and then flipping left-right amounts to a clockwise quarter turn of
                // the frame.
                cvFlip(rgbimage, rgbimage, 1);
            } else {
                // Transposing and then flipping both axes amounts to a counter-clockwise quarter
                // turn followed by a left-right mirror.
                cvFlip(rgbimage, rgbimage, -1);
            }
            // User flips act on the already rotated frame, so horizontal and vertical refer to the
            // orientation the frame ends up in.
            if (FLIP_HORIZONTAL) {
                cvFlip(rgbimage, rgbimage, 1);
            }
            if (FLIP_VERTICAL) {
                cvFlip(rgbimage, rgbimage, 0);
            }
        }
    }

    /**
     * Draws overlay over the frame with the default source-over blend by copying the frame's bytes
     * into an ARGB_8888 bitmap, drawing at the origin and copying the bytes back into the same
     * buffer. The frame must be 4 channels at exactly rgbaImageWidth by rgbaImageHeight for both
     * copies to fit. Both the temporary bitmap and the overlay are recycled, so the caller must
     * not use the overlay afterwards.
     */
    public static void overlayImageBitmap(IplImage rgbimage, Bitmap overlay) {
        Bitmap background = Bitmap.createBitmap(rgbaImageWidth, rgbaImageHeight, Bitmap.Config.ARGB_8888);
        background.copyPixelsFromBuffer(rgbimage.getByteBuffer());
        Canvas canvas = new Canvas(background);
        canvas.drawBitmap(overlay, 0, 0, null);
        background.copyPixelsToBuffer(rgbimage.getByteBuffer());
        background.recycle();
        overlay.recycle();
    }

    /**
     * Works inside whatever ROI is set on background, so mask and that ROI must be the same size.
     * It builds a subtractor whose three colour channels all repeat the mask's first channel and
     * whose fourth is the mask's fourth. It subtracts that from background with 8-bit saturation,
     * then adds the mask. For a mask pixel (200, 50, 50, 255) over (100, 100, 100, 255), the
     * subtractor (200, 200, 200, 255) clears the pixel to zero, and adding the mask leaves (200,
     * 50, 50, 255). Where the mask is all zero, background is unchanged.
     */
    public static void overlayImage(IplImage mask, IplImage background) {
        // Lays mask over background
        IplImage r = IplImage.create(mask.width(), mask.height(),
                IPL_DEPTH_8U, 1);
        IplImage g = IplImage.create(mask.width(), mask.height(),
                IPL_DEPTH_8U, 1);
        IplImage b = IplImage.create(mask.width(), mask.height(),
                IPL_DEPTH_8U, 1);
        IplImage a = IplImage.create(mask.width(), mask.height(),
                IPL_DEPTH_8U, 1);
        IplImage maskEmpty = IplImage.create(mask.width(), mask.height(),
                IPL_DEPTH_8U, 4);

        cvSplit(mask, r, g, b, a);
        // cvSet1D at index 0 writes 255 into the first pixel of the split channel only; every
        // other pixel keeps the mask's value.
        cvSet1D(r, 0, scalar255);
        cvMerge(r, r, r, a, maskEmpty);
        // Subtraction on 8-bit images clamps at 0, so a bright mask darkens the background under
        // it to black before the add.
        cvSub(background, maskEmpty, background, null);
        cvAdd(mask, background, background, null);
        // The channel images are native buffers and are freed explicitly here.
        r.release();
        g.release();
        b.release();
        a.release();
        maskEmpty.release();
    }

    // Applies EFFECT_APPLIED to the frame, releases yuvimage and returns the RGBA result
    public static IplImage applyEffect(Context context, IplImage yuvimage, boolean isRgbimage) {
        // An RGBA input is cloned so that the source can be released at the end while the result
        // lives on; a YUV input instead gets a fresh 4-channel buffer, which each branch fills by
        // conversion.
        IplImage image = null;
        if (isRgbimage) {
            image = yuvimage.clone();
        } else {
            image = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 4);
        }

        // Lazy one-time creation of the shared scalars; later calls reuse them.
        if (scalar255 == null) {
            scalar255 = cvScalar(255.0);
            scalar128 = cvScalar(128.0);
            scalar170 = cvScalar(170.0);
            scalar85 = cvScalar(85.0);
            scalar0 = cvScalar(0.0);
            scalar4d = cvScalar(255.0, 255.0, 255.0, 510.0);
        }

        if (EFFECT_APPLIED == none) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
        } else if (EFFECT_APPLIED == gray) {
            // Single-channel branches convert to gray first and expand back to 4 channels at the
            // end. With all colour channels equal, BGRA and RGBA order give the same pixels, with
            // the fourth channel at 255.
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            flippers(image, isRgbimage);
            gray.release();
        } else if (EFFECT_APPLIED == sepia) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);

            // The frame goes through an Android bitmap because the sepia transform is a
            // ColorMatrix paint, which works on bitmaps rather than on IplImages.
            Bitmap bitmapOverlay = Bitmap.createBitmap(rgbaImageWidth, rgbaImageHeight, Bitmap.Config.ARGB_8888);
            bitmapOverlay.copyPixelsFromBuffer(image.getByteBuffer());

            if (sepiaPaint == null) {
                createSepiaPaint();
            }

            Canvas canvas = new Canvas(bitmapOverlay);
            canvas.setBitmap(bitmapOverlay);
            // The bitmap is drawn onto itself through the colour filter; each output pixel depends
            // only on the same input pixel, so drawing in place gives the filtered frame.
            canvas.drawBitmap(bitmapOverlay, 0, 0, sepiaPaint);

            bitmapOverlay.copyPixelsToBuffer(image.getByteBuffer());
            bitmapOverlay.recycle();
        } else if (EFFECT_APPLIED == negative) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // A colour value of 200 becomes 55, while an opaque fourth channel stays at 255
            // because of the 510 entry in scalar4d.
            cvSubRS(image, scalar4d, image, null);
        } else if (EFFECT_APPLIED == gray_negative) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            // Inverts gray in place, so 30 becomes 225, before it is expanded to four channels.
            cvSubRS(gray, scalar255, gray, null);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            flippers(image, isRgbimage);
            gray.release();
        } else if (EFFECT_APPLIED == thermal) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            IplImage red = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            IplImage green = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            IplImage blue = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            // cvInRangeS includes the lower bound and excludes the upper one, so 0 to 84 lights
            // blue, 85 to 169 green and 170 to 254 red. Each pixel sets at most one channel to
            // 255: a gray of 100 gives (0, 255, 0), and exactly 255 matches no range and comes out
            // black.
            cvInRangeS(gray, scalar0, scalar85, blue);
            cvInRangeS(gray, scalar85, scalar170, green);
            cvInRangeS(gray, scalar170, scalar255, red);
            // Gray has already served as the source, so it is reused as a fully opaque fourth
            // channel for the merge.
            cvSet(gray, scalar255);
            cvMerge(red, green, blue, gray, image);
            flippers(image, isRgbimage);
            gray.release();
            red.release();
            green.release();
            blue.release();
        } else if (EFFECT_APPLIED == poster) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // Poster and the two colour-levels effects differ only in the number of levels per
            // channel given to colorLevels.
            image = colorLevels(image, 1);
        } else if (EFFECT_APPLIED == color_levels) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            image = colorLevels(image, 2);
        } else if (EFFECT_APPLIED == color_levels_1) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            image = colorLevels(image, 3);
        } else if (EFFECT_APPLIED == black_white) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            // One level thresholds at 127, so any gray above 127 becomes 255 and the rest become
            // 0.
            gray = grayLevels(gray, 1);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            flippers(image, isRgbimage);
            gray.release();
        } else if (EFFECT_APPLIED == gray_levels) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            gray = grayLevels(gray, 2);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            flippers(image, isRgbimage);
            gray.release();
        } else if (EFFECT_APPLIED == gray_levels_1) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            gray = grayLevels(gray, 3);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            flippers(image, isRgbimage);
            gray.release();
        } else if (EFFECT_APPLIED == contrast) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            // Histogram equalisation spreads the frame's gray values across the full 0 to 255
            // range.
            cvEqualizeHist(gray, gray);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            flippers(image, isRgbimage);
            gray.release();
        } else if (EFFECT_APPLIED == sketch) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            IplImage secondChannel = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            // The x and y derivatives are taken separately and summed with an 8-bit add that
            // clamps at 255. Sketch then inverts the sum, so edges are dark on white, while sobel
            // keeps light edges on black.
            cvSobel(gray, secondChannel, 1, 0, 3);
            cvSobel(gray, gray, 0, 1, 3);
            cvAdd(gray, secondChannel, gray);
            secondChannel.release();
            cvSubRS(gray, scalar255, gray, null);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
        } else if (EFFECT_APPLIED == sobel) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            IplImage secondChannel = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            cvSobel(gray, secondChannel, 1, 0, 3);
            cvSobel(gray, gray, 0, 1, 3);
            cvAdd(gray, secondChannel, gray);
            secondChannel.release();
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
        } else if (EFFECT_APPLIED == canny) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            // Canny marks edge pixels 255 and the rest 0, using hysteresis thresholds 80 and 100
            // and a 3x3 aperture; canny_white then inverts this to black edges on white.
            cvCanny(gray, gray, 80, 100, 3);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
        } else if (EFFECT_APPLIED == canny_white) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            cvCanny(gray, gray, 80, 100, 3);
            cvSubRS(gray, scalar255, gray, null);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
        } else if (EFFECT_APPLIED == emboss) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            // The kernel matrix and its anchor are built on the first emboss frame only and reused
            // afterwards.
            if (embossMatrix == null) {
                embossMatrix = CvMat.create(3, 3, CV_32F);
                embossMatrix.put(embossKernelData);
            }
            if (embossPoint == null) {
                embossPoint = CvPoint(-1, -1);
            }
            // Filters in place on 8-bit data, so results clamp to 0 to 255 before the inversion.
            cvFilter2D(gray, gray, embossMatrix, embossPoint);
            cvSubRS(gray, scalar255, gray, null);
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
        }


        // GIF
        else if (EFFECT_APPLIED == old_grain) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
            // The name uses the counter's value before it is incremented, and the reset at 29
            // cycles the names through old_grain1 to old_grain28; a counter of 28 gives
            // old_grain28 and then resets to 1.
            String name = "old_grain" + GIF_COUNTER;
            GIF_COUNTER++;
            if (GIF_COUNTER >= 29) {
                GIF_COUNTER = 1;
            }
            Bitmap overlay = getScaledDrawable(context, name);
            overlayImageBitmap(image, overlay);
        }


        // MASKS
        else if (EFFECT_APPLIED == circle) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // The overlay starts opaque white. Drawing the circle with SRC_OUT weights the
            // transparent source by one minus the white destination's alpha, which is zero, so
            // covered pixels become fully transparent. The blur softens the edge, leaving a white
            // border around a clear round window.
            Bitmap overlay = Bitmap.createBitmap(rgbaImageWidth, rgbaImageHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            paint.setColor(Color.TRANSPARENT);
            overlay.eraseColor(Color.WHITE);
            paint.setMaskFilter(new BlurMaskFilter(rgbaImageHeight / 20, BlurMaskFilter.Blur.NORMAL));
            Canvas canvas = new Canvas(overlay);
            // The center is the frame's middle; radius and blur come from the height. A 1280x1280
            // frame gives center (640, 640), radius 426 and blur 64.
            canvas.drawCircle(rgbaImageWidth / 2, rgbaImageHeight / 2, rgbaImageHeight / 3, paint);
            overlayImageBitmap(image, overlay);
        }

        // color filters
        else if (EFFECT_APPLIED == four_color) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);


            // The whole frame is shrunk to half size once, and each quadrant gets its own clone of
            // it with some channels zeroed. Top-left keeps only the first channel, top-right only
            // the second, bottom-left only the third, and bottom-right the first and second. Each
            // clone is released after it is copied into the quadrant's ROI.
            IplImage smallimage = IplImage.create(rgbaImageWidth / 2, rgbaImageHeight / 2, IPL_DEPTH_8U, 4);
            cvResize(image, smallimage);
            cvSetImageROI(image, CvRect(0, 0, rgbaImageWidth / 2, rgbaImageHeight / 2));
            IplImage s = cancelColorChannels(smallimage.clone(), false, true, true);
            cvCopy(s, image);
            s.release();
            cvSetImageROI(image, CvRect(rgbaImageWidth / 2, 0, rgbaImageWidth / 2, rgbaImageHeight / 2));
            s = cancelColorChannels(smallimage.clone(), true, false, true);
            cvCopy(s, image);
            s.release();
            cvSetImageROI(image, CvRect(0, rgbaImageHeight / 2, rgbaImageWidth / 2, rgbaImageHeight / 2));
            s = cancelColorChannels(smallimage.clone(), true, true, false);
            cvCopy(s, image);
            s.release();
            cvSetImageROI(image, CvRect(rgbaImageWidth / 2, rgbaImageHeight / 2, rgbaImageWidth / 2, rgbaImageHeight / 2));
            s = cancelColorChannels(smallimage.clone(), false, false, true);
            cvCopy(s, image);
            cvResetImageROI(image);
            s.release();
            smallimage.release();
        }
        else if (EFFECT_APPLIED == four_color_one) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);

            // Unlike four_color, each quadrant is tinted from its own pixels rather than from a
            // shrunk full frame, so the picture keeps its layout and only the colour changes per
            // quadrant.
            IplImage smallimage = IplImage.create(rgbaImageWidth / 2, rgbaImageHeight / 2, IPL_DEPTH_8U, 4);
            cvSetImageROI(image, CvRect(0, 0, rgbaImageWidth / 2, rgbaImageHeight / 2));
            // With an ROI set, cvCopy reads just that region, which has the same size as
            // smallimage.
            cvCopy(image, smallimage);
            IplImage s = cancelColorChannels(smallimage.clone(), false, true, true);
            cvCopy(s, image);
            s.release();
            cvSetImageROI(image, CvRect(rgbaImageWidth / 2, 0, rgbaImageWidth / 2, rgbaImageHeight / 2));
            cvCopy(image, smallimage);
            s = cancelColorChannels(smallimage.clone(), true, false, true);
            cvCopy(s, image);
            s.release();
            cvSetImageROI(image, CvRect(0, rgbaImageHeight / 2, rgbaImageWidth / 2, rgbaImageHeight / 2));
            cvCopy(image, smallimage);
            s = cancelColorChannels(smallimage.clone(), true, true, false);
            cvCopy(s, image);
            s.release();
            cvSetImageROI(image, CvRect(rgbaImageWidth / 2, rgbaImageHeight / 2, rgbaImageWidth / 2, rgbaImageHeight / 2));
            cvCopy(image, smallimage);
            s = cancelColorChannels(smallimage.clone(), false, false, true);
            cvCopy(s, image);
            cvResetImageROI(image);
            s.release();

            smallimage.release();
        }

        // overlays
        else if (EFFECT_APPLIED == rainbow) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
            // The drawable is looked up by the same name as the effect and stretched to the frame
            // size before it is composited.
            Bitmap overlay = getScaledDrawable(context, "rainbow");
            overlayImageBitmap(image, overlay);
        }


        else if (EFFECT_APPLIED == red) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // The colour effects differ only in which of the first three channels they zero: red
            // keeps channel 0, green channel 1, blue channel 2, yellow channels 0 and 1, cyan
            // channels 1 and 2, and magenta channels 0 and 2.
            image = cancelColorChannels(image, false, true, true);
        } else if (EFFECT_APPLIED == green) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            image = cancelColorChannels(image, true, false, true);
        } else if (EFFECT_APPLIED == blue) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            image = cancelColorChannels(image, true, true, false);
        } else if (EFFECT_APPLIED == yellow) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            image = cancelColorChannels(image, false, false, true);
        } else if (EFFECT_APPLIED == cyan) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            image = cancelColorChannels(image, true, false, false);
        } else if (EFFECT_APPLIED == magenta) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            image = cancelColorChannels(image, false, true, false);
        } else if (EFFECT_APPLIED == four) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // Tiles the frame 2x2 or 3x3 with shrunk copies; see tileXByY for how remainder pixels
            // behave.
            image = tileXByY(image, 2, 2);
        } else if (EFFECT_APPLIED == nine) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            image = tileXByY(image, 3, 3);
        }

        else if (EFFECT_APPLIED == mirror) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // The centre half of the columns is saved first, because the left half it is pasted
            // into overlaps that source. It is then copied into the right half mirrored. For a
            // 720-wide frame, columns 180 to 539 fill 0 to 359, and their mirror fills 360 to 719.
            cvSetImageROI(image, CvRect(rgbaImageWidth / 4, 0, rgbaImageWidth / 2, rgbaImageHeight));
            IplImage smallimage = IplImage.create(rgbaImageWidth / 2, rgbaImageHeight, IPL_DEPTH_8U, 4);
            cvCopy(image, smallimage);
            cvSetImageROI(image, CvRect(0, 0, rgbaImageWidth / 2, rgbaImageHeight));
            cvCopy(smallimage, image);
            cvSetImageROI(image, CvRect(rgbaImageWidth / 2, 0, rgbaImageWidth / 2, rgbaImageHeight));
            cvFlip(smallimage, smallimage, 1);
            cvCopy(smallimage, image);
            cvResetImageROI(image);
            smallimage.release();
        } else if (EFFECT_APPLIED == mirror_four) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);

            // The flips accumulate on the same small image. Top-left gets the original, top-right
            // a left-right mirror, bottom-right that mirror flipped top-bottom, and bottom-left
            // the result flipped left-right again, which leaves only a top-bottom mirror.
            IplImage smallimage = IplImage.create(rgbaImageWidth / 2, rgbaImageHeight / 2, IPL_DEPTH_8U, 4);
            cvResize(image, smallimage);
            cvSetImageROI(image, CvRect(0, 0, rgbaImageWidth / 2, rgbaImageHeight / 2));
            cvCopy(smallimage, image);
            cvSetImageROI(image, CvRect(rgbaImageWidth / 2, 0, rgbaImageWidth / 2, rgbaImageHeight / 2));
            cvFlip(smallimage, smallimage, 1);
            cvCopy(smallimage, image);
            cvSetImageROI(image, CvRect(rgbaImageWidth / 2, rgbaImageHeight / 2, rgbaImageWidth / 2, rgbaImageHeight / 2));
            cvFlip(smallimage, smallimage, 0);
            cvCopy(smallimage, image);
            cvSetImageROI(image, CvRect(0, rgbaImageHeight / 2, rgbaImageWidth / 2, rgbaImageHeight / 2));
            cvFlip(smallimage, smallimage, 1);
            cvCopy(smallimage, image);
            cvResetImageROI(image);
            smallimage.release();
        } else if (EFFECT_APPLIED == tunel) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);

            // Draws three nested, shrunk copies. For 720x1280 the steps are 72 and 128, giving
            // 576x1024 at (72, 128), 432x768 at (144, 256) and 288x512 at (216, 384). Stopping at
            // three keeps each size at least 40 percent of the frame.
            int colStart = rgbaImageWidth / 10;
            int rowStart = rgbaImageHeight / 10;

            for (int i = 1; i < 4; i++) {
                int colLenght = rgbaImageWidth - colStart * i * 2;
                int rowLenght = rgbaImageHeight - rowStart * i * 2;
                int smlX = colStart * i;
                int smlY = rowStart * i;
                IplImage smallimage = IplImage.create(colLenght, rowLenght, IPL_DEPTH_8U, 4);
                // The ROI from the previous pass is still set here, so from the second pass on,
                // the source is the copy just written rather than the full frame; this is what
                // nests the frames.
                cvResize(image, smallimage, INTER_NEAREST);
                cvSetImageROI(image, CvRect(smlX, smlY, colLenght, rowLenght));
                cvCopy(smallimage, image);
                smallimage.release();
            }
            cvResetImageROI(image);
        } else if (EFFECT_APPLIED == half_flip) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // The ROI limits the flip to the bottom half, so only that half is mirrored
            // left-right.
            cvSetImageROI(image, CvRect(0, rgbaImageHeight / 2, rgbaImageWidth, rgbaImageHeight / 2));
            cvFlip(image, image, 1);
            cvResetImageROI(image);
        } else if (EFFECT_APPLIED == puzzle) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "puzzle");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == polaroid) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "polaroid");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == white_frame) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "white_frame");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == censored) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "censored");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == wanted) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "wanted");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == cinematic) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "cinematic");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == round_corner) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "round_corner");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == halftone) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "halftone");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == old_tv) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "old_tv");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == weave) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "weave");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == glass) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "glass");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == broken_glass) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "broken_glass");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == rec) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "rec");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == tv) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "tv");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == tv_bw) {
            IplImage gray = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
            if (!isRgbimage) {
                cvCvtColor(yuvimage, gray, COLOR_YUV420sp2GRAY);
            } else {
                cvCvtColor(yuvimage, gray, CV_RGBA2GRAY);
            }
            cvCvtColor(gray, image, CV_GRAY2BGRA);
            gray.release();
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "tv_bw");
            overlayImageBitmap(image, overlay);
        }

        // others
        else if (EFFECT_APPLIED == pixelize) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // Shrinking to a tenth with nearest-neighbour sampling and enlarging back with the
            // default interpolation spreads each sample over about a 10x10 block. A 720x1280 frame
            // passes through 72x128.
            IplImage smallimage = IplImage.create(rgbaImageWidth / 10, rgbaImageHeight / 10, IPL_DEPTH_8U, 4);
            cvResize(image, smallimage, INTER_NEAREST);
            cvResize(smallimage, image);
            smallimage.release();
        } else if (EFFECT_APPLIED == tall) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // The middle half of the rows is stretched to full height. For a 1280-high frame, rows
            // 320 to 959 fill the frame, so everything looks twice as tall.
            IplImage smallimage = IplImage.create(rgbaImageWidth, rgbaImageHeight / 2, IPL_DEPTH_8U, 4);
            cvSetImageROI(image, CvRect(0, rgbaImageHeight / 4, rgbaImageWidth, rgbaImageHeight / 2));
            cvCopy(image, smallimage);
            cvResetImageROI(image);
            cvResize(smallimage, image);
            smallimage.release();
        } else if (EFFECT_APPLIED == wide) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // The middle half of the columns is stretched to full width, which doubles horizontal
            // proportions.
            IplImage smallimage = IplImage.create(rgbaImageWidth / 2, rgbaImageHeight, IPL_DEPTH_8U, 4);
            cvSetImageROI(image, CvRect(rgbaImageWidth / 4, 0, rgbaImageWidth / 2, rgbaImageHeight));
            cvCopy(image, smallimage);
            cvResetImageROI(image);
            cvResize(smallimage, image);
            smallimage.release();
        }


        // GIFs
        else if (EFFECT_APPLIED == snow) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            // Animated overlays cycle through numbered drawables: snow uses 1 to 19, rain 1 to 4,
            // fire 1 to 25, bubbles 1 to 16, fishes 1 to 10 and stars 1 to 3, one frame per call.
            String name = "snow" + GIF_COUNTER;
            GIF_COUNTER++;
            if (GIF_COUNTER >= 20) {
                GIF_COUNTER = 1;
            }
            Bitmap overlay = getScaledDrawable(context, name);
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == rain) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            String name = "rain" + GIF_COUNTER;
            GIF_COUNTER++;
            if (GIF_COUNTER >= 5) {
                GIF_COUNTER = 1;
            }
            Bitmap overlay = getScaledDrawable(context, name);
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == fire) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            String name = "fire" + GIF_COUNTER;
            GIF_COUNTER++;
            if (GIF_COUNTER >= 26) {
                GIF_COUNTER = 1;
            }
            Bitmap overlay = getScaledDrawable(context, name);
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == bubbles) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            String name = "bubbles" + GIF_COUNTER;
            GIF_COUNTER++;
            if (GIF_COUNTER >= 17) {
                GIF_COUNTER = 1;
            }
            Bitmap overlay = getScaledDrawable(context, name);
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == fishes) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            String name = "fishes" + GIF_COUNTER;
            GIF_COUNTER++;
            if (GIF_COUNTER >= 11) {
                GIF_COUNTER = 1;
            }
            Bitmap overlay = getScaledDrawable(context, name);
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == stars) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            String name = "stars" + GIF_COUNTER;
            GIF_COUNTER++;
            if (GIF_COUNTER >= 4) {
                GIF_COUNTER = 1;
            }
            Bitmap overlay = getScaledDrawable(context, name);
            overlayImageBitmap(image, overlay);
        }


        // gifs simple
        else if (EFFECT_APPLIED == beach) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "beach");
            overlayImageBitmap(image, overlay);
        } else if (EFFECT_APPLIED == hearts) {
            if (!isRgbimage) {
                cvCvtColor(yuvimage, image, CV_YUV2RGBA_NV21);
            }
            flippers(image, isRgbimage);
            Bitmap overlay = getScaledDrawable(context, "hearts");
            overlayImageBitmap(image, overlay);
        }

        // The watermark is stamped after every branch, so it sits on top of the final effect and
        // overlay.
        if (!EvnenexApplication.NO_WATERMARK) {
            addWatermark(context, image);
        }
        // The input is released here in every case, so the caller must not touch yuvimage after
        // this returns; the result is a separate image.
        yuvimage.release();
        return image;
    }

    /**
     * Quantises the gray image in place into levels plus one values and returns the same object.
     * Pass i thresholds the original at 255/(i+1) and adds 255/levels, with the add clamping at
     * 255. With 2 levels, values above 127 become 254, those from 86 to 127 become 127, and the
     * rest 0. With 3 levels, the cut-offs 127, 85 and 63 give 255, 170, 85 and 0.
     */
    private static IplImage grayLevels(IplImage gray, int levels) {
        IplImage grayClone = gray.clone();
        IplImage grayTemp = IplImage.create(rgbaImageWidth, rgbaImageHeight, IPL_DEPTH_8U, 1);
        // The clone keeps the original values for thresholding, because gray itself is zeroed to
        // collect the sum.
        cvZero(gray);

        for (int i = 1; i <= levels; i++) {
            cvThreshold(grayClone, grayTemp, 255 / (i + 1), 255 / levels, CV_THRESH_BINARY);
            cvAdd(gray, grayTemp, gray);
        }
        grayTemp.release();
        grayClone.release();
        return gray;
    }

    /**
     * Resolves the drawable by name at run time, decodes it and scales it with filtering to the
     * frame size; this runs on every call, including each frame of the animated effects.
     */
    public static Bitmap getScaledDrawable(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "drawable", context.getPackageName());
        Bitmap overlay = BitmapFactory.decodeResource(res, id);
        return Bitmap.createScaledBitmap(overlay, rgbaImageWidth, rgbaImageHeight, true);
    }

    /**
     * Each of the first three matrix rows mixes the input red, green and blue into one output
     * channel, while the fourth row passes alpha through. White input gives red 1.351 times 255
     * and green 1.203 times 255, both clamped to 255, and blue about 239.
     */
    private static void createSepiaPaint() {
        ColorMatrix colorMatrix = new ColorMatrix();
        float[] e = new float[]{
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0f, 0f, 0f, 1, 0,
                0f, 0f, 0f, 0, 1};
        colorMatrix.set(e);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        sepiaPaint = new Paint();
        sepiaPaint.setColorFilter(colorFilter);
        sepiaPaint.setDither(false);
    }

    /**
     * Places an ROI at the bottom-right corner, the size of the watermark, so that the two
     * lower-right corners meet. A 200x80 watermark on a 720x1280 frame gives an ROI at (520,
     * 1200). The watermark must fit inside the frame, and the ROI is reset afterwards so later
     * operations see the whole image.
     */
    private static void addWatermark(Context context, IplImage image) {
        if (watermark == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
            watermark = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 4);
            bitmap.copyPixelsToBuffer(watermark.getByteBuffer());
        }
        cvSetImageROI(image, CvRect(image.width() - watermark.width(), image.height() - watermark.height(), watermark.width(), watermark.height()));
        overlayImage(watermark, image);
        cvResetImageROI(image);
    }

    /**
     * Shrinks the whole image to a cell of width/x by height/y and copies it into each cell
     * through an ROI, then returns the same image. Integer division leaves remainder pixels that
     * keep the original frame: for 720x1280 in a 3x3 grid, cells are 240x426, so the last 2 rows
     * are untouched.
     */
    private static IplImage tileXByY(IplImage image, int x, int y) {
        int height = image.height() / y;
        int width = image.width() / x;
        IplImage smallimage = IplImage.create(width, height, IPL_DEPTH_8U, 4);
        cvResize(image, smallimage);
        for (int c = 0; c < x; c++) {
            for (int r = 0; r < y; r++) {
                cvSetImageROI(image, CvRect(c * width, r * height, width, height));
                cvCopy(smallimage, image);
            }
        }
        smallimage.release();
        cvResetImageROI(image);
        return image;
    }

    /**
     * Zeroes the selected channels among the first three and merges the result back into the same
     * image, which it returns. The fourth channel is not split, so it is never zeroed.
     */
    private static IplImage cancelColorChannels(IplImage image, boolean r, boolean g, boolean b) {
        IplImage red = IplImage.create(image.width(), image.height(), IPL_DEPTH_8U, 1);
        IplImage green = IplImage.create(image.width(), image.height(), IPL_DEPTH_8U, 1);
        IplImage blue = IplImage.create(image.width(), image.height(), IPL_DEPTH_8U, 1);
        cvSplit(image, red, green, blue, null);
        if (r) {
            cvZero(red);
        }
        if (g) {
            cvZero(green);
        }
        if (b) {
            cvZero(blue);
        }
        cvMerge(red, green, blue, null, image);

        red.release();
        green.release();
        blue.release();
        return image;
    }

    /**
     * Quantises each of the first three channels independently with grayLevels. One level gives 2
     * values per channel (8 colours), two give 3 (27 colours) and three give 4 (64 colours).
     */
    private static IplImage colorLevels(IplImage image, int levels) {
        IplImage red = IplImage.create(image.width(), image.height(), IPL_DEPTH_8U, 1);
        IplImage green = IplImage.create(image.width(), image.height(), IPL_DEPTH_8U, 1);
        IplImage blue = IplImage.create(image.width(), image.height(), IPL_DEPTH_8U, 1);
        cvSplit(image, red, green, blue, null);

        red = grayLevels(red, levels);
        green = grayLevels(green, levels);
        blue = grayLevels(blue, levels);
        cvMerge(red, green, blue, null, image);

        red.release();
        green.release();
        blue.release();
        return image;
    }

    /**
     * Fills a native CvRect field by field; applyEffect and its helpers use it for every ROI and
     * quadrant.
     */
    public static CvRect CvRect(int x, int y, int width, int height) {
        CvRect rectangle = new CvRect();
        rectangle.x(x);
        rectangle.y(y);
        rectangle.width(width);
        rectangle.height(height);
        return rectangle;
    }

    /**
     * Used only for the emboss anchor, where (-1, -1) selects the kernel centre.
     */
    public static CvPoint CvPoint(int x, int y) {
        CvPoint result = new CvPoint();
        result.x(x);
        result.y(y);
        return result;
    }

    /**
     * Each constant has a matching branch in applyEffect, and for the overlay effects the
     * constant's name is also the drawable name that is loaded.
     */
    public enum EvnenexEffect {
        none,
        gray,
        sepia,
        negative,
        gray_negative,
        thermal,
        poster,
        color_levels,
        color_levels_1,
        black_white,
        gray_levels,
        gray_levels_1,
        contrast,
        sketch,
        sobel,
        canny,
        canny_white,
        emboss,
        old_grain,
        circle,
        four_color,
        four_color_one,
        rainbow,
        red,
        green,
        blue,
        yellow,
        cyan,
        magenta,
        four,
        nine,
        mirror,
        mirror_four,
        tunel,
        half_flip,
        puzzle,
        polaroid,
        white_frame,
        censored,
        wanted,
        cinematic,
        round_corner,
        halftone,
        old_tv,
        weave,
        glass,
        broken_glass,
        rec,
        tv,
        tv_bw,
        pixelize,
        tall,
        wide,
        snow,
        rain,
        fire,
        bubbles,
        fishes,
        stars,
        beach,
        hearts;


        /**
         * Stays null until setReadableName is called, and because constants are singletons, a name
         * set once is seen everywhere.
         */
        String readableName;

        public void setReadableName(String readableName) {
            this.readableName = readableName;
        }

        @Override
        public String toString() {
            // Returns the assigned display name rather than the constant's name, so it gives null
            // for a constant that was never named.
            return readableName;
        }
    }

}
