/*
 * Receives the result of configuring a camera capture session for one device. If configuration
 * succeeds while the activity is resumed and that device is still its current camera, the session
 * is stored on SelfieActivity and a repeating preview request built from the given builder is
 * started. Otherwise the session is closed, and any failure shows the activity's camera error.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import org.quavoro.meet.SelfieActivity;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

    public final CameraDeviceCallback owner;
    public final CameraDevice device;
    public final CaptureRequest.Builder requestBuilder;

    public CaptureSessionCallback(
            CameraDeviceCallback owner, CameraDevice device, CaptureRequest.Builder builder) {

        this.owner = owner;
        this.device = device;
        this.requestBuilder = builder;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {

        SelfieActivity activity = owner.activity;

        // Drop sessions that belong to a camera that is no longer the active one
        if (!activity.resumed || activity.cameraDevice != device) {

            session.close();
            return;
        }

        // The session is stored before the repeating request starts, so the activity holds it even
        // if setRepeatingRequest throws below.
        activity.captureSession = session;

        try {
            session.setRepeatingRequest(requestBuilder.build(), null, null);

        } catch (Exception ignored) {
            activity.showCameraError();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        owner.activity.showCameraError();
    }
}
