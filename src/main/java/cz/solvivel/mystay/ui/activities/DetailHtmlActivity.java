/*
 * Shows one content entry as an HTML page inside a StickyWebView, with an optional top image, a
 * map link, an audio link and downloads of linked files. onCreate reads the entry from the intent
 * extras and wires the views. The first onResume then builds the page once from a container
 * template, server CSS and the content, guarded by mInitialized. Links tapped in the page come
 * back through RedirectWeb and the WebOpen callbacks. PDF and image links are queued with
 * DownloadManager, and the onEvent receiver, registered only between onResume and onPause, opens
 * the finished file.
 */
package cz.solvivel.mystay.ui.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.audio.AudioPlayerHelper;
import cz.solvivel.mystay.interfaces.OnClickImage;
import cz.solvivel.mystay.interfaces.WebRedirectCall;
import cz.solvivel.mystay.interfaces.WebRedirection;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.DownloadStatus;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.activities.map.MapDetailActivityEx;
import cz.solvivel.mystay.ui.view.StickyWebView;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class DetailHtmlActivity extends MyStayFragmentActivity implements MediaPlayer.OnCompletionListener, 
  MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener, OnClickImage, WebRedirectCall, WebRedirection {
	//vars
    public String mContent;
    public String mAnnotation;
    public String mTitle;	
    public String mImageUrl;
    public String mThumbUrl;
    public String mAudioUrl;
    private boolean mUseConfig;
    public String mLat;
    public String mLon;
	public String mInfo;
	public int mId;
	public int mParentId;
    /**
     * Selects the contact container template instead of the default one when the page is built.
     */
    private boolean mUseContact;
	
	private StickyWebView mFrame;
	/**
	 * Set to true after the first page build so that later resumes do not reload the WebView or
	 * reset its scroll.
	 */
	public boolean mInitialized;
	private RelativeLayout mWebContent;
	
	private AudioPlayerHelper mAudio;
	private MediaPlayer mPlayer;
	
	private SeekBar mSeekAudio;
	/**
	 * True while the user drags the seek bar, so code that moves the bar can tell a drag is in
	 * progress.
	 */
	private AtomicBoolean mStopControlSeek;	
	/**
	 * Holds -1 when the user has not moved the bar during the current drag, so releasing without a
	 * move does not seek.
	 */
	private int mLastSeekPos;
	private ProgressBar mProgress;
	
	private DownloadManager mgr=null;
	/**
	 * Holds the id returned by enqueue and stays -1 until the first download; queryStatus reports
	 * only this id, so only the most recent download is checked.
	 */
	private long lastDownload=-1L;
	
	/**
	 * Empty hook, called once in onResume before the page is built; a subclass can override it to
	 * prepare its fields first.
	 */
	public void updatePage() {}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		
		// Resolves the layout by template name, with activity_detail_html passed as the default.
		int layoutID = getTemplateLayoutId(this, "activity_detail_html", R.layout.activity_detail_html);
		setContentView(layoutID);
		
		mgr=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
			
		//getting all vars for populating
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras every field keeps its Java default, so mId and mParentId are 0 rather
		// than the -1 used when extras exist.
		if (extras != null) {
			mContent = extras.getString("content");
			mTitle = extras.getString("title");
			mImageUrl = extras.getString("image");
			mThumbUrl = extras.getString("thumb");
			mAudioUrl = extras.getString("audio");
            mUseConfig = extras.getBoolean("config", false);
			mLat = extras.getString("lat");
			mLon = extras.getString("lon");
			mInfo = extras.getString("info", null);
            mAnnotation = extras.getString("anotation", null);
            mId = extras.getInt("id", -1);
            mParentId = extras.getInt("parent_id", -1);
            mUseContact = extras.getBoolean("use_contact");
		}		
		
		mInitialized = false;
        mAudio = new AudioPlayerHelper(this);
        mPlayer = new MediaPlayer();
        mStopControlSeek = new AtomicBoolean(false);
		
		mFrame = (StickyWebView)findViewById(R.id.frame);
		mWebContent = (RelativeLayout)findViewById(R.id.webContent);
		mProgress = (ProgressBar)findViewById(R.id.progress);

        mSeekAudio = (SeekBar) findViewById(R.id.seekAudio);
        // The seek bar is optional in the template layout, so the listener is attached only when
        // the view exists.
        if (mSeekAudio != null) {
            mSeekAudio.setOnSeekBarChangeListener(this);
        }
		
		//Set up
        setOnClick(R.id.znak, this);
		setOnClick(R.id.backButton, this);
        setOnClick(R.id.iconLeft, this);
        setOnClick(R.id.btnPause, this);
        setOnClick(R.id.btnClose, this);
		setTextView(R.id.textTitle, mTitle);
		setVisibility(R.id.textTitle, true);
		
		mFrame.setOnWebRedir(this);
        mFrame.setRedirection(this);
        mFrame.setOnImageClick(this);

		styleFont();	
	}

    @Override
    protected void onResume() {
    	super.onResume();

        setVisibility(R.id.updateProgressBar, UpdateService2.actionInProgress);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Registered here and unregistered in onPause, so a download that finishes while the
        // activity is paused is not handled by this screen.
        registerReceiver(onEvent, filter);

        // Pairs with unbindService in onPause, so the audio helper is bound only while the screen
        // is visible.
        mAudio.startAudioPlayer(null);

    	if (!mInitialized){
            setBgDrawable(R.drawable.bg1);
    		updatePage();

            // The top image is used only when OSUtils.is30() is true and a thumbnail URL exists;
            // in every other case image scroll is switched off.
            if (OSUtils.is30() && !TextUtils.isEmpty(mThumbUrl)) {
                mFrame.useImageScroll(true);
                ImageView img = mFrame.getTopImage();
                if (img != null) {
                    mFrame.getTopProgressBar().setVisibility(View.VISIBLE);
                    mFrame.getTopImage().setVisibility(View.INVISIBLE);

                    // The full image is loaded only on devices that OSUtils.isPowerfulDevice
                    // reports; others get the thumbnail. The tag still prefers the full URL, so
                    // tapping opens full resolution. For example, with an empty image URL and
                    // thumbnail "t", both the load and the tag use "t".
                    if (OSUtils.isPowerfulDevice() && !TextUtils.isEmpty(mImageUrl)) {
                        WebUtils.getInstance().loadImg(img, mFrame.getTopProgressBar(), mImageUrl, null);
                    } else {
                        WebUtils.getInstance().loadImg(img, mFrame.getTopProgressBar(), mThumbUrl, null);
                    }

                    if (!TextUtils.isEmpty(mImageUrl)) {
                        img.setTag(mImageUrl);
                    } else {
                        img.setTag(mThumbUrl);
                    }
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView img = (ImageView) v;
                            String url = (String) img.getTag();
                            if (!TextUtils.isEmpty(url)) {
                                Intent it = new Intent(DetailHtmlActivity.this, PhotoSingleActivity.class);
                                it.putExtra("photo_url", url);
                                startActivity(it);
                            }
                        }
                    });
                }
            } else {
                mFrame.useImageScroll(false);
            }
    		
            mFrame.setText(mTitle);
    		WebView web = mFrame.getWebView();
    	    if (web != null){
	            // On SDK 11 and later the WebView is switched to a software layer. On older
	            // versions the webClona view is shown instead, if the layout has it.
	            if (Build.VERSION.SDK_INT >= 11){
	                web.setBackgroundColor(getResources().getColor(R.color.mystay_detail_html_background));
	                web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	            }else{
	            	View clonaView = findViewById(R.id.webClona);
	            	if(clonaView != null){
	            		clonaView.setVisibility(View.VISIBLE);
	            	}
	                web.setBackgroundColor(getResources().getColor(R.color.mystay_detail_html_background));
	            }

                String htmlFile;
                if (mUseContact) {
                    htmlFile = WebUtils.getInstance().loadContainerContactFile();
                } else {
                    htmlFile = WebUtils.getInstance().loadContainerFile3();
                }
                // True only when both coordinate strings parse as doubles, as getCoords decides.
                boolean useMap = (getCoords() != null);
                boolean useAudio = !TextUtils.isEmpty(mAudioUrl);

                mContent = WebUtils.getInstance().replaceLocalImages(mContent);

                // If the template cannot be loaded, nothing is loaded into the WebView, yet
                // mInitialized still becomes true and the content view is shown.
                if(htmlFile != null){                   
                    String css = WebUtils.getInstance().loadServerCss();
                    // The map and play labels are null when there are no coordinates or no audio
                    // URL.
                    String gtMap = useMap ? getResources().getString(R.string.goto_map) : null;
                    String playLabel = useAudio ? getResources().getString(R.string.play) : null;
                    htmlFile = mFrame.updateHtmlHeight(htmlFile);

                    String htmlFull = WebUtils.getInstance().makeHtmlAnotace(htmlFile, mContent,
                            mAnnotation, css, gtMap, playLabel);
                    htmlFull = mFrame.updateHtmlHeight(htmlFull);

                    // Relative URLs in the content resolve against DataSource.getBaseDomain(),
                    // which also serves as the history URL; the final HTML is kept in the
                    // WebView's tag.
                    web.loadDataWithBaseURL(DataSource.getBaseDomain(), htmlFull, "text/html" , "utf-8", DataSource.getBaseDomain());
                    web.setTag(htmlFull);
                }
	        }		        
	        mInitialized = true;
            mWebContent.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reverses the registrations made in onResume; onPause and onResume always run as a pair.
        mAudio.unbindService();
        unregisterReceiver(onEvent);
    }

    @Override
    public ImageView getBgImageView() {
        return (ImageView)findViewById(R.id.bg);
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        Log.d("DetailHtmlActivity", "onReceiveBroadcast(): " + intent.getAction());

        // Only results of current-language update or reload requests are handled; a missing
        // request type or any other type is ignored.
        UpdateService2.RequestType requestType = (UpdateService2.RequestType)intent.getSerializableExtra("cz.solvivel.mystay.request_type");
        if (requestType != null) {
            switch (requestType) {
                case UPDATE_CURRENT_LANG :
                case RELOAD_CURRENT_LANG :
                    setVisibility(R.id.updateProgressBar, false);
                    // The toast is chosen in order: updated gives the finished message, otherwise
                    // a still-running update gives the in-progress message, otherwise the failed
                    // message.
                    boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
                    if (updated) {
                        Toast.makeText(this, R.string.update_finished, Toast.LENGTH_LONG).show();
                    } else if (UpdateService2.actionInProgress){
                        Toast.makeText(this, R.string.update_in_progress, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // znak and iconLeft close the screen with a FINISH result, so callers that check it in
            // onActivityResult close as well.
            case R.id.znak:
            case R.id.iconLeft:
                Intent resultData = new Intent();
                resultData.putExtra("FINISH", true);
                setResult(Activity.RESULT_OK, resultData);
                finish();
                break;
            case R.id.btnPause:
                AudioPlayerHelper.pauseAudio();
                break;
            case R.id.btnClose:
                AudioPlayerHelper.stopAudio();
                break;
            default: 
                // The back button is matched in the default branch and closes only this screen,
                // with no result.
                if(v.getId() == R.id.backButton) {
                    finish();   
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Passes a child's FINISH flag up to this activity's own caller, so a whole chain of
    	// screens closes together.
    	if(data != null){
	    	boolean fin = data.getBooleanExtra("FINISH", false);
	    	if(fin){
	    		 Intent rData = new Intent();
	    		 rData.putExtra("FINISH", true);
	    		 setResult(Activity.RESULT_OK, rData);
	    		 finish();
	    	}
    	}
    }

	/**
	 * Returns null when either coordinate string is empty or fails to parse. For example, "50.08"
	 * and "abc" give null, while "50.08" and "14.42" give LatLng(50.08, 14.42).
	 */
	public LatLng getCoords(){
		LatLng coords = null;
		if(!TextUtils.isEmpty(mLat) && !TextUtils.isEmpty(mLon)) {
            try {
                double lat = Double.parseDouble(mLat);
                double lon = Double.parseDouble(mLon);
                coords = new LatLng(lat, lon);
            } catch (Exception e) {}
		}
		return coords;
	}

    @Override
    public boolean RedirectWeb(String param) {
    	// an empty parameter counts as handled
    	boolean res = true;
    	
		if(!TextUtils.isEmpty(param)){
			// The parameter must be numeric; a non-numeric value throws NumberFormatException out
			// of this method. Code 100 opens the map at getCoords(), which may be null, with
			// mInfo. Code 101 plays mAudioUrl. Any other number returns false.
			int val = Integer.valueOf(param);
			switch(val) {
            case 100:
            	MapDetailActivityEx.GotoCoords(getCoords(), mInfo, null, true, this);
            	break;
            case 101:
                mAudio.playAudioFromUrl(mAudioUrl, mTitle);
                break;
            default:
                res = false;
                break;
			}
		}
		
    	return res;
    }

    @Override
    public void WebOpenPhoneCall(String tel) {
   	    ContextUtils.openPhoneCall(tel, this);
    }

    @Override
    public void WebOpenEmailClient(String email, String subject) {
    	// The body is passed as an empty string.
    	ContextUtils.openEmailClientExt(email, subject, "", this);
    }

    @Override
    public void WebOpenWeb(String url) {
    	// The literal text "null" is treated like an empty URL and gives the URL error toast.
    	if(TextUtils.isEmpty(url) || url.equals("null")){
    		String msg = getResources().getString(R.string.url_error);
    		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    	}else{
    		if(OSUtils.isOnline(this)){
    			Uri uri = Uri.parse(url);
    			// The decision rests on the lowercased last path segment. For example,
    			// ".../menu.PDF" becomes "menu.pdf" and is downloaded. A page such as
    			// "/page.html", or a URL with no segment, opens in WebFullscreenActivity under
    			// request 3000, whose FINISH result is handled in onActivityResult.
    			String fname = uri.getLastPathSegment();
    			if(!TextUtils.isEmpty(fname)){
    				String fnameLow = fname.toLowerCase();
    				if(fnameLow.endsWith(".pdf") || fnameLow.endsWith(".jpg") || fnameLow.endsWith(".jpeg")
    					|| fnameLow.endsWith(".png") || fnameLow.endsWith(".gif")){
    					startDownload(url);
    				}else{
    		    		Intent intent = new Intent(this, WebFullscreenActivity.class);
    		    		intent.putExtra("url", url);
    		    		startActivityForResult(intent, 3000);
    		    		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    				}
    			}else{
    	    		Intent intent = new Intent(this, WebFullscreenActivity.class);
    	    		intent.putExtra("url", url);
    	    		startActivityForResult(intent, 3000);
    	    		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    			}
    		}else{
    			String msg = getResources().getString(R.string.web_offline);
    			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    /**
     * Saves the file to the public Downloads directory under the URL's last path segment. It is
     * allowed over Wi-Fi or mobile data but not while roaming. The progress bar stays visible
     * until onEvent hides it.
     */
    private void startDownload(String url) {    	
    	Uri uri = Uri.parse(url);
    	String fname = uri.getLastPathSegment();
    	File myDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    	// Makes sure the Downloads directory exists before the request that writes into it is
    	// enqueued.
    	myDir.mkdirs();
    	String title = getResources().getString(R.string.download_title);
    	
    	DownloadManager.Request req = new DownloadManager.Request(uri);
    	req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
	       .setAllowedOverRoaming(false)
	       .setTitle(title)
	       .setDescription("Something useful. No, really.")
	       .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);		
    	
        lastDownload=mgr.enqueue(req);
        mProgress.setVisibility(View.VISIBLE);
    }
    
    /**
     * Acts only on ACTION_DOWNLOAD_COMPLETE; the notification-click action it is also registered
     * for falls through with no effect.
     */
    private BroadcastReceiver onEvent=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {
        	if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(i.getAction())){
        		mProgress.setVisibility(View.GONE);
        		
        		// Checks lastDownload, not the id carried in the broadcast, so any completion
        		// reports the status of the most recent download from this screen.
        		DownloadStatus ds = queryStatus();
        		if(ds != null && ds.status == DownloadManager.STATUS_SUCCESSFUL){
        			if(!TextUtils.isEmpty(ds.localUri)){
        				// Files ending in .pdf open through an ACTION_VIEW intent with type
        				// application/pdf, and a failure to start it shows pdf_error. Any other
        				// successful file opens in PhotoSingleActivity.
        				if(ds.localUri.toLowerCase().endsWith(".pdf")){
        					try {
                                Uri path = Uri.parse(ds.localUri);
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                it.setDataAndType(path, "application/pdf");
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(it);
                            } catch (Exception e) {
	        					Toast.makeText(DetailHtmlActivity.this, R.string.pdf_error, Toast.LENGTH_SHORT).show();
                            }
        				}else{
        					Intent it = new Intent(DetailHtmlActivity.this, PhotoSingleActivity.class);
        					it.putExtra("photo_url", ds.localUri);
        					startActivity(it);
        				}
        			}
        		}else{
					// Shown when the status is null or not successful. A null status has already
					// shown "Download not found.", so that case shows two toasts.
					Toast.makeText(DetailHtmlActivity.this, R.string.download_error, Toast.LENGTH_SHORT).show();	        			
        		}
        	}
        }
    };
    
    /**
     * Copies the single DownloadManager row for lastDownload into a DownloadStatus. The finally
     * block closes the cursor on the early return as well.
     */
    private DownloadStatus queryStatus() {
    	Cursor cur = null;
    	DownloadStatus status = new DownloadStatus();
    	
    	try{
	    	cur=mgr.query(new DownloadManager.Query().setFilterById(lastDownload));
	    	
	    	// the row is gone when the download was cancelled or removed
	    	if (cur == null || !cur.moveToFirst()) {
	    		Toast.makeText(this, "Download not found.", Toast.LENGTH_SHORT).show();
	    		return null;
	    	}
	    	
	    	status.ID = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
	    	status.lenght = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));  
	    	status.timestamp = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));  
	    	status.localUri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));  
	    	status.status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));  
	    	status.reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));    	
    	}finally{
    		if(cur != null)
    			cur.close();
    	}
        
        return(status);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * Hides the audio spinner, shows the seek bar and starts playback; the bar's maximum is the
     * duration in milliseconds, so progress values are positions in milliseconds.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setVisibility(R.id.audioProgress, false);
        setVisibility(R.id.seekAudio, true);
        if (mp != null) {
            mp.start();
            mSeekAudio.setMax(mp.getDuration());
            mStopControlSeek.set(false);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only moves made by the user are recorded; updates made by code leave mLastSeekPos
        // unchanged.
        if (fromUser) {
            mLastSeekPos = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Resets the sentinel at the start of each drag so that a tap without a move does not
        // seek.
        mLastSeekPos = -1;
        mStopControlSeek.set(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mStopControlSeek.set(false);
        // Seeks only when the user moved the bar during this drag.
        if(mLastSeekPos != -1 && mPlayer != null){
            mPlayer.seekTo(mLastSeekPos);
        }
    }

    @Override
    public void onClickImage(int resId) {
        // Prefers the full image URL, then the thumbnail; with neither, nothing opens. resId is
        // not used.
        String url;
        if (!TextUtils.isEmpty(mImageUrl)) {
            url = mImageUrl;
        } else if (!TextUtils.isEmpty(mThumbUrl)) {
            url = mThumbUrl;
        } else {
            return;
        }
        Intent it = new Intent(this, PhotoSingleActivity.class);
        it.putExtra("photo_url", url);
        startActivity(it);
    }
}
