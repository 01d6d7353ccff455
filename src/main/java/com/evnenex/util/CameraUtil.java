/*
 * Opens a camera into RecorderView's shared static field when none is open. Where the platform has
 * camera ids, the facing value chooses between the front and back camera; otherwise the default
 * camera opens. If opening throws, the field stays null and a toast reports that the camera is
 * unavailable.
 */
package com.evnenex.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.widget.Toast;

import com.evnenex.R;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.view.RecorderView;

public class CameraUtil {

    /**
     * Does nothing while a camera is already held, so to switch facing the camera must first be
     * released through RecorderView.releaseCamera.
     */
    public static void initializeCamera(RecorderView view, int cameraFacing) {
        //init camera
        if (RecorderView.mCamera == null) {
            try {
                // Camera.open(int) first appears at API 9, which matches the GINGERBREAD target of
                // setSelectedCamera.
                if (EvnenexApplication.API_NUMBER_BIGGER_8) {
                    setSelectedCamera(cameraFacing, view);
                } else {
                    RecorderView.mCamera = Camera.open();
                }
            } catch (Exception e) {
                Context context = view.getContext();
                Toast.makeText(context, context.getString(R.string.camera_not_available), Toast.LENGTH_LONG).show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void setSelectedCamera(int cameraFacing, RecorderView view) {
        // The front camera's facing value selects it; any other value selects the back one.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            RecorderView.mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        else {
            RecorderView.mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }
}
