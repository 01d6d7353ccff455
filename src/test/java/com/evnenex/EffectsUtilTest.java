/*
 * Builds small four-channel frames from a painter function, picks an effect through the static
 * EffectsUtil.EFFECT_APPLIED, runs applyEffect and reads single pixels back. The checks cover
 * colour, level, edge, tiling, mirror, orientation, watermark and animation results. The effect
 * choice, frame size, watermark flag, camera, flip flag and animation counter are all static
 * fields, so each test sets what it needs before calling into EffectsUtil. The helpers chain as
 * frame or flat, then apply, then at, and applied folds these into one call on a flat frame.
 */
package com.evnenex;

import static com.evnenex.util.EffectsUtil.EvnenexEffect.*;
import static org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evnenex.application.EvnenexApplication;
import com.evnenex.util.EffectsUtil;
import com.evnenex.util.EffectsUtil.EvnenexEffect;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bytedeco.javacpp.opencv_core.IplImage;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * EffectsUtil's pixel rules on small RGBA frames, read byte by byte as R, G, B, A.
 */
public class EffectsUtilTest extends AppTestBase {

    /**
     * Side of every square test frame in pixels. The same value is written to EffectsUtil's frame
     * width and height, so the effects work on frames of exactly this size.
     */
    private static final int SIZE = 40;

    /** Fills each pixel with the colour that the function gives for its column and row. */
    private interface Painter {
        /**
         * Returns at least three ints, used as red, green and blue and cast to bytes, so values
         * above 255 wrap around.
         */
        int[] rgb(int x, int y);
    }

    /**
     * Runs before each test because EffectsUtil keeps its settings in static fields that an
     * earlier test may have changed.
     */
    @Before
    public void smallFrames() {
        assumeNativeLibraries();
        EvnenexApplication.NO_WATERMARK = true;
        EffectsUtil.rgbaImageWidth = SIZE;
        EffectsUtil.rgbaImageHeight = SIZE;
    }

    /**
     * Row offsets use widthStep rather than 4 * size, since an IplImage row may carry padding
     * bytes after its last pixel; within a row each pixel takes four bytes in R, G, B, A order.
     * Alpha is always written as 255, which is why every expected RGBA array ends in 255.
     */
    private static IplImage frame(int size, Painter painter) {
        IplImage image = IplImage.create(size, size, IPL_DEPTH_8U, 4);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int[] rgb = painter.rgb(x, y);
                for (int c = 0; c < 3; c++) {
                    image.getByteBuffer().put(y * image.widthStep() + 4 * x + c, (byte) rgb[c]);
                }
                image.getByteBuffer().put(y * image.widthStep() + 4 * x + 3, (byte) 255);
            }
        }
        return image;
    }

    private static IplImage flat(int r, int g, int b) {
        return frame(SIZE, (x, y) -> new int[]{r, g, b});
    }

    /**
     * Masks each signed byte with 0xff so a stored 200 reads back as 200 and not -56.
     */
    private static int[] at(IplImage image, int x, int y) {
        int[] rgba = new int[4];
        for (int c = 0; c < 4; c++) {
            rgba[c] = image.getByteBuffer().get(y * image.widthStep() + 4 * x + c) & 0xff;
        }
        return rgba;
    }

    /**
     * The effect is chosen through the static field rather than a parameter, so it must be set
     * before each applyEffect call. Tests read from the returned image.
     */
    private static IplImage apply(EvnenexEffect effect, IplImage frame) {
        EffectsUtil.EFFECT_APPLIED = effect;
        return EffectsUtil.applyEffect(RuntimeEnvironment.getApplication(), frame, true);
    }

    /**
     * Reads the pixel at (5, 5). On a flat frame every pixel starts alike, so one sample stands
     * for the effect's result.
     */
    private static int[] applied(EvnenexEffect effect, int r, int g, int b) {
        return at(apply(effect, flat(r, g, b)), 5, 5);
    }

    @Test
    public void grayAndNegativesKeepAlphaOpaque() {
        // The negative expects 255 minus each input channel: 255 - 200 = 55, 255 - 100 = 155 and
        // 255 - 50 = 205. The gray negative expects 255 - 124 = 131, the inverse of the gray value
        // above.
        assertArrayEquals(new int[]{124, 124, 124, 255}, applied(gray, 200, 100, 50));
        assertArrayEquals(new int[]{55, 155, 205, 255}, applied(negative, 200, 100, 50));
        assertArrayEquals(new int[]{131, 131, 131, 255}, applied(gray_negative, 200, 100, 50));
    }

    @Test
    public void thermalPutsEachGrayBandInOneColour() {
        // Gray inputs of 40, 100 and 200 fall in three bands that map to pure blue, green and red
        // in that order.
        assertArrayEquals(new int[]{0, 0, 255, 255}, applied(thermal, 40, 40, 40));
        assertArrayEquals(new int[]{0, 255, 0, 255}, applied(thermal, 100, 100, 100));
        assertArrayEquals(new int[]{255, 0, 0, 255}, applied(thermal, 200, 200, 200));
    }

    @Test
    public void levelsPosterizeGrayAndEachColour() {
        // 127 and 128 sit on either side of the black-and-white threshold, so the red byte jumps
        // from 0 to 255 between them.
        assertEquals(0, applied(black_white, 127, 127, 127)[0]);
        assertEquals(255, applied(black_white, 128, 128, 128)[0]);
        // gray_levels_1 maps gray into four steps, 0, 85, 170 and 255, with inputs 50, 70, 100 and
        // 200 landing in successive steps.
        assertEquals(0, applied(gray_levels_1, 50, 50, 50)[0]);
        assertEquals(85, applied(gray_levels_1, 70, 70, 70)[0]);
        assertEquals(170, applied(gray_levels_1, 100, 100, 100)[0]);
        assertEquals(255, applied(gray_levels_1, 200, 200, 200)[0]);
        assertArrayEquals(new int[]{254, 127, 0, 255}, applied(color_levels, 200, 100, 50));
    }

    @Test
    public void colourFiltersCancelChannels() {
        // Each colour filter zeroes the channels it leaves out and copies the rest unchanged: red
        // keeps only red, cyan drops red and yellow drops blue.
        assertArrayEquals(new int[]{200, 0, 0, 255}, applied(red, 200, 100, 50));
        assertArrayEquals(new int[]{0, 100, 50, 255}, applied(cyan, 200, 100, 50));
        assertArrayEquals(new int[]{200, 100, 0, 255}, applied(yellow, 200, 100, 50));
    }

    @Test
    public void edgeFiltersOnAFlatFrame() {
        // A flat frame has no edges, so these values show each filter's output at zero gradient:
        // emboss gives 155, sketch white, sobel black and canny_white white.
        assertEquals(155, applied(emboss, 200, 200, 200)[0]);
        assertEquals(255, applied(sketch, 200, 200, 200)[0]);
        assertEquals(0, applied(sobel, 200, 200, 200)[0]);
        assertEquals(255, applied(canny_white, 200, 200, 200)[0]);
    }

    @Test
    public void tilesRepeatTheWholeFrameAndLeaveTheRemainder() {
        // Left half black, right half white; 40 / 3 leaves one last row and column as they were.
        IplImage tiled = apply(nine, frame(SIZE, (x, y) -> x < SIZE / 2 ? new int[]{0, 0, 0} : new int[]{255, 255, 255}));
        // 40 / 3 gives tiles 13 pixels wide, covering columns and rows 0 to 38. Column 12 is the
        // last column of the first tile and shows the white right edge of the whole frame, and
        // column 14 lies in the second tile on its black left side. (38, 30) is the last column of
        // the third tile. Row 39 is the remainder, where column 10 keeps the source's black.
        assertEquals(0, at(tiled, 1, 1)[0]);
        assertEquals(255, at(tiled, 12, 1)[0]);
        assertEquals(0, at(tiled, 14, 1)[0]);
        assertEquals(255, at(tiled, 38, 30)[0]);
        assertEquals(0, at(tiled, 10, 39)[0]);
    }

    @Test
    public void mirrorShowsTheMiddleHalfAndItsReflection() {
        // Red is five times the source column, so each expected value divided by five names a
        // source column. The left half shows columns 10 to 29 in order, and the right half runs
        // back from 29 to 10.
        IplImage mirrored = apply(mirror, frame(SIZE, (x, y) -> new int[]{x * 5, 0, 0}));
        assertEquals(10 * 5, at(mirrored, 0, 3)[0]);
        assertEquals(29 * 5, at(mirrored, 19, 3)[0]);
        assertEquals(29 * 5, at(mirrored, 20, 3)[0]);
        assertEquals(10 * 5, at(mirrored, 39, 3)[0]);
    }

    /** The four pixels of a 2 x 2 frame, row by row, after flippers. */
    private static int[] oriented(int camera, boolean flipHorizontal, boolean notFromCamera) {
        // Sets the camera index and flip flag as statics before calling flippers, which rearranges
        // the 2 x 2 image in place. The painter numbers the pixels 10, 20, 30, 40 row by row, so
        // each output order reveals the move.
        EvnenexApplication.CURRENT_CAMERA = camera;
        EffectsUtil.FLIP_HORIZONTAL = flipHorizontal;
        IplImage image = frame(2, (x, y) -> new int[]{10 * (2 * y + x + 1), 0, 0});
        EffectsUtil.flippers(image, notFromCamera);
        return new int[]{at(image, 0, 0)[0], at(image, 1, 0)[0], at(image, 0, 1)[0], at(image, 1, 1)[0]};
    }

    @Test
    public void cameraFramesTurnAQuarterAndFollowTheFlips() {
        // With notFromCamera true the frame keeps its order, even though FLIP_HORIZONTAL is set.
        // Camera 0 gives 30, 10 / 40, 20, a clockwise quarter turn. Camera 1 gives that turn
        // flipped top to bottom, 40, 20 / 30, 10. Camera 0 with the horizontal flip gives 10, 30 /
        // 20, 40, the turned frame with its columns swapped.
        assertArrayEquals(new int[]{10, 20, 30, 40}, oriented(0, true, true));
        assertArrayEquals(new int[]{30, 10, 40, 20}, oriented(0, false, false));
        assertArrayEquals(new int[]{40, 20, 30, 10}, oriented(1, false, false));
        assertArrayEquals(new int[]{10, 30, 20, 40}, oriented(0, true, false));
    }

    @Test
    public void theWatermarkCoversTheBottomRightCornerOnly() {
        // Only this test turns the watermark on; the next test's @Before turns it off again.
        EvnenexApplication.NO_WATERMARK = false;
        IplImage marked = apply(none, flat(0, 0, 0));
        // On a black frame the watermark paints white. The bottom-right pixel and column 0 of row
        // SIZE - 12 are covered, while row SIZE - 13 just above stays black.
        assertArrayEquals(new int[]{255, 255, 255, 255}, at(marked, SIZE - 1, SIZE - 1));
        assertArrayEquals(new int[]{255, 255, 255, 255}, at(marked, 0, SIZE - 12));
        assertArrayEquals(new int[]{0, 0, 0, 255}, at(marked, 0, SIZE - 13));
    }

    @Test
    public void everyEffectFindsItsOverlaysAndAnimationsWrapAtTheirLastFrame() {
        // Frame counts after which each animated effect's counter returns to 1, kept in insertion
        // order by the LinkedHashMap. Effects not listed get one run.
        Map<EvnenexEffect, Integer> runs = new LinkedHashMap<>();
        runs.put(old_grain, 28);
        runs.put(snow, 19);
        runs.put(rain, 4);
        runs.put(fire, 25);
        runs.put(bubbles, 16);
        runs.put(fishes, 10);
        runs.put(stars, 3);
        // Every enum value is applied at least once, so a test run reaches each effect's overlays.
        // The counter starts at 1 for each effect, so one effect's leftover count cannot shift the
        // next.
        for (EvnenexEffect effect : EvnenexEffect.values()) {
            EffectsUtil.GIF_COUNTER = 1;
            int run = runs.getOrDefault(effect, 1);
            for (int i = 0; i < run; i++) {
                // Each result is released at once, since these loops create many native frames.
                apply(effect, flat(90, 120, 150)).release();
            }
            // The effect name is the failure message, naming the effect whose counter did not
            // wrap.
            assertEquals(effect.name(), 1, EffectsUtil.GIF_COUNTER);
        }
        EffectsUtil.GIF_COUNTER = 1;
        // A single stars frame from a fresh counter advances it to 2.
        apply(stars, flat(0, 0, 0));
        assertEquals(2, EffectsUtil.GIF_COUNTER);

        // A snow frame that an effect thread finishes after the switch to stars can leave the
        // count past stars' last frame. That frame has no overlay; the count then starts over.
        EffectsUtil.GIF_COUNTER = 13;
        // Whether or not this first call fails, the following call must advance the counter from
        // its restart to 2, as on a fresh start.
        try {
            apply(stars, flat(0, 0, 0));
        } catch (RuntimeException noSuchOverlay) {
        }
        apply(stars, flat(0, 0, 0));
        assertEquals(2, EffectsUtil.GIF_COUNTER);
    }
}
