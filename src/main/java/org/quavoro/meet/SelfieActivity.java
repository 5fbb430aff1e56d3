/*
 * Activity that shows a front-camera preview on a TextureView and lets the user approve one frame
 * as the profile photo. The camera opens only when the activity is resumed and the preview surface
 * exists, and these can happen in either order. So both onResume and onSurfaceTextureAvailable
 * call openFrontCamera, whose guard prevents a second open. cameraDevice and captureSession are
 * public fields that nothing here assigns. closeCamera tears the camera down on pause or surface
 * loss and disables the select button, which onSurfaceTextureUpdated enables again once frames
 * arrive while a session exists.
 */
package org.quavoro.meet;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.AuthUtil;
import unnamed.CameraDeviceCallback;
import unnamed.MeetSession;
import unnamed.SelfieClickListener;
import unnamed.UpdateUtils;

/** Front-camera live selfie capture. */
public final class SelfieActivity extends Activity implements
        TextureView.SurfaceTextureListener {
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public TextureView previewView;
    public Button selectButton;
    public Surface previewSurface;
    /**
     * True between onResume and onPause; openFrontCamera does nothing while it is false.
     */
    public boolean resumed;

    /**
     * Shows a long toast and then finishes the activity, so every camera failure ends the screen.
     */
    public void showCameraError() {
        Toast.makeText(
                this,
                AuthUtil.localize(
                        "Ön kamera açılamadı.",
                        "Couldn't open the front camera."
                ),
                Toast.LENGTH_LONG
        ).show();
        finish();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(UpdateUtils.localizedContext(base));
    }

    public void openFrontCamera() {
        // Returns without acting while paused, while a device is already open, or when the
        // session's hasInternetOrDirect check fails.
        if (!(resumed && cameraDevice == null && MeetSession.get(this).hasInternetOrDirect())) {
            return;
        }
        try {
            CameraManager cameras = getSystemService(CameraManager.class);
            String front = null;
            // Takes the first camera that reports LENS_FACING_FRONT; cameras that report no facing
            // value are skipped.
            for (String candidate : cameras.getCameraIdList()) {
                Integer direction = cameras.getCameraCharacteristics(candidate)
                        .get(CameraCharacteristics.LENS_FACING);
                if (direction != null &&
                        direction == CameraCharacteristics.LENS_FACING_FRONT) {
                    front = candidate;
                    break;
                }
            }
            if (front == null) {
                showCameraError();
                return;
            }
            // A null handler delivers camera callbacks on this thread's looper.
            cameras.openCamera(front, new CameraDeviceCallback(this), null);
        } catch (Exception e) {
            // Any exception while listing or opening cameras, such as a camera access error or a
            // missing permission, leads to the same error and finish.
            showCameraError();
        }
    }

    /**
     * Closes the session, then the device, then the preview surface. Each field is nulled, so a
     * second call does nothing and a later openFrontCamera passes its null check.
     */
    public void closeCamera() {
        if (captureSession != null) captureSession.close();
        captureSession = null;
        if (cameraDevice != null) cameraDevice.close();
        cameraDevice = null;
        if (previewSurface != null) previewSurface.release();
        previewSurface = null;
        // The button stays disabled until a new session delivers frames again.
        if (selectButton != null) selectButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The same check openFrontCamera makes; if it fails, the activity closes before any UI is
        // built.
        if (!MeetSession.get(this).hasInternetOrDirect()) {
            finish();
            return;
        }
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText(AuthUtil.localize(
                "Canlı selfie\nOnayladığınız tek kare profil fotoğrafınız olur.",
                "Live selfie\nThe single frame you approve becomes your profile photo."
        ));
        label.setTextSize(20);
        label.setPadding(24, 24, 24, 24);
        frame.addView(label);
        previewView = new TextureView(this);
        previewView.setSurfaceTextureListener(this);
        // A height of 0 with weight 1 makes the preview fill whatever space the label and buttons
        // leave.
        frame.addView(
                previewView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1
                )
        );
        selectButton = new Button(this);
        selectButton.setText(AuthUtil.localize("Bu kareyi seç", "Select this frame"));
        selectButton.setEnabled(false);
        // Listener variant 0 handles selecting the frame; variant 1 below handles cancel.
        selectButton.setOnClickListener(new SelfieClickListener(this, 0));
        frame.addView(selectButton);
        Button close = new Button(this);
        close.setText(AuthUtil.localize("Vazgeç", "Cancel"));
        close.setOnClickListener(new SelfieClickListener(this, 1));
        frame.addView(close);
        setContentView(frame);
    }

    @Override
    public void onPause() {
        // Cleared first, so openFrontCamera refuses to reopen the camera until the next onResume.
        resumed = false;
        closeCamera();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // When the surface already exists, for example on return from a pause,
        // onSurfaceTextureAvailable does not fire again, so the camera is opened here.
        if (previewView != null && previewView.isAvailable()) openFrontCamera();
    }

    public void onSurfaceTextureAvailable(SurfaceTexture ignored, int width, int height) {
        openFrontCamera();
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture ignored) {
        closeCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture ignored, int width, int height) {
    }

    public void onSurfaceTextureUpdated(SurfaceTexture ignored) {
        // Frames arriving while a session exists show that a live frame is available to select.
        if (captureSession != null) selectButton.setEnabled(true);
    }
}
