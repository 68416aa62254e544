/*
 * Ties the camera source to the preview surface: the preview starts when the surface is created
 * and stops when it is destroyed. A start failure is only printed, and size changes are ignored.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.SurfaceHolder;

import java.io.IOException;

class CameraSurfaceCallback implements SurfaceHolder.Callback {
    final QRCodeScanActivity activity;

    CameraSurfaceCallback(QRCodeScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            activity.cameraSource.start(activity.cameraPreview.getHolder());
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        activity.cameraSource.stop();
    }
}
