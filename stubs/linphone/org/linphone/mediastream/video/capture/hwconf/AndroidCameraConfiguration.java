// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

/** Lists the device's cameras through android.hardware.Camera. */
public class AndroidCameraConfiguration {

    private AndroidCameraConfiguration() {
    }

    /** One camera: its id, whether it faces the user, and its orientation in degrees. */
    public static class AndroidCamera {
        public final int id;
        public final boolean frontFacing;
        public final int orientation;

        public AndroidCamera(int id, boolean frontFacing, int orientation) {
            this.id = id;
            this.frontFacing = frontFacing;
            this.orientation = orientation;
        }
    }

    /** The cameras in id order; empty when there are none. */
    public static AndroidCamera[] retrieveCameras() {
        int count = Camera.getNumberOfCameras();
        AndroidCamera[] cameras = new AndroidCamera[Math.max(count, 0)];
        for (int i = 0; i < cameras.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            cameras[i] = new AndroidCamera(i, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, info.orientation);
        }
        return cameras;
    }
}
