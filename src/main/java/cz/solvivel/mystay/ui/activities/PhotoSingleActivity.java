/*
 * Shows one photo from the photo_url extra with zoom and pan gestures. When offline, a toast is
 * shown and the image and progress views are hidden. When online, WebUtils loads the image into
 * the view while showing the progress view. PhotoViewAttacher then adds pinch-zoom handling to
 * that ImageView.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoSingleActivity extends MyStayFragmentActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutID = getTemplateLayoutId(this, "activity_photo_single", R.layout.activity_photo_single);
        setContentView(layoutID);
		
        AQuery mAq = new AQuery(this);
        Intent intent = getIntent();
        // Requires extras on the launching intent. A missing photo_url gives a null URL that is
        // passed to loadImg.
        String mUrl = intent.getExtras().getString("photo_url");
        
        if(!OSUtils.isOnline(this)){
			Toast.makeText(this, R.string.img_offline, Toast.LENGTH_SHORT).show();
			mAq.id(R.id.iv_photo).visibility(View.INVISIBLE);
			mAq.id(R.id.progress).visibility(View.INVISIBLE);
        }else{
        	ImageView mImageView = (ImageView)findViewById(R.id.iv_photo);
        	View progress = findViewById(R.id.progress);
        	WebUtils.getInstance().loadImg(mImageView, progress, mUrl, null);
        	// Attached right after the load starts, so gestures work on whatever image WebUtils
        	// puts into the view.
        	new PhotoViewAttacher(mImageView);
        }
        styleFont();
	}
	
	@Override
	public void onReceiveBroadcast(Intent intent) {
		
	}
}
