/*
 * Shows a list of Content entries taken either from a menu page, loaded from the local database by
 * its link id, or from a single content passed in the intent. Intent extras choose the source, the
 * header icon, the caption and the thumbnail mode. The first onResume loads the data, sets the
 * background image and fills the adapter. Later update broadcasts refill it through updateUI and
 * setContentList. Taps open a gallery, web, map route, HTML detail or full-screen web screen
 * depending on content type, and a FINISH result flag is passed back so a chain of screens can
 * close together.
 */
package cz.solvivel.mystay.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataLocation;
import cz.solvivel.mystay.models.ExtraDataUrl;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayListActivityInterface;
import cz.solvivel.mystay.ui.activities.base.MyStayListAdapter;
import cz.solvivel.mystay.ui.activities.map.MapRouteActivity;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as both the row click listener and the MyStayListActivityInterface that the adapter
 * queries, for example through isNoThumb.
 */
public class ListActivity extends MyStayFragmentActivity implements AdapterView.OnItemClickListener, MyStayListActivityInterface {

	/**
	 * Menu page whose child contents are listed. When it is set it takes priority over
	 * mContentItem as the data source.
	 */
	private MenuPage mMenuPage;
	private String mTitle;
	/**
	 * Single content shown as a one-item list when no menu page was passed.
	 */
	private Content mContentItem;
	private ListView mListView;
	private MyStayListAdapter mMyStayListAdapter;
	
	private TextView mNoData;
	/**
	 * Row view marked activated by the last onClick. onResume clears it after a short delay once
	 * the user returns.
	 */
	private View mLastActivated;
	private Handler mHandler;
	private DatabaseHelper dbCtx;
	private boolean mNoThumb;
	/**
	 * Last content in the loaded list that reports isBackground. Its annotation image becomes the
	 * screen background.
	 */
	private Content mContentBackground;
	private RelativeLayout mProgressDialog;
	/**
	 * False until the first onResume has loaded data, so later resumes do not reload or show the
	 * progress overlay again.
	 */
	private boolean mInitialized;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Looks up a template-specific layout by name and falls back to the bundled activity_list
		// layout.
		int layoutID = getTemplateLayoutId(this, "activity_list", R.layout.activity_list);
        setContentView(layoutID);
		
        Intent intent = getIntent();
        
        mHandler = new Handler();
        
        dbCtx = DatabaseManager.getHelper();
        // Decides which of the two header icons is visible. It stays false when there are no
        // extras or client_zone is absent or false.
        boolean flagClientZnak = false;
 		if(intent.getExtras() != null){
 			if(intent.getExtras().containsKey("menu_page"))
 				mMenuPage = intent.getExtras().getParcelable("menu_page");
 			
 			if(intent.getExtras().containsKey("content"))
 				mContentItem = intent.getExtras().getParcelable("content");
 			
			if(intent.getExtras().containsKey("no_thumb"))
 				mNoThumb = intent.getExtras().getBoolean("no_thumb");
			
			if(intent.getExtras().containsKey("title"))
 				mTitle = intent.getExtras().getString("title");
			
			if(intent.getExtras().containsKey("client_zone") && intent.getExtras().getBoolean("client_zone")){
				flagClientZnak = true;
			}else{
				flagClientZnak = false;
			}
 		}
 		
		setVisibility(R.id.znak_client, flagClientZnak);
		setVisibility(R.id.znak, !flagClientZnak);
		
		setOnClick(R.id.znak, this);
		setOnClick(R.id.znak_client, this);
		setOnClick(R.id.backButton, this);
		setOnClick(R.id.iconLeft, this);
		
		mNoData = (TextView)findViewById(R.id.noData);
		if(mNoData != null) mNoData.setVisibility(View.GONE);
		
		mProgressDialog = (RelativeLayout) findViewById(R.id.progressContent);
		
		// The adapter starts empty. It is filled only when setContentList runs from onResume or
		// from a broadcast.
		List<Content> listSeznam = new ArrayList<Content>();
		
		layoutID = getTemplateLayoutId(this, "segment_list", R.layout.segment_list);
        mMyStayListAdapter = new MyStayListAdapter(this, this, layoutID, listSeznam);
        
        TextView mTitleText = (TextView)findViewById(R.id.textTitle);
        // The header title is shown only when a menu page with a non-empty title was passed.
        // Otherwise it is hidden but keeps its space.
        if(mMenuPage != null && mTitleText != null && !TextUtils.isEmpty(mMenuPage.title)){
        	mTitleText.setText(mMenuPage.title);
        	mTitleText.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets()));
        }else if(mTitleText != null){
        	mTitleText.setVisibility(View.INVISIBLE);
        }
        
        if(mTitleText!=null) mTitleText.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets()));
        
		TextView mText = (TextView)findViewById(R.id.text);
        // The caption is chosen in priority order: the title extra, then the content's title, then
        // the menu page title, then empty. For example, with both a content and a title extra, the
        // title extra wins because it is applied last.
        if(mContentItem != null && mText!=null){
        	mText.setText(mContentItem.title);
        	mText.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets()));
        }else if(mMenuPage!=null && mText != null){
        	mText.setText(mMenuPage.title);
        }else if(mText != null){
        	mText.setText("");
        }
        
        if(!TextUtils.isEmpty(mTitle) && mText!=null){
        	mText.setText(mTitle);
        	mText.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets()));
        }
        if(mText!=null) mText.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Regular, getAssets()));
        
        mListView = (ListView)findViewById(R.id.list);
        if(mListView!=null){
        	mListView.setOnItemClickListener(this);
	        mListView.setAdapter(mMyStayListAdapter);
        }
        
        // Left false here so that the first onResume does the initial load.
        mInitialized = false;
        
        styleFont();
	}
	
    public void setContentList(List<Content> dataList){
        // When the list is empty and a no-data label exists, the method returns here and the
        // adapter keeps its previous items. Without the label, the adapter is still refilled with
        // only the gap item.
        if(dataList.size() == 0){
        	if(mNoData!=null) {
        		mNoData.setVisibility(View.VISIBLE);
        		return;
        	}
        }else{
        	if(mNoData!=null) mNoData.setVisibility(View.GONE);
        }
        
        if(mListView!=null){
	        mListView.setAdapter(mMyStayListAdapter);
	        mListView.setVisibility(View.VISIBLE);
        }
        
        // The adapter is refilled on every call, so an update with as many items as before shows
        // their new content. After filling, it always holds a leading gap item and no background
        // items. For example, 3 contents with no background give a count of 4.
        	mMyStayListAdapter.clear();
        	Content gapCont = new Content();
        	gapCont.gap = true;
        	mMyStayListAdapter.add(gapCont);
            for (Content cont : dataList){
            	if(!cont.isBackground()){
            		mMyStayListAdapter.add(cont);
            	}
    		}
            mMyStayListAdapter.notifyDataSetChanged();

    }
    
    /**
     * Scans the whole list, so when several items are background items the last one wins. For
     * example, with [A, B(bg), C(bg)], C is used. If there is no background item, or its image is
     * null or empty, the bundled bg1 drawable is used.
     */
    private void setBackground(List<Content> contentList){
    	for(int i = 0; i < contentList.size();i++){
    		if(contentList.get(i).isBackground()){
    			mContentBackground = contentList.get(i);
    		}
    	}
    	if(mContentBackground != null && mContentBackground.getAnnotationImage() != null && !mContentBackground.getAnnotationImage().isEmpty()){
			setBg(mContentBackground.getAnnotationImage());
		}else{
            setBgDrawable(R.drawable.bg1);
		}
    }

    
	@Override
	protected void onResume() {
		super.onResume();
        
    	// registrovat prijmani a zpracovani zprav z background service
        BusProvider.getInstance().register(this);
        
    	// Only runs on resumes after the first load. The 150 ms delay clears the activated state
    	// of the tapped row after returning from the opened screen. setActivated needs API level
    	// 11, which the annotation declares.
    	if(mLastActivated != null && mInitialized && OSUtils.is30()){
    		mHandler.postDelayed(new Runnable() {
				@TargetApi(11)
				@Override
				public void run() {
					if(mLastActivated != null){
		    			mLastActivated.setActivated(false);
		    			mLastActivated = null;
					}
				}
			}, 150);
    	}
        
    	if(!mInitialized){
    		// The overlay is hidden again at the end of updateUI, which runs synchronously here.
    		mProgressDialog.setVisibility(View.VISIBLE);
            if(mMenuPage != null){
                // The menu page children are queried once here for the background and again inside
                // updateUI for the list itself.
                List<Content> contentList = dbCtx.loadContentListByParent(mMenuPage.id_link);
                if(contentList.size()>0){
                    setBackground(contentList);
                }
            }
            updateUI();
    		mInitialized = true;
    	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
    	BusProvider.getInstance().unregister(this);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes a FINISH result from a child screen on up to this screen's caller and closes, so
		// a whole stack of screens that handle the flag this way unwinds at once.
		if(data != null){
			boolean fin = data.getBooleanExtra("FINISH", false);
			if(fin){
				Intent resultData = new Intent();
	        	resultData.putExtra("FINISH", true);
	        	setResult(Activity.RESULT_OK, resultData);
	    		finish();
			}
		}
	}
	
	@Override
	public ImageView getBgImageView() {
		return (ImageView)findViewById(R.id.bg);
	}


	/**
	 * Reloads from the database when a menu page is set, or shows the single content. A null
	 * result from the database leaves the current list as it is.
	 */
	public void updateUI(){
		if(mMenuPage != null){
	        List<Content> mContent = dbCtx.loadContentListByParent(mMenuPage.id_link);
	        if(mContent != null){
	        	setContentList(mContent);
	        }
		}else if(mContentItem != null){
		 	setContentList(Collections.singletonList(mContentItem));
		}
		
		// Hides the progress overlay whichever branch ran, including when neither source is set.
		if(mProgressDialog.getVisibility() == View.VISIBLE){
    		mProgressDialog.setVisibility(View.GONE);
    	}
	}
	
	@Override
	public void onReceiveBroadcast(Intent intent) {
		// Only the updated flag is acted on. Any update broadcast triggers a full reload of this
		// page from the database.
		boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
		UpdateService2.RequestType requestType = (UpdateService2.RequestType) intent.getSerializableExtra("cz.solvivel.mystay.request_type");
		
		if(updated){
			updateUI();
		}
	}
	
	@Override
	@TargetApi(11)
	public void onClick(View v) {
		// The home icons close this screen with FINISH set, so callers that forward the flag in
		// onActivityResult close too.
		if(v.getId() == R.id.iconLeft || v.getId() == R.id.znak
				|| v.getId() == R.id.znak_client){
			Intent resultData = new Intent();
        	resultData.putExtra("FINISH", true);
        	setResult(Activity.RESULT_OK, resultData);
			finish();
			return;
		}
		if(v.getId() == R.id.backButton){
			finish();
		}
		
		// Row views carry their Content in the view tag. Clicks on views without a tag skip the
		// navigation below.
		Content cont = (Content)v.getTag();
		
		if(OSUtils.is30()){
			v.setActivated(true);
			mLastActivated = v;
		}
		
		if(cont != null){
			if(mMenuPage != null){
				MyStayTracker.trackScreen(this, mMenuPage.getTitle() + " - " + cont.getTitle());
			}
			
			// Every child screen is started with request code 3000, so its FINISH result comes
			// back through onActivityResult.
			switch (cont.getContentType()) {
			case Gallery:
				Intent intent = new Intent(this, GalleryActivity.class);
				intent.putExtra("content", cont);
				startActivityForResult(intent, 3000);
		        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				break;
			case Simple:
			case Event:
				intent = new Intent(this, WebActivity.class);
				intent.putExtra("content", cont);
				startActivityForResult(intent, 3000);
		        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				break;
			case Route:
				intent = new Intent(this, MapRouteActivity.class);
				intent.putExtra("content", cont);
				startActivityForResult(intent, 3000);
		        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		        break;
			case Location:
				intent = new Intent(this, DetailHtmlActivity.class);
				intent.putExtra("content", cont.content);
				intent.putExtra("title", cont.title);
				intent.putExtra("image", cont.annotation_image);
				intent.putExtra("thumb", cont.annotation_image_thumb);
				intent.putExtra("id", cont.id_content);
				if(!TextUtils.isEmpty(cont.annotation_sound)){
					intent.putExtra("audio", cont.annotation_sound);
				}
				if(mMenuPage != null){
					intent.putExtra("parent_id", mMenuPage.id_link);
				}
				
				// Requires the first extra data entry of a Location content to be an
				// ExtraDataLocation. Without extra data, no coordinates are sent and only the HTML
				// fields are passed.
				List<ExtraData> list = cont.getExtraData();
		 		if(list != null && list.size() > 0){
		 			ExtraDataLocation loc = (ExtraDataLocation)list.get(0);
		 			if(loc != null){
		 				intent.putExtra("lat", loc.lat);
		 				intent.putExtra("lon", loc.lon);
		 				intent.putExtra("info", TextUtils.isEmpty(loc.title)?cont.title:loc.title);
		 			}
		 		}
		 		
				startActivityForResult(intent, 3000);
		        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				break;
			case Url:
				// When the device is offline, a toast is shown and no screen opens.
				if(!OSUtils.isOnline(this)){
					String tmp = getResources().getString(R.string.web_offline);
					Toast.makeText(this, tmp, Toast.LENGTH_SHORT).show();
					return;
				}
					
				list = cont.getExtraData();
		 		if(list != null && list.size() > 0){
		 			ExtraDataUrl url = (ExtraDataUrl)list.get(0);
		 			if(url != null){
		 				// Rejects both an empty URL and the literal text "null" and shows the
		 				// url_error toast instead.
		 				if(!TextUtils.isEmpty(url.url) && !url.url.equals("null")){
						    intent = new Intent(this, WebFullscreenActivity.class);
							intent.putExtra("url", url.url);
							startActivityForResult(intent, 3000);
					        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		 				}else{
		 					String tmp = getResources().getString(R.string.url_error);
		 					Toast.makeText(this, tmp, Toast.LENGTH_SHORT).show();
		 				}
		 			}
		 		}
	 		break;
			default:
				break;
			}
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		view.setSelected(true);
    	
		Content cont = (Content)view.getTag();
		
		if(cont != null){
			Intent intent;
			// Row taps handle only Gallery, Simple and Route. Here Simple content opens in the
			// gallery screen, and all other types do nothing.
			switch (cont.getContentType()) {
			case Gallery:
				intent = new Intent(this, GalleryActivity.class);
				intent.putExtra("content", cont);
				startActivityForResult(intent, 3000);
		        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				break;
			case Simple:
				intent = new Intent(this, GalleryActivity.class);
				intent.putExtra("content", cont);
				startActivityForResult(intent, 3000);
		        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		        break;
			case Route:
				intent = new Intent(this, MapRouteActivity.class);
				intent.putExtra("content", cont);
				startActivityForResult(intent, 3000);
		        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		        break;
			default:
				break;
			}
		}
	}

	/**
	 * Read by the list adapter. It is false unless the no_thumb extra was passed as true.
	 */
	@Override
	public boolean isNoThumb() {
		return mNoThumb;
		
	}
}
