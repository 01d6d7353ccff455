package com.evnenex.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;

import com.appjolt.sdk.Appjolt;
import com.evnenex.R;
import com.evnenex.util.EffectsUtil.EvnenexEffect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State shared by every screen: purchases, preferences, recording settings and folders.
 */
public class EvnenexApplication extends Application {

    /**
     * Above API 8 a camera can be chosen by its id.
     */
    public static boolean API_NUMBER_BIGGER_8 = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;

    // Purchases
    public static boolean NO_WATERMARK = false;
    public static boolean NO_AD = false;
    public static boolean CAN_PICK_IMAGE = false;
    public static String WATERMARK_PRICE = "$0.99";
    public static String ADS_PRICE = "$0.99";
    public static String PICK_IMAGE_PRICE = "$0.99";

    public static SharedPreferences SHARED_PREFERENCES;

    // Screen and recording state
    public static boolean MODE_VIDEO = true;
    public static boolean INSIDE_APP = false;
    public static int BACK_PRESSED = 0;
    public static boolean NO_MIC = false;
    public static boolean HAS_FRONT_CAMERA = false;
    public static int CURRENT_CAMERA = 0;
    public static String PATH_TO_SONG = "";
    public static String SELECTED_IMAGE_PATH = "";

    // Timers, in seconds, and the automatic effect list
    public static int TIMER_DELAY = 0;
    public static int TIMER_DELAY_REMAINING = 0;
    public static int TIMER_START_POSITION = 0;
    public static int TIMER_STOP_POSITION = 0;
    public static int TIME_TO_STOP_MINS = 0;
    public static int TIME_TO_STOP_SECS = 0;
    public static int DURATION_FOR_EFFECT_CHANGE = 5;
    public static boolean EFFECT_LIST_PREPARED = false;
    public static List<EvnenexEffect> SELECTED_EFFECTS = new ArrayList<>();

    // Camera settings: the supported lists are filled from the camera while they are empty
    public static List<String> FOCUSES = new ArrayList<>();
    public static List<String> WHITE_BALANCES = new ArrayList<>();
    public static String FOCUS;
    public static String WHITE_BALANCE;

    /**
     * Where the recorded frames wait, as N.jpg, until the video is made.
     */
    public static String TEMP_FRAME_FOLDER;

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public static void setSharedPreferences() {
        SHARED_PREFERENCES.edit()
                .putBoolean("pro", NO_WATERMARK)
                .putBoolean("ad", NO_AD)
                .putBoolean("pick_image", CAN_PICK_IMAGE)
                .apply();
    }

    /**
     * Makes the media folder, external storage / app name, and the temp frame folder.
     */
    public static void setUpFolders(Context context) {
        new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name)).mkdirs();
        File frames = new File(context.getCacheDir(), "frames");
        frames.mkdirs();
        TEMP_FRAME_FOLDER = frames.getPath();
    }

    public static void cleanTmpFolder() {
        File[] frames = new File(TEMP_FRAME_FOLDER).listFiles();
        if (frames != null) {
            for (File frame : frames) {
                frame.delete();
            }
        }
    }

    /**
     * Starts the uninstall-ad SDK unless the ads were bought away.
     */
    public static void checkAndSetAppJolt(Activity activity) {
        if (!NO_AD) {
            Appjolt.init(activity);
        }
    }
}
