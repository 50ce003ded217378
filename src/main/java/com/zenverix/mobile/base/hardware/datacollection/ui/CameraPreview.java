/*
 * Runs a camera's preview on a SurfaceView. The constructor registers the view as its own surface
 * callback; surfaceCreated binds the camera to the surface and starts the preview, and
 * surfaceChanged stops it and restarts it the same way. The camera is shared with its owner, which
 * must open, stop and release it, because this view never releases it.
 */
package com.zenverix.mobile.base.hardware.datacollection.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.IOException;

/**
 * Shows the camera's preview and starts it once the surface exists. The owner opens, configures
 * and releases the camera; this view only starts and stops the preview on its surface.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final ILog _logger = LogManager.getLogger("CameraPreview");

    private final Camera _camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        _camera = camera;

        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A holder without a surface cannot take the preview, so nothing is restarted.
        if (holder.getSurface() == null)
            return;

        // The preview is restarted so it follows the new surface size.
        try {
            _camera.stopPreview();
        } catch (RuntimeException e) {
            // The preview was not running.
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The owner stops the preview and releases the camera.
    }

    /**
     * Errors are logged and never rethrown, so a failed start never breaks the surface callbacks.
     * It only leaves the preview stopped.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            _camera.setPreviewDisplay(holder);
            _camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A camera already released by the owner also ends up here.
            _logger.error("Unable to start the camera preview", e);
        }
    }
}
