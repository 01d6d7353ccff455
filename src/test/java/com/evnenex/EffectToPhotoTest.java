/*
 * Follows a photo through the editor. The photo is picked from a faked media store entry, shown as
 * its centred square, changed by effect buttons, turned, kept, and saved only once picking images
 * is bought. Colours are checked by sampling the shown bitmap at fractions of its size, and
 * buttons without ids are found by row and index in the content layout. The test ends by deleting
 * the picked file, to see the editor report an error and refuse further changes.
 */
package com.evnenex;

import static com.evnenex.util.EffectsUtil.EvnenexEffect.gray;
import static com.evnenex.util.EffectsUtil.EvnenexEffect.none;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnenex.activity.EffectToPhotoActivity;
import com.evnenex.activity.InAppBillingActivity;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.util.EffectsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class EffectToPhotoTest extends AppTestBase {

    /**
     * A landscape photo in the media store: red on the left, blue on the right.
     */
    private static Uri photoInTheMediaStore() throws Exception {
        // Only the display name is given; the store fills in the DATA path that is read back
        // below, and the JPEG is written there.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "holiday.jpg");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor stored = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            stored.moveToFirst();
            file = new File(stored.getString(0));
        }
        file.getParentFile().mkdirs();
        // The photo is 300x200 with its left 150 columns red; quality 100 keeps the colours near
        // pure, and the reddish thresholds allow for what remains.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(0, 0, 150, 200);
        canvas.drawColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return uri;
    }

    private static int shown(EffectToPhotoActivity editor, float x, float y) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imgView)).getDrawable()).getBitmap();
        // x and y are fractions, so the same spot is sampled whatever size the editor decodes to.
        return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
    }

    private static boolean reddish(int color) {
        // Loose bounds absorb JPEG error around pure red.
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    private static View button(EffectToPhotoActivity editor, int row, int index) {
        // The content root's first child holds the button rows; row and index follow the layout's
        // order, so moving a button in the layout changes these lookups.
        ViewGroup content = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) content.getChildAt(row)).getChildAt(index);
    }

    @Test
    public void aPickedPhotoGetsEffectsTurnsAndIsSavedOnlyWhenBought() throws Exception {
        assumeNativeLibraries();
        EvnenexApplication.NO_WATERMARK = true;
        // The main screen, which opens this one, makes the media folder.
        EvnenexApplication.setUpFolders(RuntimeEnvironment.getApplication());
        ActivityController<EffectToPhotoActivity> controller = Robolectric.buildActivity(EffectToPhotoActivity.class).setup();
        EffectToPhotoActivity editor = controller.get();
        // Asks for an image with ACTION_PICK; the result is fed in between stop and restart, as
        // when returning from another app.
        editor.onPickImage(null);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        controller.pause().stop();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photoInTheMediaStore()));
        controller.restart().start().resume();

        // The centred square of the photo: red on its left half.
        assertTrue(reddish(shown(editor, 0.25f, 0.5f)));
        editor.findViewById(gray.ordinal()).performClick();
        // 0.25 across the 200-wide square is photo column 100, inside the red half; effect buttons
        // carry their effect's ordinal as id, and gray leaves red and blue equal.
        int grayed = shown(editor, 0.25f, 0.5f);
        assertEquals(Color.red(grayed), Color.blue(grayed));

        // none clears the effect before turning, so the turn acts on plain colours.
        editor.findViewById(none.ordinal()).performClick();
        button(editor, 3, 2).performClick();
        // After this turn the red half is on top: red at 0.25 down, not at 0.75.
        assertTrue(reddish(shown(editor, 0.5f, 0.25f)));
        assertTrue(!reddish(shown(editor, 0.5f, 0.75f)));
        // The other turn button puts the red half back on the left.
        button(editor, 3, 0).performClick();
        assertTrue(reddish(shown(editor, 0.25f, 0.5f)));

        editor.findViewById(gray.ordinal()).performClick();
        // Keeps gray in the photo: the toast names it, and choosing none afterwards still shows
        // equal red and blue.
        button(editor, 3, 1).performClick();
        assertEquals("Gray", ShadowToast.getTextOfLatestToast());
        editor.findViewById(none.ordinal()).performClick();
        int kept = shown(editor, 0.25f, 0.5f);
        assertEquals(Color.red(kept), Color.blue(kept));

        // Saving without the pick-image purchase opens the upgrade screen and writes no JPEG into
        // the media folder.
        button(editor, 0, 3).performClick();
        assertEquals(InAppBillingActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, mediaFiles(".jpg").length);
        EvnenexApplication.CAN_PICK_IMAGE = true;
        // With the purchase, the same button writes exactly one JPEG.
        button(editor, 0, 3).performClick();
        assertEquals(1, mediaFiles(".jpg").length);
        assertEquals(editor.getString(R.string.photo_taken), ShadowToast.getTextOfLatestToast());

        // The photo is gone when the editor comes back: effects and turns have nothing to work on.
        assertTrue(new File(EvnenexApplication.SELECTED_IMAGE_PATH).delete());
        // The file at SELECTED_IMAGE_PATH is gone when the screen resumes, which makes it report
        // something_wrong.
        controller.pause().stop().restart().start().resume();
        assertEquals(editor.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        editor.findViewById(gray.ordinal()).performClick();
        button(editor, 3, 2).performClick();
        // Neither the gray click nor the turn took effect, so the applied effect is still none.
        assertEquals(none, EffectsUtil.EFFECT_APPLIED);
    }
}
