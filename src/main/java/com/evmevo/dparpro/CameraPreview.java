package com.evmevo.dparpro;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The Class CameraPreview. Shows the live camera picture and takes the pictures for the snapshots.
 */
public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/** The camera, open while the surface exists and the camera can be had. */
	private Camera camera;

	/** The delay in milliseconds between a capture request and the picture. */
	private int capture_delay;

	/**
	 * Instantiates a new camera preview from the layout.
	 *
	 * @param context the context
	 * @param attrs the attributes from the layout
	 */
	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Sets the capture delay time.
	 *
	 * @param millis Delay in milliseconds
	 */
	public void setCaptureDelay(int millis) {
		capture_delay = millis;
	}

	/**
	 * Takes a picture after the capture delay and hands it to the requester as a bitmap.
	 *
	 * @param requester the object which obtains the snapshot
	 */
	public void takePicture(final SnapshotRequester requester) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (camera == null)
					return;
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera taking_camera) {
						// Taking a picture stops the preview, so it is resumed here.
						taking_camera.startPreview();
						requester.obtainSnapshot(BitmapFactory.decodeByteArray(data, 0, data.length));
					}
				});
			}
		}, capture_delay);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Fails without the camera permission, or when another app holds the camera.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CameraPreview", e.toString());
		} catch (RuntimeException e) {
			Log.e("CameraPreview", e.toString());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null)
			camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
