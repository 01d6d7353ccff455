package com.evnenex.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.evnenex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves pictures into the media folder and tells the media scanner of new files.
 */
public class PhotoFactory {

    /**
     * Written as IMG_ + timestamp, the same form as the videos' names, so the gallery lists it.
     */
    public static void savePicture(Bitmap bitmap, Context context) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALY).format(new Date());
        File picture = new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        galleryAddPic(picture.getPath(), context);
    }

    public static void galleryAddPic(String path, Context context) {
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
        context.sendBroadcast(scan);
    }
}
