/*
 * Tests the gallery screen against a media folder filled before each test with two JPEG photos and
 * one empty video file. Each test builds GalleryActivity with Robolectric and drives its GridView
 * through tabs, taps and long presses. It then checks the intents started, the files left on disk
 * and the visibility of the share, delete and hint views. Selection ties the steps together: long
 * presses add or remove files, share and delete act on the selected set, and a plain tap while
 * anything is selected clears it instead of opening a file. Queued UI work is run by idling the
 * main looper before its effects are checked.
 */
package com.evnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evnenex.activity.GalleryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The photos are written again before each test, so a photo deleted in one test is back for the
 * next.
 */
public class GalleryTest extends AppTestBase {

    /**
     * The folder named Evnenex under external storage, whose files the gallery is expected to
     * list.
     */
    private File folder;

    @Before
    public void mediaFolder() throws Exception {
        folder = new File(Environment.getExternalStorageDirectory(), "Evnenex");
        folder.mkdirs();
        for (String name : new String[]{"IMG_20260101_100000.jpg", "IMG_20260102_100000.jpg"}) {
            try (OutputStream out = new FileOutputStream(new File(folder, name))) {
                // Each photo is a real 300 x 300 JPEG encoded from a blank bitmap, so anything
                // that decodes it gets a valid image; the video is only an empty file.
                Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        new File(folder, "VID_20260101_100000.mp4").createNewFile();
    }

    /**
     * getChildAt takes a child index, which matches the adapter position only while the grid is
     * scrolled to its top, as it is with these short lists.
     */
    private static String label(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.label)).getText().toString();
    }

    /**
     * Calls the long-click listener directly, passing the position as the item id as well.
     */
    private static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    @Test
    public void tabsListTheMediaAndSelectedFilesAreSharedOrDeleted() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        // The grid opens on the video tab, so only the single video is listed.
        assertEquals(1, grid.getCount());
        assertEquals("VID_20260101_100000.mp4", label(grid, 0));

        gallery.findViewById(R.id.tabPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo tab lists both photos, with the newer name first.
        assertEquals(2, grid.getCount());
        assertEquals("IMG_20260102_100000.jpg", label(grid, 0));

        // With nothing selected, tapping the older photo at position 1 opens it with ACTION_VIEW
        // on its file Uri.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(folder, "IMG_20260101_100000.jpg")), open.getData());

        longPress(grid, 0);
        longPress(grid, 1);
        // Cells drawn again keep the checks of their selected files.
        grid.invalidateViews();
        // Idles the looper for 100 ms so the redraw after invalidateViews has run before the check
        // box is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.itemCheckBox).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.share_button).getVisibility());
        gallery.findViewById(R.id.share_button).performClick();
        // The share intent arrives wrapped as the EXTRA_INTENT of the started activity. With two
        // files selected it is ACTION_SEND_MULTIPLE and carries both Uris.
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Once the share has started, the queued UI work clears the selection and hides the check
        // box again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.itemCheckBox).getVisibility());

        longPress(grid, 1);
        gallery.findViewById(R.id.share_button).performClick();
        share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A single selected file is shared with plain ACTION_SEND and the image MIME type.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());

        // Only the newer photo is expected to go. Deletion waits for the confirm dialog's positive
        // button; the file then leaves the disk and the grid, and the delete button hides.
        longPress(grid, 0);
        gallery.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "IMG_20260102_100000.jpg").exists());
        assertTrue(new File(folder, "IMG_20260101_100000.jpg").exists());
        assertEquals(1, grid.getCount());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void aTapWhileFilesAreSelectedOnlyClearsTheSelection() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        longPress(grid, 0);
        // A tap while a file is selected starts no activity and clears the selection, which hides
        // the share button.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.share_button).getVisibility());
        // A second long press on the same cell unselects it, and with nothing selected the hint
        // shows again.
        longPress(grid, 0);
        longPress(grid, 0);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_hint).getVisibility());
    }
}
