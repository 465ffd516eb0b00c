package cz.solvivel.mystay.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface showing the live picture of the camera. The camera is opened and released by the
 * activity; this view only starts the preview on its surface. A null camera leaves the surface
 * empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "CameraPreview";

	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera)
	{
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (mCamera == null || holder.getSurface() == null)
		{
			return;
		}
		// The preview must be stopped before the surface is set again.
		try
		{
			mCamera.stopPreview();
		}
		catch (Exception e)
		{
			Log.w(TAG, "stopPreview", e);
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	private void startPreview(SurfaceHolder holder)
	{
		if (mCamera == null)
		{
			return;
		}
		try
		{
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error starting camera preview", e);
		}
	}
}
