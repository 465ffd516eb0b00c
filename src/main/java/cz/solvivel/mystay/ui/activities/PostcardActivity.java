/*
 * Shows one postcard image from the menu page's content, lets the guest edit its text, and turns
 * both into a saved or shared picture. updateUI reads the first content item under the menu page
 * and picks one gallery entry by index, and PostcardSelectActivity can change that index. Save and
 * Share start a BitmapWorkerTask, which downloads the full image, draws it into the postcard frame
 * with the text, and writes a JPEG to the Download folder. The task hands its bitmap over through
 * lastPhotoBitmap and lastPhotoUri, which storeLastBitmap and shareLastBitmap then use.
 * PohledniceState holds the index, URLs and text, and is kept across activity recreation.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataPostcard;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.net.OkHttpDownload;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.BitmapUtils;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One click listener serves every button and the top image; onClick tells them apart by view id.
 */
public class PostcardActivity extends MyStayFragmentActivity implements MediaScannerConnection.MediaScannerConnectionClient, View.OnClickListener {

    /**
     * At most one task is tracked; each Save or Share cancels the previous one, and onPause
     * cancels it as well.
     */
    private BitmapWorkerTask mBitmapTask;
    /**
     * Holds a name of the form "/IMG_<timestamp>.jpg" with no folder; onMediaScannerConnected
     * passes it to the scanner.
     */
    private String lastPhotoFileName;
    private MediaScannerConnection mMediaConn;
    /**
     * MediaStore URI of lastPhotoBitmap; null means the current postcard has not been inserted
     * yet, so sharing inserts it first.
     */
    private Uri lastPhotoUri;
    /**
     * Latest composed postcard, owned by the activity; freeLastBitmap recycles it before the task
     * puts a new one here.
     */
    private Bitmap lastPhotoBitmap;
    private MenuPage mMenuPage;
    private Content mContentItem;
    private PohledniceState mStav;
    private TextView mTextTitle;
    private AQuery mAq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the template-specific layout named "activity_postcard" if one exists, otherwise the
        // built-in layout.
        int layoutID = getTemplateLayoutId(this, "activity_postcard", R.layout.activity_postcard);
        setContentView(layoutID);

        // The constructor sets the index to -1, but the branch below always replaces or resets
        // that value.
        mStav = new PohledniceState();
        
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("menu_page")) {
                mMenuPage =  intent.getExtras().getParcelable("menu_page");
            }
            if (intent.getExtras().containsKey("content")) {
                mContentItem = intent.getExtras().getParcelable("content");
            }

        }

        // restore the save state
        if (savedInstanceState != null && savedInstanceState.containsKey("state")) {
        	mStav = savedInstanceState.getParcelable("state");
        } else {
        	// A fresh start shows the first gallery entry, and its text is left null so that
        	// updateUI can fill in the annotation.
        	mStav.mGalleryItemIdx = 0;
        	mStav.mImageUrl = null;
        	mStav.mThumbUrl = null;
        	mStav.mText = null;
        }
        
        mAq = new AQuery(this);

        mTextTitle =(TextView) findViewById(R.id.textTitle);
        if (mTextTitle != null) {
        	mTextTitle.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets()));
        }

        // Every button routes to onClick below.
        mAq.id(R.id.btnSave).clicked(this);
        mAq.id(R.id.btnChangeImage).clicked(this);
        mAq.id(R.id.btnChangeText).clicked(this);
        mAq.id(R.id.btnShare).clicked(this);
        mAq.id(R.id.iconLeft).clicked(this);
		setOnClick(R.id.znak, this);
		setOnClick(R.id.iconLeft, this);
        
        styleFont();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the current data, for instance when turning the screen
        outState.putParcelable("state", mStav);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Only warns the user; loading still goes on and may fail quietly.
        if (!OSUtils.isOnline(this)) {
        	String msg = getResources().getString(R.string.img_offline);
        	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        
        // The screen is filled only when a menu page came in the intent; a "content" extra alone
        // leaves it empty.
        if (mMenuPage != null) {
            setBgDrawable(R.drawable.bg1);
            int color =  getResources().getColor(R.color.mystay_bg_filter);
            getBgImageView().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            updateUI();
        }
    }
    

    @Override
    protected void onPause() {
        super.onPause();

        // Stops a running compose so that it does not go on after the activity leaves the
        // foreground.
        if (mBitmapTask != null) {
        	mBitmapTask.cancel(true);
        }
    }
    
    @Override
    public void onReceiveBroadcast(Intent intent) {
        // Other parts of the app send this flag after a data refresh, and the screen is then
        // rebuilt from the database.
        boolean updated = intent.getBooleanExtra(
                "cz.solvivel.mystay.updated", false);
        if (updated) {
            updateUI();
        }
    }

    @Override
    public ImageView getBgImageView() {
        return (ImageView) findViewById(R.id.bg);
    }

    /*
     * Update UI with data from database
     * data should exist in database, otherwise screen is empty
     */
    public void updateUI() {
        if (mMenuPage != null) {
            // The first content item under the page's id_link is the postcard, and its extra data
            // is the list of gallery entries.
            List<Content> list = DatabaseManager.getHelper().loadContentListByParent(mMenuPage.id_link.intValue());
            if (list != null && list.size() > 0) {
            	mContentItem = list.get(0);
            	
            	List<ExtraData> edList = mContentItem.getExtraData();
            	if (edList != null && edList.size() > 0) {
            		
            		// Clamps an index left over from an earlier list, for example index 5 with 3
            		// entries becomes 0.
            		if (mStav.mGalleryItemIdx >= edList.size()) {
            			mStav.mGalleryItemIdx = 0;
            		}
            		
            		// The cast needs every extra data entry of this content to be an
            		// ExtraDataPostcard.
            		ExtraDataPostcard mPostcard = (ExtraDataPostcard) edList.get(mStav.mGalleryItemIdx);
            		if (mPostcard != null) {
            			// Only the thumbnail is shown on screen; the full image URL is kept for
            			// composing and is what enables Save and Share.
            			mStav.mThumbUrl = mPostcard.image_thumb;
            			mStav.mImageUrl = mPostcard.image;
            			
                        ImageView vv = (ImageView) findViewById(R.id.imgTop);
                    	View progress = findViewById(R.id.progressContent);
                        if (vv != null) {
                        	WebUtils.getInstance().loadImg(vv, progress, mStav.mThumbUrl, null);
                            
                           
                            // Tapping the image opens the picker, the same as btnChangeImage.
                            vv.setOnClickListener(this);
                        }
            		}
            	}
            	
            	
            	
	            // The annotation fills the text only while there is none yet (so the guest's own
	            // text stays); an empty annotation leaves the EditText and mStav.mText untouched.
	            if (!TextUtils.isEmpty(mContentItem.annotation_text) && mStav.mText == null) {
	                mAq.id(R.id.postcardText).getEditText().setText(mContentItem.annotation_text);
	                mStav.mText = mContentItem.annotation_text;
	            } 
	            
	            // set header's title
	            if (mTextTitle != null && !TextUtils.isEmpty(mContentItem.title)) {
	                mTextTitle.setText(mContentItem.title);
	                mTextTitle.setVisibility(View.VISIBLE);
	            } else if (mTextTitle != null && !TextUtils.isEmpty(mMenuPage.title)){
	                mTextTitle.setText(mMenuPage.title);
	                mTextTitle.setVisibility(View.VISIBLE);
	            }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
    	int i = v.getId();
    	// Looked up on every click, since Save and Change Text both need it.
    	EditText et = (EditText)findViewById(R.id.postcardText);
    	if (i == R.id.imgTop || i == R.id.btnChangeImage) {
			Intent intent = new Intent(PostcardActivity.this, PostcardSelectActivity.class);
			intent.putExtra("menu_page", mMenuPage);
			// Request code 3000 is what onActivityResult matches to read the chosen index.
			startActivityForResult(intent, 3000);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    	} else 
    	if (i == R.id.btnChangeText) {
    		if (et != null) {
    			// The field is made editable only on request, then focused so the soft keyboard
    			// can attach to it.
    			et.setFocusableInTouchMode(true);
    			et.requestFocus();
    			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    			inputMethodManager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    		}
    	} else
    	if (i == R.id.btnSave) {
    	    if (mBitmapTask!=null) {
    	    	mBitmapTask.cancel(true);
    	    }

    	    // An image URL exists only after updateUI found a gallery entry, so before that Save
    	    // does nothing.
    	    if (!TextUtils.isEmpty(mStav.mImageUrl)) {
	    	    mBitmapTask = new BitmapWorkerTask();
	    	    mStav.mOp = PohledniceState.Op.Save;
	    	    // Save takes the text as currently typed; Share below uses mStav.mText as it
	    	    // stands, from the last Save or the annotation.
	    	    mStav.mText = et.getText().toString();
	            mBitmapTask.execute(mStav);
    	    }
    	} else
    	if (i == R.id.btnShare) {
    	    if (mBitmapTask!=null) {
    	    	mBitmapTask.cancel(true);
    	    }

    	    if (!TextUtils.isEmpty(mStav.mImageUrl)) {
	    	    mBitmapTask = new BitmapWorkerTask();
	    	    mStav.mOp = PohledniceState.Op.Share;
	            mBitmapTask.execute(mStav);
    	    }
    	} else if (i == R.id.znak || i == R.id.iconLeft) {
			// The FINISH flag tells the caller to close as well, which unwinds the whole activity
			// chain.
			Intent resultData = new Intent();
			resultData.putExtra("FINISH", true);
			setResult(RESULT_OK, resultData);

    		finish();
    	}
    }
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The picker returns the tapped index as "selected", and updateUI clamps it if it is out
		// of range.
		if (requestCode == 3000 && data != null && data.getExtras().containsKey("selected")) {
			mStav.mGalleryItemIdx = data.getExtras().getInt("selected");
			updateUI();
		} else if (data != null) {
			// Any other child that returns FINISH closes this activity too and passes the flag on
			// to its own caller.
			boolean fin = data.getBooleanExtra("FINISH", false);
			if (fin) {
				Intent resultData = new Intent();
				resultData.putExtra("FINISH", true);
				setResult(RESULT_OK, resultData);

	    		finish();
			}
		}
	}
	
    /**
     * Any exception from recycling is swallowed.
     */
    public void freeLastBitmap() {
        try
        {
            if (lastPhotoBitmap != null)
            {
                lastPhotoBitmap.recycle();
                lastPhotoBitmap = null;
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Converts a text size in sp to whole pixels using the display's scaled density; for example,
     * 20 sp at a scaled density of 2.0 gives 40 px.
     */
    public static int spToPx(Resources res, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }
    
    @Override
    public void onMediaScannerConnected() {
        try {
            if (!TextUtils.isEmpty(lastPhotoFileName)) {
                // Asks the scanner to index the last written file with a generic image MIME type.
                mMediaConn.scanFile(lastPhotoFileName, "image/*");
            }
        }
        catch (Exception ex) {
            Log.e("PostcardActivity","onMediaScannerConnected",ex);
        }
    }
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The connection is dropped after the first completed scan and the field is cleared for
        // the next one.
        mMediaConn.disconnect();
        mMediaConn = null;
    }

    /**
     * Inserts the postcard into MediaStore first if it has no URI yet, then offers it through the
     * system chooser with request code 5000. Returns true only once the chooser was started.
     */
    public boolean shareLastBitmap() {
    	boolean success = false;
        try {
            if (lastPhotoBitmap != null)
            {
                if (lastPhotoUri == null) {
                	storeLastBitmap();
                }

                if (lastPhotoUri != null) {
                    if (lastPhotoUri != null) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("image/jpeg");
                        i.putExtra(Intent.EXTRA_STREAM, lastPhotoUri);
                        startActivityForResult(Intent.createChooser(i, "Share image"), 5000);
                        success = true;
                    } else {
                    	Toast.makeText(this, R.string.photo_shared, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception ex) {
        }
        
        return success;
    }
 
    /**
     * Inserts lastPhotoBitmap into the device's image collection, titled with the hotel string and
     * described as "Photo". The returned string becomes lastPhotoUri. Any exception makes the
     * method return false.
     */
    public boolean storeLastBitmap() {
        boolean success = false;
        try {
        	String hotelName = getResources().getString(R.string.hotel);

            if (lastPhotoBitmap != null)
            {
                String result = MediaStore.Images.Media.insertImage(getContentResolver(), lastPhotoBitmap, hotelName, "Photo");
                lastPhotoUri = Uri.parse(result);
                success = true;
            }
        } catch (Exception ex) { }
        return success;
    }
	
	
	/**
	 * The state that must survive recreation; writeToParcel and loadFromParcel must keep the same
	 * field order: thumb, image, text, index.
	 */
	public static class PohledniceState implements Parcelable {
		
	    public static final Parcelable.Creator<PohledniceState> CREATOR = new Parcelable.Creator<PohledniceState>() {
	        @Override
	        public PohledniceState createFromParcel(Parcel in) {
	            return new PohledniceState(in);
	        }

	        @Override
	        public PohledniceState[] newArray(int size) {
	            return new PohledniceState[size];
	        }
	    };

		/**
		 * Chooses what onPostExecute does with the composed bitmap.
		 */
		public enum Op {
			Save,
			Share,
			None
		};

		public String mThumbUrl;
		public String mImageUrl;
		public String mText;
		public int mGalleryItemIdx;
		public Op mOp;

		public PohledniceState() {
			// -1 marks that no gallery entry has been chosen yet.
			mGalleryItemIdx = -1;
			mOp = Op.None;
		}
	    public PohledniceState(Parcel in) {
	        loadFromParcel(in);
	    }

	    public void loadFromParcel(Parcel par) {
	        mThumbUrl = par.readString();
	        mImageUrl = par.readString();
	        mText = par.readString();
	        mGalleryItemIdx = par.readInt();
	    }		

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        dest.writeString(mThumbUrl);
	        dest.writeString(mImageUrl);
	        dest.writeString(mText);
	        dest.writeInt(mGalleryItemIdx);
	    }

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	}
			
	/**
	 * An inner class, so it can read the activity's resources and write its lastPhoto fields
	 * directly from the background thread.
	 */
	public class BitmapWorkerTask extends AsyncTask<PohledniceState, Void, Boolean> {

	    private Bitmap photo = null;
        private Bitmap base = null;
        private ByteArrayOutputStream dataStream = null;
    	/**
    	 * All positions are fractions of the frame bitmap's width and height, so the layout scales
    	 * with whatever size the frame decodes to.
    	 */
    	private final float text_x_from = 0.0f;
    	private final float text_y_from = 0.830677f;
    	private final float text_x_to = 1.0f;
    	private final float text_y_to = 0.97000f;
    	private final float image_x_from = 0.11425f;
    	private final float image_x_to = 0.88672f;
    	private final float image_y_from = 0.12109f;
    	private final float image_y_to = 0.85677f;
    	/**
    	 * Given in sp and converted with spToPx, so the text on the postcard follows the device's
    	 * font scale.
    	 */
    	private final float text_size = 20.0f;
    	private PohledniceState mState;

	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	
	    	// Runs on the UI thread before the work starts; onPostExecute hides it again.
	    	mAq.id(R.id.progressContent).visibility(View.VISIBLE);
	    }
	    
	    @Override
	    protected Boolean doInBackground(PohledniceState... params) {
	
	    	if (params == null || params.length == 0) return false;
            
	        // Keeps the state so onPostExecute can read its Op later.
	        mState = params[0];
	        
            System.gc();
            
            Bitmap ramecek = null;
            int ramecek_w;
            int ramecek_h;
            
            try {
                OkHttpDownload web = OkHttpDownload.getInstance();
            	
            	// If the full image cannot be fetched, the thumbnail is used instead. If both
            	// fail, or the data is no picture, the task returns false.
            	byte[] data = web.getBinary(mState.mImageUrl);
            	
            	if (data == null) {
            		data = web.getBinary(mState.mThumbUrl);
            		
            		if (data == null) {
                        return false;
            		}
            	}
                
                // Decodes the download at about 1 megapixel; null means the bytes are not a
                // decodable image.
                photo = BitmapUtils.getSampledBitmap(data, BitmapUtils.CameraResolution.RES_1MPX, true);
                if (photo == null) {
                    return false;
                }
     
                // The frame drawable sets the size of the finished postcard.
                ramecek = BitmapUtils.getSampledBitmap(R.drawable.mystay_postcard, getResources(), false);
                ramecek_w = ramecek.getWidth();
                ramecek_h = ramecek.getHeight();
            } catch (Throwable t) {
                Log.w("PostcardActivity","onPictureTaken: "+t.getMessage());
                if (ramecek != null) {
                	ramecek.recycle();
                }
                
                if (photo!=null) {
                    photo.recycle();
                    photo = null;
                }
                return false;
            }
            
            // Cancellation is checked only here, after the downloads, so a cancel during drawing
            // or writing does not stop the work.
            if (isCancelled()) {
            	// do not continue with results, 
            	// user wants something else
            	ramecek.recycle();
                if (photo!=null) {
            		photo.recycle();
            		photo = null;
            	}
            } else {
	            System.gc();
	
	            if (photo != null)
	            {
		            // With a 1000×1000 frame the photo goes into the rectangle
		            // (114,121)-(886,856), and the text band runs across the full width from y
		            // 830.677 to y 970.
		            final float img_x_from = (ramecek_w * image_x_from);
		            final float img_y_from = (ramecek_h * image_y_from);
		            final float img_x_to = (ramecek_w * image_x_to);
		            final float img_y_to = (ramecek_h * image_y_to);
		
		            final float txt_x_from = (ramecek_w * text_x_from);
		            final float txt_y_from = (ramecek_h * text_y_from);
		            final float txt_x_to = (ramecek_w * text_x_to);
		            final float txt_y_to = (ramecek_h * text_y_to);
		
		            Rect rectDestRamecek = new Rect(0,0, ramecek_w, ramecek_h);
		            Rect rectDestPhoto = new Rect((int)img_x_from, (int)img_y_from, (int)img_x_to, (int)img_y_to);
		
		            // A blank bitmap with the frame's size and pixel config, which the canvas
		            // draws into.
		            base = Bitmap.createBitmap(ramecek_w, ramecek_h, ramecek.getConfig());

		            // StaticLayout cannot take null text
		            String text = mState.mText;
		            if (text == null) {
			            text = "";
		            }

		            TextPaint tp = new TextPaint(); 
		            tp.setTextAlign(Paint.Align.CENTER);
		            tp.setColor(getResources().getColor(R.color.mystay_postcard_text));
		            tp.setTextScaleX(1f);
		            tp.setTextSize(spToPx(getResources(), text_size));
		
		            tp.setTypeface(Typeface.DEFAULT_BOLD);
		            tp.setAntiAlias(true);
		                
		            Canvas canvasView = new Canvas(base);
		            // The photo is drawn first and the frame over it, so the frame covers the
		            // photo wherever the frame is opaque.
		            canvasView.drawBitmap(photo, null, rectDestPhoto, null);
		            canvasView.drawBitmap(ramecek, null, rectDestRamecek, null);
		                
		            // The horizontal middle of the text band, 500 in the 1000-wide example; the
		            // canvas origin moves there before the layout is drawn.
		            float offX = txt_x_from + (txt_x_to - txt_x_from) / 2.0f;
		            int xSz = (int) (txt_x_to - txt_x_from);
		            float offY = 0;
		                		
		            canvasView.save();
		                		
		            // Wraps the text to the band width minus 4 px, 996 px in the example.
		            StaticLayout sl = new StaticLayout(text, tp, xSz - 4, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		            // A single line is placed at the band's midpoint (900.34 in the example);
		            // several lines start a quarter of the way down (865.51), so more of them fit.
		            if (sl.getLineCount() == 1) {
		            	offY = txt_y_from + (txt_y_to - txt_y_from) / 2.0f;
		            } else {
		                offY = txt_y_from + (txt_y_to - txt_y_from) / 4.0f;
		            }
		                		
		            canvasView.translate(offX, offY);
		            sl.draw(canvasView);
		                
		            canvasView.restore();
	            }
	                
                // Replaces the previous postcard, and clearing the URI makes the next Save or
                // Share insert this new one.
                freeLastBitmap();
                lastPhotoBitmap = base;
                lastPhotoUri = null;
                
                ramecek.recycle();

                if (photo!=null) {
            		photo.recycle();
            		photo = null;
            	}
	             
                // Compresses at JPEG quality 80 into memory, then writes the bytes to
                // Download/IMG_<yyyyMMdd_HHmmss>.jpg on external storage.
                dataStream = new ByteArrayOutputStream();
                base.compress(Bitmap.CompressFormat.JPEG, 80, dataStream);
                if (dataStream != null)
                {
	                try
	                {
	                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	                    String path = Environment.getExternalStorageDirectory() + File.separator + "Download" + File.separator + "IMG_" + timeStamp + ".jpg";
	                    
	                    // Recorded before the write, so the name is set even if the write below
	                    // fails.
	                    lastPhotoFileName = File.separator + "IMG_" + timeStamp + ".jpg";

	                    FileOutputStream outStream = new FileOutputStream(path);
	                    dataStream.writeTo(outStream);
	                    outStream.close();
	                    dataStream.close();
	                }
	                catch (Exception ex) {
	                    Log.e("PostcardActivity","PictureCallback",ex);
	                    // A failed write returns false, yet lastPhotoBitmap already holds the new
	                    // postcard, so the Save or Share step still runs.
	                    return false;
	                }
                }
         
                System.gc();

                return true;
            }
	    	
	    	// Reached only when the task was cancelled after decoding.
	    	return false;
	    }
	
	    @Override
	    protected void onPostExecute(Boolean stav) {
	    	
	    	// Any false result shows the generic postcard error, including a failure that happens
	    	// after the bitmap was composed.
	    	if (false == stav) {
	    		String err = getString(R.string.postcard_error);
				Toast.makeText(PostcardActivity.this, err, Toast.LENGTH_SHORT).show();
	    	}
	    	
	    	mAq.id(R.id.progressContent).visibility(View.GONE);
	    	
            // The switch runs even when the task returned false, but only once this task composed
            // a postcard (base): without one, lastPhotoBitmap still holds an earlier postcard.
            switch (base != null ? mState.mOp : PohledniceState.Op.None) {
    			case Save:
    		        // The saved message appears only if the MediaStore insert succeeded and the
    		        // string is not empty.
    		        if (storeLastBitmap()) {
    		            String msg = getString(R.string.postcard_saved);
    		            if (!TextUtils.isEmpty(msg)) {
    		                Toast.makeText(PostcardActivity.this, msg, Toast.LENGTH_SHORT).show();
    		            }
    		        } 
    		        
    				break;
    			case Share:
    				// The result is not used; a failed share shows nothing beyond the error toast
    				// above.
    				shareLastBitmap();
    				
    				break;
    			default:
    				break;
    		}
        
    	}
	
	}

}
