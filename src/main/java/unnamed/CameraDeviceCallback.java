/*
 * Starts the selfie camera preview once the device reports it is open. The device is stored on
 * SelfieActivity, the preview view's SurfaceTexture is wrapped in a Surface, and a preview capture
 * session is requested, with CaptureSessionCallback handling the result. On a disconnect or error
 * the device is closed, and the camera error is shown only while the activity is resumed.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import java.util.Collections;

import org.quavoro.meet.SelfieActivity;

public final class CameraDeviceCallback extends CameraDevice.StateCallback {

    public final SelfieActivity activity;

    public CameraDeviceCallback(SelfieActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOpened(CameraDevice device) {

        // Only one camera may be open, and only while the activity is resumed
        if (!activity.resumed || activity.cameraDevice != null) {
            device.close();
            return;
        }

        activity.cameraDevice = device;

        try {

            // With a null texture there is nothing to draw into. In that case only the error is
            // shown, and the device stays assigned to the activity.
            SurfaceTexture texture =
                    activity.previewView.getSurfaceTexture();

            if (texture == null) {
                activity.showCameraError();
                return;
            }

            // The buffer size is set to 640 by 480 before the Surface is created from the texture.
            texture.setDefaultBufferSize(640, 480);

            activity.previewSurface = new Surface(texture);

            CaptureRequest.Builder builder =
                    device.createCaptureRequest(
                            CameraDevice.TEMPLATE_PREVIEW);

            builder.addTarget(activity.previewSurface);

            device.createCaptureSession(
                    Collections.singletonList(
                            activity.previewSurface),
                    new CaptureSessionCallback(this, device, builder),
                    null);

        } catch (Exception e) {
            activity.showCameraError();
        }
    }

    @Override
    public void onDisconnected(CameraDevice device) {

        device.close();

        // While the activity is paused, the device is closed without showing any error.
        if (activity.resumed) {
            activity.showCameraError();
        }
    }

    @Override
    public void onError(CameraDevice device, int error) {

        device.close();

        if (activity.resumed) {
            activity.showCameraError();
        }
    }
}
