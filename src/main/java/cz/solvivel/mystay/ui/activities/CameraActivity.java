/*
 * Shows a live camera preview, takes a photo and composes it into a frame bitmap with the date and
 * a hotel URL, which the user can then save or share. onCreate reads the MenuPage extra for the
 * frame URL, the bar colour and the hotel URL, opens the camera through initCamera and sends every
 * click to onClick. A shot hands its JPEG bytes to BitmapWorkerTask, which decodes the photo,
 * rotates it by photoRotation, fits it into the frame's hole and keeps the result in
 * lastPhotoBitmap. storeLastBitmap saves that bitmap and records lastPhotoUri, which
 * shareLastBitmap reuses, and freeLastBitmap clears both.
 */
package cz.solvivel.mystay.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.camera.CameraPreview;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.BitmapUtils;
import cz.solvivel.mystay.utils.CameraStorage;
import cz.solvivel.mystay.utils.DateUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CameraActivity extends MyStayFragmentActivity
{
	private final static String TAG = "CameraActivity";

	/**
	 * Text drawn at the bottom left of the composed photo and shown in the url view. A MenuPage
	 * value takes precedence over the string resource.
	 */
	private String mHotelUrl;

	/**
	 * Loaded in onCreate for the on-screen overlay and loaded again by the worker for composing.
	 */
	private String frameUrl;

	private Camera camera;

	/**
	 * True while the photo bar is shown after a shot, false while the start bar is shown. It
	 * survives recreation through the saved instance state.
	 */
	private boolean inPhotoMode;

	private ProgressBar mProgress;
	private TextView mDatum;
	private TextView mHotelUrlTextView;
	private LinearLayout mButtonBarStart;
	private LinearLayout mButtonBarPhoto;
	private LinearLayout mShare;

	private Bitmap lastPhotoBitmap;
	/**
	 * Set only by a successful store. It is cleared whenever the bitmap is freed or a new shot
	 * starts, so sharing never reuses the URI of an older photo.
	 */
	private Uri lastPhotoUri;

	/**
	 * Degrees the decoded JPEG is turned before composing. initCamera derives it from the sensor
	 * orientation.
	 */
	private int photoRotation;
	/**
	 * Camera index passed to Camera.open. The switch button toggles it between 0 and 1.
	 */
	private int selectedCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int layoutID = getTemplateLayoutId(this, "activity_camera", R.layout.activity_camera);
		setContentView(layoutID);

		inPhotoMode = false;
		photoRotation = 0;
		selectedCamera = 0;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The request is made again after a refusal too: the screen shows no rationale.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					30);
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			MenuPage menuPage = extras.getParcelable("menu_page");
			if (menuPage != null)
			{
				AQuery aq = new AQuery(this);
				frameUrl = menuPage.getPhotoFrameUrl();

				String colorString = menuPage.getColorCode();
				if (!TextUtils.isEmpty(colorString))
				{
					try
					{
						int newColor = Color.parseColor(colorString);
						// A white colour is skipped, which leaves the layout's own bar background.
						if (newColor != Color.WHITE)
						{
							aq.id(R.id.buttonBar1).backgroundColor(newColor);
							aq.id(R.id.buttonBar2).backgroundColor(newColor);
						}
					}
					catch (IllegalArgumentException e)
					{
						Log.e(TAG, "Can't parse color " + colorString);
					}
				}

				if (!TextUtils.isEmpty(frameUrl))
				{
					Bitmap frame = WebUtils.getInstance().loadBitmap(frameUrl);
					if (frame != null) aq.id(R.id.photo_frame).image(frame);
				}
			}
			// Without any extras this step is skipped and mHotelUrl stays null. With extras but no
			// MenuPage, the string resource is used.
			setHotelUrl(menuPage != null ? menuPage.getHotelUrl() : null);
		}
		
 		// Runs after setContentView because it puts the preview view into the camera_preview
 		// container.
 		initCamera(selectedCamera);

		mProgress = (ProgressBar) findViewById(R.id.progress);
		mDatum = (TextView) findViewById(R.id.datum);
		mHotelUrlTextView = (TextView) findViewById(R.id.url);

		mButtonBarStart = (LinearLayout) findViewById(R.id.buttonBar2);
		mButtonBarPhoto = (LinearLayout) findViewById(R.id.buttonBar1);
		mShare = (LinearLayout) findViewById(R.id.btnShare);

		setOnClick(R.id.overlay, this);
		setOnClick(R.id.btnSave, this);
		setOnClick(mShare, this);
		setOnClick(R.id.btnAgain, this);
		setOnClick(R.id.btnCancel, this);
		setOnClick(R.id.btnTakePhoto, this);
		setOnClick(R.id.switchCamera, this);

		styleFont();
	}

	@Override
	public void onReceiveBroadcast(Intent intent)
	{
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode){
			// Code 30 is the camera request made in onCreate. Without camera access the screen
			// closes.
			case 30:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {

					finish();
				}
				break;
			// Code 1 retries storing the composed photo once the permission is granted.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					storeLastBitmap();

				} else {
					Toast.makeText(this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	private void setHotelUrl(String menuPageHotelUrl)
	{
		String hotelUrl = getResources().getString(R.string.camera_hotel_url);
		if (menuPageHotelUrl != null) hotelUrl = menuPageHotelUrl;
		this.mHotelUrl = hotelUrl;
	}

	/**
	 * Releases any open camera before opening the requested one, because a camera can be held by
	 * only one client at a time. It then replaces the preview view and sets the display
	 * orientation. The preview is rebuilt even when opening failed and camera is null.
	 */
	private void initCamera(int whichCamera)
	{
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
		}

		camera = getCameraInstance(whichCamera);
		CameraPreview mPreview = new CameraPreview(this, camera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.removeAllViews();
		preview.addView(mPreview);

		if (camera != null)
		{
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			int degrees = 0;
			switch (rotation)
			{
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			int result = 0;
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(whichCamera, info);
			// Front camera example: sensor orientation 270 with display rotation 0 gives a
			// photoRotation of 270 and a display orientation of 90. The (360 - result) step
			// compensates for the mirrored front preview.
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
			{
				result = (info.orientation + degrees) % 360;
				photoRotation = result;
				result = (360 - result) % 360;
			}
			else
			{
				// Back camera example: sensor orientation 90 with display rotation 0 gives 90.
				// With display rotation 90 it gives 0.
				result = (info.orientation - degrees + 360) % 360;
				photoRotation = result;
			}
			camera.setDisplayOrientation(result);
		}
	}
	
	/**
	 * A negative index is replaced by CAMERA_FACING_BACK, which is 0. If setting the parameters
	 * throws after the open succeeded, the opened camera is still returned with its default
	 * picture size.
	 */
	public static Camera getCameraInstance(int whichCamera)
	{
		Camera c = null;
		if (whichCamera < 0) whichCamera = CameraInfo.CAMERA_FACING_BACK;
		try
		{
			c = Camera.open(whichCamera);

			Camera.Parameters params = c.getParameters();
			List<Size> sizes = params.getSupportedPictureSizes();
			// Widths 1024, 1280 and 640 are accepted. Any other width leaves the default picture
			// size.
			Camera.Size sz = selectCameraResolution(sizes, new int[] { 1024, 1280, 640 });
			if (sz != null)
			{
				params.setPictureSize(sz.width, sz.height);
				c.setParameters(params);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return c; // returns null if camera is unavailable
	}

	public void showBar(boolean start)
	{
		if (start)
		{
			mButtonBarStart.setVisibility(View.VISIBLE);
			mButtonBarPhoto.setVisibility(View.GONE);
			inPhotoMode = false;
		}
		else
		{
			mButtonBarStart.setVisibility(View.GONE);
			mButtonBarPhoto.setVisibility(View.VISIBLE);
			inPhotoMode = true;
		}
	}

	/**
	 * Walks the camera's own list and returns the first size whose width matches any of the given
	 * widths, so the camera's list order wins over the array's order. For example, the list
	 * [1280x960, 1024x768] yields 1280x960 even though 1024 comes first in the array. Returns null
	 * when nothing matches.
	 */
	public static Size selectCameraResolution(List<Size> sizes, int[] width)
	{
		for (Size size : sizes)
		{
			for (int val : width)
			{
				if (size.width == val)
				{
					return size;
				}
			}
		}
		return null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (OSUtils.getBackFacingCamera() == -1)
		{
			// back facing camera not found
			if (Camera.getNumberOfCameras() > 0)
			{
			}
		}

		// The on-screen date uses photo_date_format and is refreshed on every resume.
		if (mDatum != null)
		{
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(
					getString(R.string.photo_date_format), Locale.getDefault());
			String tm = sdf.format(cal.getTime());
			mDatum.setText(tm);
		}
		if (mHotelUrlTextView != null && mHotelUrl != null)
		{
			mHotelUrlTextView.setText(mHotelUrl);
		}

		// inPhotoMode is restored before onResume runs, so a recreated screen shows the bar it had
		// before.
		if (!inPhotoMode)
		{
			showBar(true);
		}
		else
		{
			showBar(false);
		}

		// onStop releases the camera and nulls it, so a screen coming back reopens the selected
		// camera here.
		if (camera == null)
		{
			initCamera(selectedCamera);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the screen, including when the share chooser opens, drops the composed photo and
		// its URI.
		freeLastBitmap();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (camera != null)
		{
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("mode", inPhotoMode);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		inPhotoMode = savedInstanceState.getBoolean("mode");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo, menu);
		return true;
	}

	/**
	 * The camera delivers the JPEG bytes here. Each shot starts a new task, so composing runs off
	 * the UI thread.
	 */
	PictureCallback jpegCallback = new PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			BitmapWorkerTask mBitmapTask = new BitmapWorkerTask();
			mBitmapTask.execute(data);
		}
	};

	public class BitmapWorkerTask extends AsyncTask<byte[], Void, Boolean>
	{
		private byte[] data = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mProgress.setVisibility(View.VISIBLE);
		}

		/**
		 * Decodes the bytes sampled down toward 1 megapixel. The original is recycled only when
		 * rotate returned a new bitmap; otherwise the unrotated photo is used.
		 */
		public Bitmap openPhoto(byte[] data)
		{
			Bitmap ret = BitmapUtils.getSampledBitmap(data,
					BitmapUtils.CameraResolution.RES_1MPX, true);
			if (photoRotation != 0)
			{
				Bitmap bmp = BitmapUtils.rotate(ret, photoRotation);
				if (bmp != null)
				{
					ret.recycle();
					ret = bmp;
				}
			}
			return ret;
		}

		@Override
		protected Boolean doInBackground(byte[]... params)
		{
			if (params == null || params.length == 0)
			{
				return false;
			}

			data = params[0];

			Calendar cal = Calendar.getInstance();

			String dateString = DateUtils.defaultDateFormat(cal.getTimeInMillis(), CameraActivity.this);

			System.gc();
			Bitmap baseBmp = null;

			try
			{
				int frame_w = 0;
				int frame_h = 0;

				// The hole is 644 px wide and 836 px tall, in the frame bitmap's pixel
				// coordinates.
				Rect hole = new Rect(62, 120, 706, 956);// area of the frame the photo is drawn into
				int holeWidth = hole.width();
				int holeHeight = hole.height();

				Rect newRect = null;
				String hotelUrl = mHotelUrl;

				Bitmap frame = WebUtils.getInstance().loadBitmap(frameUrl);
				if (frame == null)
				{
					Log.w(TAG, "Can't load camera frame from url "+frameUrl+", loading default from resources");
					frame = BitmapFactory.decodeResource(CameraActivity.this.getApplicationContext().getResources(), R.drawable.mystay_frame);
				}

				if (frame != null)
				{
					frame_w = frame.getWidth();
					frame_h = frame.getHeight();
				}

				Bitmap photo = openPhoto(data);
				if (photo == null)
				{
					return false;
				}

				int photo_w = photo.getWidth();
				int photo_h = photo.getHeight();

				float photoRatio = photo_w / (float) photo_h;

				int leftOffset = 0;
				int topOffset = 0;

				// Landscape example: a 1024x768 photo scaled to the hole's height is 1114 px wide.
				// The 470 px of overflow is split evenly, giving the rect (-173, 120, 941, 956),
				// centred horizontally.
				if (photo_w >= photo_h)
				{
					float photo_w1 = photoRatio * holeHeight;
					float offset = photo_w1 - holeWidth;
					if (offset > 0)
					{
						leftOffset = hole.left - (int) (offset / 2);
						topOffset = hole.top;
					}
					newRect = new Rect(0, 0, (int) photo_w1, holeHeight);
					newRect.offset(leftOffset, topOffset);
				}
				else if (photo_w < photo_h)
				{
					float photo_h1 = holeWidth / photoRatio;
					float offset = photo_h1 - holeHeight;
					if (offset > 0)
					{
						leftOffset = hole.left;
						topOffset = hole.top - (int) (offset / 2);
					}
					newRect = new Rect(0, 0, holeWidth, (int) photo_h1);
					newRect.offset(leftOffset, topOffset);
				}

				TextPaint tp = new TextPaint();
				tp.setTextAlign(Paint.Align.CENTER);
				tp.setColor(Color.parseColor("#ffffff"));
				tp.setTextScaleX(1.f);
				tp.setTextSize(15); // px
				tp.setAntiAlias(true);

				// The output has the frame's size, so the hole and text coordinates only line up
				// with frames of the default layout.
				baseBmp = Bitmap.createBitmap(frame_w, frame_h, Bitmap.Config.ARGB_8888);
				Canvas canvasView = new Canvas(baseBmp);

				// The photo is drawn first so the frame, painted over it, covers the overflow
				// around the hole wherever the frame is opaque.
				canvasView.drawBitmap(photo, null, newRect, null);
				canvasView.drawBitmap(frame, 0, 0, null);
				// The text is centre-aligned, so these coordinates are the midpoints of the date
				// on the right and the URL on the left, both 15 px and white.
				canvasView.drawText(dateString, 685, 986, tp);
				canvasView.drawText(hotelUrl, 90, 986, tp);

				photo.recycle(); // free some memory

				Log.i(TAG, "Image created");
			}
			catch (Exception e)
			{
				Log.e(TAG, "BitmapWorkerTask doInBackgroud()", e);
			}

			// Even after a caught failure, the previous bitmap is freed and replaced by baseBmp,
			// which may then be null.
			CameraActivity.this.freeLastBitmap();
			lastPhotoBitmap = baseBmp;
			
			System.gc();

			// The status is true whenever the bytes were present, and onPostExecute only hides the
			// progress bar.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status)
		{
			if (mProgress != null)
			{
				mProgress.setVisibility(View.GONE);
			}
		}
	}

	public void freeLastBitmap()
	{
		try
		{
			if (lastPhotoBitmap != null)
			{
				lastPhotoBitmap.recycle();
				lastPhotoBitmap = null;
			}
			lastPhotoUri = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the bitmap first when it has no URI yet, so sharing a photo that was already saved
	 * reuses its URI rather than writing it again. Returns true only when the chooser was started.
	 */
	public boolean shareLastBitmap()
	{
		boolean result = false;
		try
		{
			if (lastPhotoBitmap != null)
			{
				if (lastPhotoUri == null)
				{
					storeLastBitmap();
				}
				if (lastPhotoUri != null)
				{
					Uri uri = lastPhotoUri;
					if (uri != null)
					{
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("image/jpeg");
						share.putExtra(Intent.EXTRA_STREAM, uri);
						// Checks that some activity can handle a JPEG send before showing the
						// chooser.
						if (isIntentAvailable(this, share))
						{
							// Request code 2005 is matched in onActivityResult to confirm the
							// share.
							startActivityForResult(Intent.createChooser(share, "Share image"), 2005);
							result = true;
						}
						else
						{
							Toast.makeText(this, R.string.photo_shared, Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.photo_shared, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentAvailable(Context ctx, Intent intent)
	{
		final PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Returns true only when the storage hands back a URI, which also becomes lastPhotoUri. Any
	 * exception results in false.
	 */
	public boolean storeLastBitmap()
	{
		boolean result = false;
		try
		{
			CameraStorage.verifyStoragePermissions(this);

			CameraStorage cs = CameraStorage.getStorage();
			if (cs != null && lastPhotoBitmap != null)
			{
				Uri uri = cs.saveBitmap(this, lastPhotoBitmap);
				if (uri != null)
				{
					lastPhotoUri = uri;
					result = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	@Override
	public void onClick(View v)
	{
		final int viewId = v.getId();

		if (viewId == R.id.switchCamera)
		{
			// Toggles between camera 0 and camera 1 and goes back to the start bar.
			if (selectedCamera == 0) selectedCamera = 1; else selectedCamera = 0;
			initCamera(selectedCamera);
			showBar(true);
		}
		else if (viewId == R.id.btnSave)
		{
			// The saved toast appears only when storing succeeded.
			if (camera != null && storeLastBitmap())
			{
				Toast.makeText(this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
			}
		}
		else if (viewId == R.id.btnShare)
		{
			shareLastBitmap();
		}
		else if (viewId == R.id.btnAgain)
		{
			// takePicture stops the preview, so shooting again restarts it here.
			if (camera != null)
			{
				camera.startPreview();
				showBar(true);
			}
		}
		else if (viewId == R.id.btnCancel)
		{
			freeLastBitmap();
			finish();
		}
		else if (viewId == R.id.btnTakePhoto)
		{
			if (camera != null)
			{
				freeLastBitmap();
				lastPhotoUri = null;
				// The shot is asynchronous: the bar switches to photo mode at once, while the
				// composed bitmap arrives later from the worker.
				camera.takePicture(null, null, jpegCallback);
				mShare.setEnabled(true);
				showBar(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For a share, the confirmation appears only when the chooser reports RESULT_OK.
		if (requestCode == 2005)
		{
			String msg = getString(R.string.photo_shared_ok);
			if (resultCode == RESULT_OK)
			{
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == 1005)
		{
			// Code 1005 shows the "not taken" message for every result other than RESULT_OK.
			if (resultCode == RESULT_CANCELED)
			{
				Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
			}
			else if (resultCode == RESULT_OK)
			{
				// SUCCESS
			}
			else
			{
				Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
