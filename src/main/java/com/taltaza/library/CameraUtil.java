/*
 * Holds at most one open camera in static fields shared by the whole process: safeCameraOpen
 * releases any camera held before opening the requested one, and safeCameraClose releases it and
 * clears the field.
 */
package com.taltaza.library;

import android.hardware.Camera;
import android.util.Log;

/**
 * Keeps the one camera that the app has open at a time.
 */
public class CameraUtil {
	private static final String TAG = CameraUtil.class.getSimpleName();
	private static Camera camera;
	private static int cameraId;
	
	public static boolean safeCameraOpen(int id) {
		safeCameraClose();
		try {
			camera = Camera.open(id);
			cameraId = id;
		} catch (Exception e) {
			Log.e(TAG, "failed to open camera " + id, e);
		}
		return camera != null;
	}
	
	public static void safeCameraClose() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
	
	public static Camera getCamera() {
		return camera;
	}
	
	public static int getCameraId() {
		return cameraId;
	}
}
