/*
 * Shows a grid of gallery thumbnails for one content item and opens the photo viewer at the tapped
 * thumbnail. With a menu page in the intent, onResume and update broadcasts load the first child
 * content from the database; otherwise the content passed in the intent is used. setGallery
 * replaces the adapter's items. The adapter looks each thumbnail up in an in-memory LRU cache,
 * then through WebUtils.loadBitmap, and finally downloads it with AQuery, storing found bitmaps in
 * the memory cache. Each image view is tagged with its grid position, which onClick passes to
 * PhotoViewActivity together with the content.
 */
package cz.solvivel.mystay.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataGallery;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.BitmapUtils;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for gallery.
 *
 * Displays gallery with selected {@link Content}.
 */
public class GalleryActivity extends MyStayFragmentActivity {

	/**
	 *  Grid view for gallery.
	 */
	private GridView mGridView;
	/**
	 *  Array adapter for gallery.
	 */
	private GalleryAdapter mGalleryAdapter;
    /**
     * Thumbnails keyed by their URL; the limit is counted in whatever units
     * BitmapUtils.getSizeInBytes reports per bitmap.
     */
    private LruCache<String, Bitmap> mMemoryCache;

	/**
	 *  Current {@link Content} selected to gallery view.
	 */
	private Content mContent;
	/**
	 *  List of {@link ExtraData} for {@link Content}.
	 */
	private List<ExtraData> mExtraData;
	private MenuPage mMenuPage;
	private TextView mTextTitle;

	/**
	 * Assigned in onResume; updateUI reads it, so updateUI must not run before the first onResume.
	 */
	private DatabaseHelper dbCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutID = getTemplateLayoutId(this, "activity_galery_2", R.layout.activity_galery_2);
		setContentView(layoutID);

        // 5 * 1024 * 1024 = 5,242,880; once the summed sizes would exceed it, the least recently
        // used bitmaps are evicted.
        final int cacheSize = 5 * 1024 * 1024; // 5 MB

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return BitmapUtils.getSizeInBytes(bitmap);
            }
        };
		
		// Obdržíme intent
		Intent intent = getIntent();
		// Získáme zvolenou sekci
		mContent = intent.getExtras().getParcelable("content");
        mMenuPage = intent.getExtras().getParcelable("menu_page");

        // The client_zone flag picks which of the two logos shows; onClick closes the screen the
        // same way for both.
        boolean mInClientZone = intent.getExtras().getBoolean("client_zone");
        setVisibility(R.id.znak_client, mInClientZone);
        setVisibility(R.id.znak, !mInClientZone);

        setOnClick(R.id.znak, this);
        setOnClick(R.id.znak_client, this);
        setOnClick(R.id.iconLeft, this);

        // The adapter starts empty; setGallery fills it once onResume has data.
        List<ExtraData> listGallery = new ArrayList<ExtraData>();

        layoutID = getTemplateLayoutId(this, "segment_gallery", R.layout.segment_gallery);
		mGalleryAdapter = new GalleryAdapter(this,
                layoutID, listGallery);

        mTextTitle = (TextView) findViewById(R.id.textTitle);
        if (mTextTitle != null && mContent != null && !TextUtils.isEmpty(mContent.title)) {
            mTextTitle.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets()));
            mTextTitle.setText(mContent.title);
            mTextTitle.setVisibility(View.VISIBLE);
        }

		// Otevřeme grid view
		mGridView = (GridView) findViewById(R.id.gallery);
		if (mGridView != null) {
		    mGridView.setAdapter(mGalleryAdapter);
		}

		styleFont();
	}

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is kept, so the first bitmap stored for a key stays until evicted.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

	/**
	 * Replaces all items with dataList in its order; dataList must not be null, and the grid is
	 * made visible even when it ends up empty.
	 */
	public void setGallery(List<ExtraData> dataList) {
		// Otevřeme grid view
        if (mGridView != null) {
            mGridView.setAdapter(mGalleryAdapter);
            mGridView.setVisibility(View.VISIBLE);
        }
        mGalleryAdapter.clear();
        for (ExtraData cont: dataList) {
            mGalleryAdapter.add(cont);
        }
        mGalleryAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		dbCtx = DatabaseManager.getHelper();
        // A menu page takes precedence, so the content is reloaded from the database on every
        // resume and the content extra is only the fallback.
        if(mMenuPage != null) {
            updateUI();
        }
        else if (mContent != null) {
			mExtraData = mContent.getExtraData();
			
			setGallery(mExtraData);

            if (mTextTitle != null && !TextUtils.isEmpty(mContent.title)) {
                mTextTitle.setText(mContent.title);
            }
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

    public void updateUI()
    {
        if (mMenuPage != null) {
            List<Content> list;
            // Only the first child content under the menu page's id_link is shown; with no
            // children the grid keeps its previous items.
            list = dbCtx.loadContentListByParent(mMenuPage.id_link.intValue());
            if(list != null && list.size() > 0) {
                mContent = list.get(0);
                mExtraData = mContent.getExtraData();

                setGallery(mExtraData);

                if (mTextTitle != null && !TextUtils.isEmpty(mContent.title)) {
                    mTextTitle.setText(mContent.title);
                }
            }
        }
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        intent.getBooleanExtra("cz.solvivel.mystay.result", false);
        boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
        if (updated) {
            updateUI();
        }
    }

	/** 
	 * 	Method handles all {@link View} click events in activity,
	 * 	based on view ID.
	 * 	
	 *	@param v 				click view
	 */
	@Override
	public void onClick(View v) {
    	// If back button or logo is clicked
		if (v.getId() == R.id.iconLeft || v.getId() == R.id.znak || v.getId() == R.id.znak_client) {
            Intent resultData = new Intent();
            resultData.putExtra("FINISH", true);
            setResult(Activity.RESULT_OK, resultData);
            finish();
    	}
		// Other views clicked
    	else {
			// Only gallery image views reach here, each tagged with its Integer adapter position
			// by getView; the position indexes the extra data of mContent shown in the grid.
			int pos = (Integer) v.getTag();

        	Intent intent = new Intent(this, PhotoViewActivity.class);
        	intent.putExtra("content", mContent);
        	intent.putExtra("current_pos", pos);
        	startActivity(intent);

	   	 	overridePendingTransition(R.anim.slide_in_right,
	   			   					  R.anim.slide_out_left);
        }
	}
	
	/**
	 *	Adapter for Gallery album.
	 */
	public class GalleryAdapter extends ArrayAdapter<ExtraData> {
		
		/**
		 * 	Standard contructor for adapter.
		 * 	
		 * 	@param context 			calling context
		 *	@param resource 		R.layout 
		 * 	@param objects 			array for data
		 */
		public GalleryAdapter(Context context, int resource,
                              List<ExtraData> objects) {
			super(context, resource, objects);
		}

		/**
		 *	Method called for every row in adapter.
		 * 	
		 * 	@param position 		row position
		 *	@param convertView 		existing row view
		 *	@param parent 			row parent
		 */
		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused without clearing, and only Gallery items below set a new
			// image.
			View v = convertView;

			if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getContext(), "segment_gallery", R.layout.segment_gallery);
                // Inflated with no parent, so the layout parameters declared on the root of the
                // layout file are not applied.
                v = inflater.inflate(layoutID, null);
			}
			
			AQuery aq = new AQuery(v);
            ExtraData rowData = getItem(position);

            // Lookup order is memory cache, then WebUtils.loadBitmap, then download; bitmaps from
            // the later two are stored in the memory cache so later rows with the same URL hit the
            // first step.
            if (rowData.getContentType() == Content.ContentType.Gallery) {
    			ExtraDataGallery gal = (ExtraDataGallery) rowData;
	            if (!TextUtils.isEmpty(gal.image_thumb)) {
                    Bitmap bmp = getBitmapFromMemCache(gal.image_thumb);
                    if(bmp != null) {
                        WebUtils.getInstance().loadImg(v, R.id.galleryImage, R.id.galleryProgress, bmp);
                        Log.i("GalleryActivity", "Bmp Cache");
                    }
                    else {
                        Bitmap cachedBmp = WebUtils.getInstance().loadBitmap(gal.image_thumb);
                        if(cachedBmp != null)
                        {
                            addBitmapToMemoryCache(gal.image_thumb, cachedBmp);
                            WebUtils.getInstance().loadImg(v, R.id.galleryImage, R.id.galleryProgress, cachedBmp);
                            Log.i("GalleryActivity", "Bmp Disk");
                        }
                        else
                        {
                            // The download runs asynchronously; the callback runs later, when the
                            // image has been fetched or has failed.
                            aq.id(R.id.galleryImage).progress(R.id.galleryProgress).image(gal.image_thumb, false, false, 0, 0, new BitmapAjaxCallback() {
                                @Override
                                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                    Log.i("GalleryActivity", "Bmp Net");
                                    // The download result is cached under the request URL, which
                                    // is the same key as image_thumb; a failed download gives none.
                                    if (bm != null)
                                        addBitmapToMemoryCache(url, bm);
                                    iv.setImageBitmap(bm);
                                    iv.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    }
                    WebUtils.getInstance().loadImg(v, R.id.galleryImage, R.id.galleryProgress, gal.image_thumb,null);
                }
            }

			ImageView iv = (ImageView)v.findViewById(R.id.galleryImage);
			if(iv != null) {
                // The position tag is what onClick reads to open the photo viewer here; it is set
                // on every call because views are recycled across positions.
                iv.setTag(position);
                iv.setOnClickListener(GalleryActivity.this);
			}
					 
			return v;
		}
	}
}
