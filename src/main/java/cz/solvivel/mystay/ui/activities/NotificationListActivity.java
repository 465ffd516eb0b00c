/*
 * Shows a header with the passed menu page's title over the template background, with a back
 * button. On each resume, when a menu page was passed without a content, it asks the base class to
 * load that single page by its link id. It requires the launching intent to carry extras, since
 * getExtras is used without a null check. Update broadcasts are ignored.
 */
package cz.solvivel.mystay.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationListActivity extends MyStayFragmentActivity implements View.OnClickListener {
	
	private MenuPage mMenuPage;
	private Content mContentItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutID = getTemplateLayoutId(this, "activity_notif_list", R.layout.activity_notif_list);
        setContentView(layoutID);
		
        Intent intent = getIntent();
        
 		// Either extra may be absent. The one that is present decides what onResume loads.
 		if(intent.getExtras().containsKey("menu_page"))
 			mMenuPage = intent.getExtras().getParcelable("menu_page");
			
 		if(intent.getExtras().containsKey("content"))
 			mContentItem = intent.getExtras().getParcelable("content");
 		
		setOnClick(R.id.backButton, this);
		
		// The info button is optional in the layout, so the listener is attached only when it
		// exists.
		FrameLayout fl = (FrameLayout)findViewById(R.id.btnInfo);
		if(fl!=null) fl.setOnClickListener(this);
		
        TextView mTextTitle = (TextView)findViewById(R.id.textTitle);
        // Without a menu page, the title keeps whatever visibility the layout gives it.
        if(mTextTitle!=null && mMenuPage != null){
    		mTextTitle.setText(mMenuPage.title);
    		mTextTitle.setVisibility(View.VISIBLE);
		}
        
        List<Content> listSeznam = new ArrayList<Content>();
        
        ListView listView = (ListView)findViewById(R.id.list);
        
        styleFont();
	}

	@Override
	public void onClick(View v) {
		// The two home icons close with FINISH set so callers close too. The back button just
		// closes this screen.
		switch(v.getId()){
			case R.id.iconLeft:
			case R.id.znak:
				Intent resultData = new Intent();
	        	resultData.putExtra("FINISH", true);
	        	setResult(Activity.RESULT_OK, resultData);
				finish();
				break;
			case R.id.backButton:
				finish();
				break;
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Requests a single-page update on every resume, but only when a menu page is known and no
		// content was given directly.
		if(mMenuPage != null && mContentItem == null){
			startLoadById(mMenuPage.id_link, UpdateService2.RequestType.UPDATE_SINGLE_PAGE);
		}

		if(mMenuPage != null){
			setBg();
		}else if(mContentItem != null){
			setBg();
		}
	}
	

	@Override
	public void onReceiveBroadcast(Intent intent) {
		
	}

	@Override
	public ImageView getBgImageView() {
		return (ImageView)findViewById(R.id.bg);
	}
}
